/*
 * Stand-in for the Windows-only native tray icon library com.jeans.trayicon, which no package
 * registry serves. It keeps what it is given and shows nothing.
 */
package com.jeans.trayicon;

import java.awt.Image;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.List;

public class WindowsTrayIcon {
  private Image image;
  private String toolTipText;
  private TrayIconPopup popup;
  private boolean visible;
  private List mouseListeners = new ArrayList();

  public static void initTrayIcon(String appName) {
  }

  public WindowsTrayIcon(Image image, int width, int height)
      throws TrayIconException, InterruptedException {
    this.image = image;
  }

  public void setToolTipText(String toolTipText) {
    this.toolTipText = toolTipText;
  }

  public void setPopup(TrayIconPopup popup) {
    this.popup = popup;
  }

  public TrayIconPopup getPopup() {
    return popup;
  }

  public void setVisible(boolean visible) {
    this.visible = visible;
  }

  public void addMouseListener(MouseListener listener) {
    mouseListeners.add(listener);
  }
}
