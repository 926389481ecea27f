package com.briteria.ui;

import com.briteria.Logger;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Turns dropped data into a collected item.
 */
public class DragDropAction {
  /**
   * @return a java.util.List of File, else a URL, else the text (a URL if the text is one http
   *         or https address); null on failure
   */
  public static Object handleData(Transferable transferable) {
    if (transferable == null)
      return null;
    try {
      if (transferable.isDataFlavorSupported(DataFlavor.javaFileListFlavor))
        return transferable.getTransferData(DataFlavor.javaFileListFlavor);

      DataFlavor urlFlavor = new DataFlavor("application/x-java-url; class=java.net.URL");
      if (transferable.isDataFlavorSupported(urlFlavor))
        return transferable.getTransferData(urlFlavor);

      if (transferable.isDataFlavorSupported(DataFlavor.stringFlavor)) {
        String text = (String) transferable.getTransferData(DataFlavor.stringFlavor);
        String trimmed = text.trim();
        if ((trimmed.startsWith("http://") || trimmed.startsWith("https://"))
            && trimmed.indexOf(' ') < 0 && trimmed.indexOf('\n') < 0) {
          try {
            return new URL(trimmed);
          } catch (MalformedURLException e) {
          }
        }
        return text;
      }
    } catch (Exception e) {
      Logger.error("Cannot read dropped data: " + e.getMessage());
    }
    return null;
  }
}
