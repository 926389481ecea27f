/*
 * Modal dialog that edits two preferences: what a double-click on the drop pad does, and the time
 * zone. The constructor loads the stored values into two combos; OK writes both back, while Cancel
 * or closing drops the edits. ShowPreferencesAction builds a new dialog each time, so every
 * opening starts from the stored values.
 */
package com.briteria.ui;

import com.briteria.BriteriaApp;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;
import java.util.TimeZone;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The double-click action of the drop pad and the time zone.
 */
public class PreferencesDialog extends JDialog {
  /**
   * The stored values of the double-click choices, in the combo's order.
   */
  private static final String[] DOUBLE_CLICK_VALUES = { "editor", "manager", "none" };

  private JComboBox doubleClickCombo;

  private JComboBox timezoneCombo;

  public PreferencesDialog() {
    super((Frame) null, UIUtils.getStringsBundle().getString("prefs_title"), true);
    ResourceBundle strings = UIUtils.getStringsBundle();
    setDefaultCloseOperation(DISPOSE_ON_CLOSE);

    // Labels come from the bundle keys prefs_doubleclick_ plus each stored value, so combo index i
    // stands for DOUBLE_CLICK_VALUES[i] in both directions.
    String[] labels = new String[DOUBLE_CLICK_VALUES.length];
    for (int i = 0; i < labels.length; i++)
      labels[i] = strings.getString("prefs_doubleclick_" + DOUBLE_CLICK_VALUES[i]);
    doubleClickCombo = new JComboBox(labels);
    String doubleClick = BriteriaApp.preferences.getString("DropPadDoubleClick");
    // A stored value that matches none of the choices, or no stored value, selects the last
    // choice, none; a stored manager selects index 1.
    int selected = DOUBLE_CLICK_VALUES.length - 1;
    for (int i = 0; i < DOUBLE_CLICK_VALUES.length; i++)
      if (DOUBLE_CLICK_VALUES[i].equals(doubleClick))
        selected = i;
    doubleClickCombo.setSelectedIndex(selected);

    timezoneCombo = new JComboBox(TimeZone.getAvailableIDs());
    // A non-editable combo ignores an ID that is not in its list and keeps its first entry
    // selected; a null stored zone clears the selection instead.
    timezoneCombo.setSelectedItem(BriteriaApp.preferences.getString("Timezone"));

    JPanel fields = new JPanel(new GridLayout(2, 2, 6, 6));
    fields.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    fields.add(new JLabel(strings.getString("prefs_doubleclick")));
    fields.add(doubleClickCombo);
    fields.add(new JLabel(strings.getString("prefs_timezone")));
    fields.add(timezoneCombo);

    JButton okButton = new JButton(strings.getString("button_ok"));
    okButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        BriteriaApp.preferences.setPreference("DropPadDoubleClick",
            DOUBLE_CLICK_VALUES[doubleClickCombo.getSelectedIndex()]);
        // With no zone selected, the stored Timezone is left unchanged.
        if (timezoneCombo.getSelectedItem() != null)
          BriteriaApp.preferences.setPreference("Timezone", timezoneCombo.getSelectedItem());
        dispose();
      }
    });
    JButton cancelButton = new JButton(strings.getString("button_cancel"));
    cancelButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        dispose();
      }
    });
    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    buttons.add(okButton);
    buttons.add(cancelButton);
    // Enter in the dialog triggers OK.
    getRootPane().setDefaultButton(okButton);

    getContentPane().setLayout(new BorderLayout());
    getContentPane().add(fields, BorderLayout.CENTER);
    getContentPane().add(buttons, BorderLayout.SOUTH);
    pack();
    setLocationRelativeTo(null);
  }

  /**
   * One shared instance, made on first use, backs the menu item.
   */
  public static class ShowPreferencesAction extends AbstractAction {
    private static ShowPreferencesAction instance;

    private ShowPreferencesAction() {
      putValue(Action.NAME, UIUtils.getStringsBundle().getString("action_preferences"));
    }

    public static ShowPreferencesAction getInstance() {
      if (instance == null)
        instance = new ShowPreferencesAction();
      return instance;
    }

    public void actionPerformed(ActionEvent e) {
      // The dialog is modal, so this call returns only after OK, Cancel or closing disposes it.
      new PreferencesDialog().setVisible(true);
    }
  }
}
