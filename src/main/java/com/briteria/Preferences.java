/*
 * Holds the user's settings as a Properties object backed by built-in defaults and loaded from
 * preferences.properties in the user folder. Reads go through getString, which falls back to the
 * defaults for keys the file lacks, and getPoint parses a stored "x,y" pair. Each setPreference
 * call changes one value and immediately rewrites the whole file.
 */
package com.briteria;

import java.awt.Point;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.TimeZone;

/**
 * The user's settings, kept as a properties file in the user's folder. Every change is saved
 * at once.
 */
public class Preferences {
  private Properties properties;

  private File file;

  public Preferences() {
    // The defaults sit in their own Properties passed to the constructor, so getProperty falls
    // back to them while store writes only values loaded from the file or set later.
    Properties defaults = new Properties();
    defaults.setProperty("DropPadDoubleClick", "editor");
    defaults.setProperty("Timezone", TimeZone.getDefault().getID());
    defaults.setProperty("DropPadPosition", "100,100");
    defaults.setProperty("DropPadOnTop", "true");
    properties = new Properties(defaults);

    file = new File(BriteriaApp.getUserFolder(), "preferences.properties");
    // A missing file, or one that fails to read, leaves only the defaults; a read error is logged,
    // not thrown.
    if (file.exists()) {
      try {
        InputStream in = new FileInputStream(file);
        try {
          properties.load(in);
        } finally {
          in.close();
        }
      } catch (IOException e) {
        Logger.error("Cannot read preferences: " + e.getMessage());
      }
    }
  }

  public String getString(String key) {
    return properties.getProperty(key);
  }

  /**
   * Reads a point stored as "x,y".
   */
  public Point getPoint(String key) {
    // "100,100" gives Point(100, 100), and spaces around either number are trimmed. A value
    // without a comma or with a non-integer part throws a runtime exception.
    String[] parts = getString(key).split(",");
    return new Point(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()));
  }

  public void setPreference(String key, Object value) {
    // Points are flattened to "x,y" so getPoint can read them back; any other value is stored as
    // String.valueOf(value), so null becomes "null".
    if (value instanceof Point) {
      Point point = (Point) value;
      value = point.x + "," + point.y;
    }
    properties.setProperty(key, String.valueOf(value));
    try {
      // The file is rewritten in full on every change; a write error is logged and the new value
      // stays in memory only.
      OutputStream out = new FileOutputStream(file);
      try {
        properties.store(out, "Briteria preferences");
      } finally {
        out.close();
      }
    } catch (IOException e) {
      Logger.error("Cannot save preferences: " + e.getMessage());
    }
  }
}
