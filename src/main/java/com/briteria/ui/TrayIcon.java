/*
 * Puts a Windows system-tray icon in place whose popup offers a new post, the blog manager, the
 * drop pad toggle and exit. The static block loads the native tray support on Windows before any
 * instance is built. If creating the icon fails, the constructor logs and returns before any menu
 * is built. Menu clicks and a left double-click are passed to the Swing event thread with
 * invokeLater before they act on the window manager. The instance listens to the shared new-post
 * action so the "new post" item is enabled exactly when that action is.
 */
package com.briteria.ui;

import com.jeans.trayicon.TrayIconException;
import com.jeans.trayicon.TrayIconPopup;
import com.jeans.trayicon.TrayIconPopupSeparator;
import com.jeans.trayicon.TrayIconPopupSimpleItem;
import com.jeans.trayicon.WindowsTrayIcon;
import com.jgoodies.looks.LookUtils;
import com.briteria.Logger;
import com.briteria.BriteriaApp;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ResourceBundle;

import javax.swing.SwingUtilities;

public class TrayIcon implements PropertyChangeListener {
  private WindowsTrayIcon trayIcon;
  
  /**
   * Kept as a field so propertyChange can update its enabled state later.
   */
  TrayIconPopupSimpleItem newPostItem;
  
  private NewPostEnabledAction newPostAction;

  static {
    if (LookUtils.IS_OS_WINDOWS) {
      WindowsTrayIcon.initTrayIcon("briteriaTray");
    }
  }
  
  public TrayIcon() {
    try {
      trayIcon = new WindowsTrayIcon(
          UIUtils.getIcon("briteria").getImage(), 16, 16);
    } catch (TrayIconException e) {
      Logger.error("Error creating tray icon: " + e.getMessage());
      return;
    } catch (InterruptedException e) {
      Logger.error("Error creating tray icon: " + e.getMessage());
      return;
    }
    
    newPostAction = NewPostEnabledAction.getInstance();
    newPostAction.addPropertyChangeListener(this);

    ResourceBundle stringsBundle = UIUtils.getStringsBundle();
    trayIcon.setToolTipText(
        stringsBundle.getString("tray_tooltip"));

    TrayIconPopup popup = new TrayIconPopup();

    newPostItem = new TrayIconPopupSimpleItem(
        stringsBundle.getString("tray_new_post"));
    // The default item is shown in bold in the tray menu.
    newPostItem.setDefault(true);
    newPostItem.addActionListener(new NewPostListener());
    // Starts from the action's current state; later changes arrive through propertyChange.
    newPostItem.setEnabled(newPostAction.isEnabled());
    popup.addMenuItem(newPostItem);
    
    TrayIconPopupSimpleItem blogManagerItem = new TrayIconPopupSimpleItem(
        stringsBundle.getString("tray_blog_manager"));
    blogManagerItem.addActionListener(new ShowBlogManagerListener());
    popup.addMenuItem(blogManagerItem);

    popup.addMenuItem(new TrayIconPopupSeparator());
        
    TrayIconPopupSimpleItem dropPadItem = new TrayIconPopupSimpleItem(
        stringsBundle.getString("tray_drop_pad"));
    popup.addMenuItem(dropPadItem);
    dropPadItem.addActionListener(new ToggleDropPadListener());
        
    popup.addMenuItem(new TrayIconPopupSeparator());

    TrayIconPopupSimpleItem exitItem = new TrayIconPopupSimpleItem(
        stringsBundle.getString("tray_exit"));
    exitItem.addActionListener(new ExitListener());
    popup.addMenuItem(exitItem);

    trayIcon.setPopup(popup);
    
    trayIcon.setVisible(true);
    
    trayIcon.addMouseListener(new DblClickMouseListener());
  }
  
  /**
   * Reacts only to the "enabled" property and copies the new Boolean onto the tray menu item.
   */
  public void propertyChange(PropertyChangeEvent event) {
    if (event.getPropertyName().equals("enabled")) {
      newPostItem.setEnabled(((Boolean) event.getNewValue()).booleanValue());
    }
  }
  
  private class NewPostListener implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          BriteriaApp.wm.openPostEditor();
        }
      });
    }
  }

  private class ShowBlogManagerListener implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          BriteriaApp.wm.openBlogManager();
        }
      });
    }
  }

  private class ToggleDropPadListener implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          BriteriaApp.wm.toggleDropPad();
        }
      });
    }
  }

  private class ExitListener implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          // ExitAction is run with a null event, as no Swing event exists for a tray click.
          ExitAction.getInstance().actionPerformed(null);
        }
      });
    }
  }

  private class DblClickMouseListener extends MouseAdapter {
    public void mousePressed(MouseEvent e) {
      // Only a left-button press with a click count of 2 opens the post editor; other presses are
      // ignored.
      if ((e.getModifiers() & InputEvent.BUTTON1_MASK) != 0)
        if (e.getClickCount() == 2)
          SwingUtilities.invokeLater(new Runnable() {
            public void run() {
              BriteriaApp.wm.openPostEditor();
            }
          });
    }
  }
}
