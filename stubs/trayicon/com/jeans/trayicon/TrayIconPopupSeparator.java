/*
 * Stand-in for the Windows-only native tray icon library com.jeans.trayicon, which no package
 * registry serves. It keeps what it is given and shows nothing.
 */
package com.jeans.trayicon;

public class TrayIconPopupSeparator {
}
