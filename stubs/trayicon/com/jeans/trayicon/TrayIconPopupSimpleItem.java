/*
 * Stand-in for the Windows-only native tray icon library com.jeans.trayicon, which no package
 * registry serves. It keeps what it is given and shows nothing.
 */
package com.jeans.trayicon;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

public class TrayIconPopupSimpleItem {
  private String text;
  private boolean enabled = true;
  private boolean isDefault;
  private List listeners = new ArrayList();

  public TrayIconPopupSimpleItem(String text) {
    this.text = text;
  }

  public String getText() {
    return text;
  }

  public void setDefault(boolean isDefault) {
    this.isDefault = isDefault;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public void addActionListener(ActionListener listener) {
    listeners.add(listener);
  }

  /** What a click on the item does. */
  public void click() {
    for (int i = 0; i < listeners.size(); i++)
      ((ActionListener) listeners.get(i)).actionPerformed(new ActionEvent(this, 0, text));
  }
}
