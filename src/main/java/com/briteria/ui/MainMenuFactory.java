package com.briteria.ui;

import com.briteria.BriteriaApp;
import com.briteria.data.CollectedItems;

import javax.swing.JMenu;
import javax.swing.JMenuBar;

/**
 * Builds the drop pad's menu bar (used on the Mac, where menus live in the screen menu bar).
 */
public class MainMenuFactory {
  public static JMenuBar createDropPadMenuBar() {
    CollectedItems items = BriteriaApp.getCollectedItems();
    JMenu menu = new JMenu(UIUtils.getStringsBundle().getString("menu_main"));
    menu.add(NewPostEnabledAction.getInstance());
    menu.add(items.getPostItemsAction());
    menu.add(items.getClearItemsAction());
    menu.addSeparator();
    menu.add(BriteriaApp.wm.new OpenBlogManagerAction());
    menu.add(PreferencesDialog.ShowPreferencesAction.getInstance());
    menu.addSeparator();
    menu.add(WindowManager.OpenAboutDialogAction.getInstance());
    menu.add(ExitAction.getInstance());

    JMenuBar menuBar = new JMenuBar();
    menuBar.add(menu);
    return menuBar;
  }
}
