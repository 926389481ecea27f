/*
 * Collects what is dropped on the pad in a Vector and ties two Swing actions to it: post opens the
 * post editor for this collection and then empties it, and clear just empties it. Every add
 * enables both actions and every clear disables them, so their enabled state follows whether the
 * list has items. The action labels and tooltips come from the strings bundle.
 */
package com.briteria.data;

import com.briteria.BriteriaApp;
import com.briteria.ui.UIUtils;

import java.awt.event.ActionEvent;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * The items dropped on the pad (text, URLs and file lists) until they are posted or cleared.
 * The post and clear actions are enabled only while there are items.
 */
public class CollectedItems {
  /**
   * Items in drop order, of whatever type the caller adds.
   */
  private Vector items = new Vector();

  private AbstractAction postItemsAction;

  private AbstractAction clearItemsAction;

  public CollectedItems() {
    postItemsAction = new AbstractAction() {
      public void actionPerformed(ActionEvent e) {
        // The editor is opened first so it is handed this object while the items are still there;
        // only then is the list emptied.
        BriteriaApp.wm.openPostEditor(CollectedItems.this);
        clear();
      }
    };
    postItemsAction.putValue(Action.NAME, UIUtils.getStringsBundle().getString("droppad_post_items"));
    postItemsAction.putValue(Action.SHORT_DESCRIPTION,
        UIUtils.getStringsBundle().getString("droppad_post_items_description"));

    clearItemsAction = new AbstractAction() {
      public void actionPerformed(ActionEvent e) {
        clear();
      }
    };
    clearItemsAction.putValue(Action.NAME, UIUtils.getStringsBundle().getString("droppad_clear_items"));
    clearItemsAction.putValue(Action.SHORT_DESCRIPTION,
        UIUtils.getStringsBundle().getString("droppad_clear_items_description"));
    // Must run after both actions exist, since it sets both; they start disabled because the list
    // starts empty.
    setActionsEnabled(false);
  }

  public void add(Object item) {
    items.add(item);
    setActionsEnabled(true);
  }

  public void clear() {
    items.clear();
    setActionsEnabled(false);
  }

  public List getCollectedItems() {
    // Returns the backing Vector itself, not a copy, so later add and clear calls show through it.
    return items;
  }

  public AbstractAction getPostItemsAction() {
    return postItemsAction;
  }

  public AbstractAction getClearItemsAction() {
    return clearItemsAction;
  }

  private void setActionsEnabled(boolean enabled) {
    postItemsAction.setEnabled(enabled);
    clearItemsAction.setEnabled(enabled);
  }
}
