package com.briteria.ui;

import com.briteria.Logger;

import java.awt.Component;
import java.net.URL;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

/**
 * Access to the user interface resources: the strings bundle and the images.
 */
public class UIUtils {
  private static ResourceBundle stringsBundle;

  public static ResourceBundle getStringsBundle() {
    if (stringsBundle == null)
      stringsBundle = ResourceBundle.getBundle("com.briteria.ui.strings");
    return stringsBundle;
  }

  /**
   * Loads /com/briteria/ui/images/<name>.png; an empty icon if it is missing.
   */
  public static ImageIcon getIcon(String name) {
    URL url = UIUtils.class.getResource("/com/briteria/ui/images/" + name + ".png");
    if (url == null) {
      Logger.error("Cannot find image " + name);
      return new ImageIcon();
    }
    return new ImageIcon(url);
  }

  /**
   * Shows an error message box over the parent.
   */
  public static void showError(Component parent, String message) {
    JOptionPane.showMessageDialog(parent, message, getStringsBundle().getString("error_title"),
        JOptionPane.ERROR_MESSAGE);
  }
}
