/*
 * Stand-in for the Windows-only native tray icon library com.jeans.trayicon, which no package
 * registry serves. It keeps what it is given and shows nothing.
 */
package com.jeans.trayicon;

import java.util.ArrayList;
import java.util.List;

public class TrayIconPopup {
  private List items = new ArrayList();

  public void addMenuItem(Object item) {
    items.add(item);
  }

  public List getItems() {
    return items;
  }
}
