package com.briteria.ui;

import com.briteria.BriteriaApp;

import java.awt.event.ActionEvent;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * Opens an empty post editor. Every instance is enabled only while at least one blog is
 * configured.
 */
public class NewPostEnabledAction extends AbstractAction {
  private static List instances = new Vector();

  private static NewPostEnabledAction instance;

  public NewPostEnabledAction() {
    instances.add(this);
    setEnabled(BriteriaApp.getBlogs().size() > 0);
  }

  public static NewPostEnabledAction getInstance() {
    if (instance == null) {
      instance = new NewPostEnabledAction();
      instance.putValue(Action.NAME, UIUtils.getStringsBundle().getString("droppad_new_post"));
      instance.putValue(SHORT_DESCRIPTION,
          UIUtils.getStringsBundle().getString("droppad_new_post_description"));
    }
    return instance;
  }

  /**
   * Re-evaluates the enabled state of every instance after the blogs changed.
   */
  public static void updateAll() {
    boolean enabled = BriteriaApp.getBlogs().size() > 0;
    for (Iterator i = instances.iterator(); i.hasNext();)
      ((NewPostEnabledAction) i.next()).setEnabled(enabled);
  }

  public void actionPerformed(ActionEvent e) {
    BriteriaApp.wm.openPostEditor();
  }
}
