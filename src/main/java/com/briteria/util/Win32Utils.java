package com.briteria.util;

import java.awt.Window;

/**
 * Window helpers for Windows.
 */
public class Win32Utils {
  public static void setOnTop(Window window, boolean onTop) {
    window.setAlwaysOnTop(onTop);
  }
}
