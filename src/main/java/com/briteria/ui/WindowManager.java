package com.briteria.ui;

import com.briteria.data.CollectedItems;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JOptionPane;

/**
 * Opens and keeps the program's windows: the drop pad, the post editors and the blog manager.
 */
public class WindowManager {
  private DropPad dropPad;

  private BlogManager blogManager;

  private Action toggleDropPadAction;

  /**
   * The drop pad, null until toggleDropPad() is first called.
   */
  public DropPad getDropPad() {
    return dropPad;
  }

  /**
   * Shows the drop pad if it is hidden, hides it otherwise. The first call makes it.
   */
  public void toggleDropPad() {
    if (dropPad == null) {
      dropPad = new DropPad("images/droppad.png");
      dropPad.setVisible(true);
    }
    else {
      dropPad.setVisible(!dropPad.isVisible());
    }
  }

  public Action getToggleDropPadAction() {
    if (toggleDropPadAction == null) {
      toggleDropPadAction = new AbstractAction(
          UIUtils.getStringsBundle().getString("action_toggle_drop_pad")) {
        public void actionPerformed(ActionEvent e) {
          toggleDropPad();
        }
      };
    }
    return toggleDropPadAction;
  }

  /**
   * Opens an empty post editor.
   */
  public void openPostEditor() {
    showEditor(new PostEditor(null));
  }

  /**
   * Opens a post editor holding the collected items; the editor keeps its own copy.
   */
  public void openPostEditor(CollectedItems items) {
    showEditor(new PostEditor(items == null ? null : items.getCollectedItems()));
  }

  private void showEditor(PostEditor editor) {
    editor.setVisible(true);
    editor.toFront();
  }

  /**
   * Shows the blog manager, bringing it to the front if it is already open.
   */
  public void openBlogManager() {
    if (blogManager == null)
      blogManager = new BlogManager();
    blogManager.refreshList();
    blogManager.setVisible(true);
    blogManager.toFront();
  }

  public class OpenBlogManagerAction extends AbstractAction {
    public OpenBlogManagerAction() {
      putValue(Action.NAME, UIUtils.getStringsBundle().getString("action_blog_manager"));
    }

    public void actionPerformed(ActionEvent e) {
      openBlogManager();
    }
  }

  public static class OpenAboutDialogAction extends AbstractAction {
    private static OpenAboutDialogAction instance;

    private OpenAboutDialogAction() {
      putValue(Action.NAME, UIUtils.getStringsBundle().getString("action_about"));
    }

    public static OpenAboutDialogAction getInstance() {
      if (instance == null)
        instance = new OpenAboutDialogAction();
      return instance;
    }

    public void actionPerformed(ActionEvent e) {
      ResourceBundle strings = UIUtils.getStringsBundle();
      JOptionPane.showMessageDialog(null, strings.getString("about_text"),
          strings.getString("about_title"), JOptionPane.INFORMATION_MESSAGE);
    }
  }
}
