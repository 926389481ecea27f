/*
 * Saves the drop pad's current location under the DropPadPosition preference, then ends the JVM;
 * one shared instance, made on first use, serves every menu that lists it.
 */
package com.briteria.ui;

import com.briteria.BriteriaApp;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * Stores the drop pad position and ends the program.
 */
public class ExitAction extends AbstractAction {
  private static ExitAction instance;

  private ExitAction() {
    putValue(Action.NAME, UIUtils.getStringsBundle().getString("action_exit"));
  }

  public static ExitAction getInstance() {
    if (instance == null)
      instance = new ExitAction();
    return instance;
  }

  public void actionPerformed(ActionEvent e) {
    // The drop pad exists only after its first toggle, so with no pad the exit stores no position.
    if (BriteriaApp.wm != null && BriteriaApp.wm.getDropPad() != null)
      BriteriaApp.preferences.setPreference("DropPadPosition",
          BriteriaApp.wm.getDropPad().getLocation());
    System.exit(0);
  }
}
