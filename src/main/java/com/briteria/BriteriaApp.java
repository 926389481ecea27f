package com.briteria;

import com.jgoodies.looks.LookUtils;
import com.briteria.data.Blog;
import com.briteria.data.CollectedItems;
import com.briteria.ui.NewPostEnabledAction;
import com.briteria.ui.TrayIcon;
import com.briteria.ui.WindowManager;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.swing.SwingUtilities;

/**
 * The start of the desktop program: loads the preferences and the configured blogs, and shows
 * the drop pad (and, on Windows, the tray icon).
 */
public class BriteriaApp {
  public static Preferences preferences;

  public static WindowManager wm;

  private static CollectedItems collectedItems;

  /**
   * The configured blogs, a Vector of Blog, kept in blogs.xml in the user's folder.
   */
  private static Vector blogs = new Vector();

  public static void main(String[] args) {
    preferences = new Preferences();
    loadBlogs();
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        // The window manager must exist before the drop pad: the pad's actions are its inner
        // classes.
        wm = new WindowManager();
        wm.toggleDropPad();
        if (LookUtils.IS_OS_WINDOWS) {
          new TrayIcon();
          wm.getDropPad().setOnTop(Boolean.valueOf(preferences.getString("DropPadOnTop")).booleanValue());
        }
      }
    });
  }

  public static CollectedItems getCollectedItems() {
    if (collectedItems == null)
      collectedItems = new CollectedItems();
    return collectedItems;
  }

  public static File getUserFolder() {
    File folder = new File(System.getProperty("user.home"), ".briteria");
    folder.mkdirs();
    return folder;
  }

  public static Vector getBlogs() {
    return blogs;
  }

  public static void addBlog(Blog blog) {
    blogs.add(blog);
    blogsChanged();
  }

  public static void removeBlog(Blog blog) {
    blogs.remove(blog);
    blogsChanged();
  }

  private static void blogsChanged() {
    saveBlogs();
    NewPostEnabledAction.updateAll();
  }

  public static void loadBlogs() {
    File file = new File(getUserFolder(), "blogs.xml");
    blogs = new Vector();
    if (file.exists()) {
      try {
        XMLDecoder decoder = new XMLDecoder(new BufferedInputStream(new FileInputStream(file)));
        blogs = (Vector) decoder.readObject();
        decoder.close();
      } catch (Exception e) {
        Logger.error("Cannot read blogs: " + e.getMessage());
      }
    }
  }

  static void saveBlogs() {
    try {
      XMLEncoder encoder = new XMLEncoder(new BufferedOutputStream(
          new FileOutputStream(new File(getUserFolder(), "blogs.xml"))));
      encoder.writeObject(blogs);
      encoder.close();
    } catch (IOException e) {
      Logger.error("Cannot save blogs: " + e.getMessage());
    }
  }
}
