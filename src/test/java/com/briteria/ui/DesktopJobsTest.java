/*
 * Starts the program once through BriteriaApp.main with an empty temporary home directory and a
 * saved drop pad position, then waits for the drop pad to show. Each test drives the running
 * program the way a user would: it opens windows through the window manager, drops data through
 * the pad's transfer handler, clicks tray icon items and buttons, and reads the results from the
 * message boxes or from the latest post fetched back over SmartBlogApi. The program, its blog
 * list, the pad and the collected items are static and shared by all tests, so tests that need a
 * blog call ensureBlog first. After each test, every window but the pad is disposed and the
 * collected items are cleared. The helpers poll with waitFor instead of sleeping for fixed times.
 */
package com.briteria.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.briteria.BriteriaApp;
import com.briteria.Preferences;
import com.briteria.StandIn;
import com.briteria.data.Blog;
import com.briteria.data.BlogPost;
import com.briteria.data.CollectedItems;
import com.briteria.publishing.SmartBlogApi;
import com.jeans.trayicon.TrayIconPopupSimpleItem;
import com.jeans.trayicon.WindowsTrayIcon;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The desktop jobs, run under Xvfb through the program as BriteriaApp.main starts it, against
 * the blog server stand-in.
 */
public class DesktopJobsTest {
  /**
   * Root URL from StandIn.base(); addBlog appends blog paths such as "/mt/" to it.
   */
  private static String base;

  private static DropPad pad;

  private static CollectedItems items;

  @BeforeClass
  public static void start() throws Exception {
    base = StandIn.base();
    // Set before any Preferences is made or the program starts, so whatever they read from
    // user.home comes from a new, empty directory.
    System.setProperty("user.home", Files.createTempDirectory("home").toString());
    // A position far off any screen; padShowsInsideTheScreenAndIsDragged expects the pad to be
    // pulled back to the bottom-right corner of the usable screen.
    new Preferences().setPreference("DropPadPosition", "5000,5000");
    BriteriaApp.main(new String[0]);
    // The parts are checked in turn, so nothing null is dereferenced while startup is still in
    // progress.
    waitFor(new Condition() {
      public boolean holds() {
        return BriteriaApp.wm != null && BriteriaApp.wm.getDropPad() != null
            && BriteriaApp.wm.getDropPad().isShowing();
      }
    });
    pad = BriteriaApp.wm.getDropPad();
    items = BriteriaApp.getCollectedItems();
  }

  @After
  public void closeWindows() throws Exception {
    // The pad is kept because every test shares it. Clearing the items afterwards makes the next
    // test start with an empty collection.
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        Window[] windows = Window.getWindows();
        for (int i = 0; i < windows.length; i++)
          if (windows[i] != pad)
            windows[i].dispose();
      }
    });
    items.clear();
  }

  interface Condition {
    boolean holds() throws Exception;
  }

  /**
   * Up to 200 checks 50 ms apart, about 10 seconds. The final assertTrue checks once more, so a
   * wait that runs out fails the test instead of hanging it.
   */
  static void waitFor(Condition condition) throws Exception {
    for (int i = 0; i < 200 && !condition.holds(); i++)
      Thread.sleep(50);
    assertTrue(condition.holds());
  }

  /** Waits for a shown window of the given class. */
  static Window shown(final Class type) throws Exception {
    // A one-element array lets the anonymous Condition hand back its result. When several windows
    // match, the last one in Window.getWindows order is kept.
    final Window[] found = new Window[1];
    waitFor(new Condition() {
      public boolean holds() {
        Window[] windows = Window.getWindows();
        for (int i = 0; i < windows.length; i++)
          if (type.isInstance(windows[i]) && windows[i].isShowing())
            found[0] = windows[i];
        return found[0] != null;
      }
    });
    return found[0];
  }

  /** Waits for a message box and returns its message. */
  static String message() throws Exception {
    // Takes the first showing JDialog. String.valueOf lets a message that is not a String still be
    // compared as text.
    JDialog dialog = (JDialog) shown(JDialog.class);
    return String.valueOf(((JOptionPane) find(dialog, JOptionPane.class, null)).getMessage());
  }

  /** The first component of the type (with the text, for buttons) inside the container. */
  static Component find(Container container, Class type, String text) {
    Component[] children = container.getComponents();
    for (int i = 0; i < children.length; i++) {
      // The search is depth-first: each child is tested, then searched inside, before the next
      // sibling. The text is only compared when it is non-null, and the child is then cast to
      // AbstractButton, so pass text only together with a button type.
      if (type.isInstance(children[i]) && (text == null
          || text.equals(((AbstractButton) children[i]).getText())))
        return children[i];
      if (children[i] instanceof Container) {
        Component found = find((Container) children[i], type, text);
        if (found != null)
          return found;
      }
    }
    return null;
  }

  static void onEventThread(Runnable runnable) throws Exception {
    SwingUtilities.invokeAndWait(runnable);
  }

  static void click(final AbstractButton button) throws Exception {
    onEventThread(new Runnable() {
      public void run() {
        button.doClick();
      }
    });
  }

  /**
   * Hands the data straight to the TransferHandler of the pad's first content component, the same
   * import a drop performs, without any native drag-and-drop.
   */
  static void drop(Transferable data) {
    JComponent panel = (JComponent) pad.getContentPane().getComponent(0);
    panel.getTransferHandler().importData(panel, data);
  }

  /**
   * "/plain/" is expected to be refused with a message box, so only other paths wait for the blog
   * list to grow past its former size.
   */
  static void addBlog(final String path) throws Exception {
    final int before = BriteriaApp.getBlogs().size();
    BriteriaApp.wm.openBlogManager();
    ((BlogManager) shown(BlogManager.class)).addBlogs(base + path, "alice", "secret");
    if (!path.equals("/plain/"))
      waitFor(new Condition() {
        public boolean holds() {
          return BriteriaApp.getBlogs().size() > before;
        }
      });
  }

  /**
   * Tests may run in any order, and blogManagerAddsAndRemovesBlogsKeptAcrossRestarts removes every
   * blog, so each test that needs one adds it if the list is empty.
   */
  static void ensureBlog() throws Exception {
    if (BriteriaApp.getBlogs().isEmpty())
      addBlog("/mt/");
  }

  /**
   * Builds a client from the first blog's platform, endpoint and id and asks for one recent post.
   * The result is [title, content], so it can be compared to Arrays.asList values.
   */
  static List latestPost() throws Exception {
    Blog blog = (Blog) BriteriaApp.getBlogs().get(0);
    List posts = new SmartBlogApi(blog.getPlatform(), new URL(blog.getEndpoint()))
        .GetRecentPosts(blog.getBlogId(), "alice", "secret", 1);
    return Arrays.asList(new Object[] { ((BlogPost) posts.get(0)).getTitle(),
        ((BlogPost) posts.get(0)).getContent() });
  }

  @Test
  public void padShowsInsideTheScreenAndIsDragged() throws Exception {
    // The pad is expected flush with the bottom-right corner of the usable screen. For example,
    // bounds of 0,0,1024,768 and an 100x80 pad give (924, 688).
    Rectangle bounds = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
    assertEquals(new Point(bounds.x + bounds.width - pad.getWidth(),
        bounds.y + bounds.height - pad.getHeight()), pad.getLocation());
    // The press is at (10,10) inside the pad. The drag reaches screen point (200,150), so keeping
    // the grab point under the pointer puts the pad at (200-10, 150-10) = (190, 140).
    pad.dispatchEvent(new MouseEvent(pad, MouseEvent.MOUSE_PRESSED, 0,
        InputEvent.BUTTON1_DOWN_MASK, 10, 10, 0, 0, 1, false, MouseEvent.BUTTON1));
    pad.dispatchEvent(new MouseEvent(pad, MouseEvent.MOUSE_DRAGGED, 0,
        InputEvent.BUTTON1_DOWN_MASK, 10, 10, 200, 150, 1, false, MouseEvent.BUTTON1));
    assertEquals(new Point(190, 140), pad.getLocation());
  }

  @Test
  public void blogManagerAddsAndRemovesBlogsKeptAcrossRestarts() throws Exception {
    // Starts from no blogs, so the new post action must be disabled.
    while (BriteriaApp.getBlogs().size() > 0)
      BriteriaApp.removeBlog((Blog) BriteriaApp.getBlogs().get(0));
    assertFalse(NewPostEnabledAction.getInstance().isEnabled());

    addBlog("/plain/");
    assertEquals("This blog platform is not supported.", message());
    assertEquals(0, BriteriaApp.getBlogs().size());

    addBlog("/mt/");
    assertTrue(NewPostEnabledAction.getInstance().isEnabled());
    // Reloading the blogs reads them back as a restart would, and the name must survive the
    // reload.
    BriteriaApp.loadBlogs();
    assertEquals("alice's blog", ((Blog) BriteriaApp.getBlogs().get(0)).getName());
  }

  @Test
  public void newPostIsPublished() throws Exception {
    ensureBlog();
    // A null event is passed; the action is expected to open the editor without one.
    NewPostEnabledAction.getInstance().actionPerformed(null);
    PostEditor editor = (PostEditor) shown(PostEditor.class);
    ((JTextField) find(editor, JTextField.class, null)).setText("From the editor");
    ((JTextArea) find(editor, JTextArea.class, null)).setText("one\ntwo");
    click((AbstractButton) find(editor, AbstractButton.class, "Publish"));
    assertEquals("Post published", message());
    // The second line of the text comes back as "one<br />\ntwo", so newlines are published as br
    // tags.
    assertEquals(Arrays.asList(new Object[] { "From the editor", "one<br />\ntwo" }), latestPost());
  }

  @Test
  public void droppedItemsArePostedWithTheFileUploaded() throws Exception {
    ensureBlog();
    assertFalse(items.getPostItemsAction().isEnabled());
    File file = File.createTempFile("photo", ".txt");
    Files.write(file.toPath(), "file bytes".getBytes());
    drop(new StringSelection("some text"));
    drop(new StringSelection("http://example.com/page"));
    drop(new FileSelection(file));
    // Text, URL and file each become one collected item.
    assertEquals(3, items.getCollectedItems().size());
    assertTrue(items.getClearItemsAction().isEnabled());

    // Posting moves the items into a new editor and empties the collection. The text and the URL
    // (as a link) fill the text area, while the file does not appear there.
    items.getPostItemsAction().actionPerformed(new ActionEvent(pad, 0, null));
    assertEquals(0, items.getCollectedItems().size());
    assertFalse(items.getPostItemsAction().isEnabled());
    PostEditor editor = (PostEditor) shown(PostEditor.class);
    assertEquals("some text\n<a href=\"http://example.com/page\">http://example.com/page</a>",
        ((JTextArea) find(editor, JTextArea.class, null)).getText());
    click((AbstractButton) find(editor, AbstractButton.class, "Publish"));
    assertEquals("Post published", message());
    String content = (String) latestPost().get(1);
    // The uploaded file's link is the last href in the published content. The +6 skips the six
    // characters of href=" and the link ends at the last quote-bracket pair.
    String link = content.substring(content.lastIndexOf("href=\"") + 6, content.lastIndexOf("\">"));
    assertEquals("file bytes", new String(readUrl(new URL(link))));

    drop(new StringSelection("more"));
    items.getClearItemsAction().actionPerformed(null);
    assertEquals(0, items.getCollectedItems().size());
  }

  @Test
  public void preferencesChooseTheDoubleClick() throws Exception {
    ensureBlog();
    // invokeLater, not invokeAndWait, so the test thread is not held if the action blocks until
    // the dialog closes.
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        PreferencesDialog.ShowPreferencesAction.getInstance().actionPerformed(null);
      }
    });
    final PreferencesDialog dialog = (PreferencesDialog) shown(PreferencesDialog.class);
    onEventThread(new Runnable() {
      public void run() {
        ((JComboBox) find(dialog, JComboBox.class, null)).setSelectedIndex(1);
      }
    });
    click((AbstractButton) find(dialog, AbstractButton.class, "OK"));
    assertEquals("manager", new Preferences().getString("DropPadDoubleClick"));
    doubleClickPad();
    assertNotNull(shown(BlogManager.class));

    // Changed through the running program's preferences, without the dialog, to check the other
    // choice.
    BriteriaApp.preferences.setPreference("DropPadDoubleClick", "editor");
    doubleClickPad();
    assertNotNull(shown(PostEditor.class));
  }

  static void doubleClickPad() throws Exception {
    onEventThread(new Runnable() {
      public void run() {
        // A single MOUSE_CLICKED event with a click count of 2 stands for the double click.
        pad.dispatchEvent(new MouseEvent(pad, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 2, false,
            MouseEvent.BUTTON1));
      }
    });
  }

  @Test
  public void trayIconItemsWorkThroughTheWindowManager() throws Exception {
    ensureBlog();
    // The private trayIcon field is read by reflection to reach the popup's items. Items 0, 1 and
    // 3 are clicked.
    Field field = TrayIcon.class.getDeclaredField("trayIcon");
    field.setAccessible(true);
    TrayIcon trayIcon = new TrayIcon();
    List trayItems = ((WindowsTrayIcon) field.get(trayIcon)).getPopup().getItems();
    ((TrayIconPopupSimpleItem) trayItems.get(0)).click();
    assertNotNull(shown(PostEditor.class));
    ((TrayIconPopupSimpleItem) trayItems.get(1)).click();
    assertNotNull(shown(BlogManager.class));
    ((TrayIconPopupSimpleItem) trayItems.get(3)).click();
    waitFor(new Condition() {
      public boolean holds() {
        return !pad.isVisible();
      }
    });
    // Item 3 hid the pad; it is shown again because the other tests use it.
    BriteriaApp.wm.toggleDropPad();

    Blog blog = (Blog) BriteriaApp.getBlogs().get(0);
    // Removing and re-adding the same blog must switch the tray's new post item off and on again.
    BriteriaApp.removeBlog(blog);
    assertFalse(trayIcon.newPostItem.isEnabled());
    BriteriaApp.addBlog(blog);
    assertTrue(trayIcon.newPostItem.isEnabled());
  }

  /** A dropped file list. */
  static class FileSelection implements Transferable {
    /**
     * Offers only the file-list flavor, yet getTransferData returns the list whatever flavor is
     * asked for.
     */
    private List files;

    FileSelection(File file) {
      files = Arrays.asList(new File[] { file });
    }

    public DataFlavor[] getTransferDataFlavors() {
      return new DataFlavor[] { DataFlavor.javaFileListFlavor };
    }

    public boolean isDataFlavorSupported(DataFlavor flavor) {
      return DataFlavor.javaFileListFlavor.equals(flavor);
    }

    public Object getTransferData(DataFlavor flavor) {
      return files;
    }
  }

  /**
   * Returns what a single read gives, at most 100 bytes. That is enough for the 10 bytes of "file
   * bytes".
   */
  static byte[] readUrl(URL url) throws Exception {
    java.io.InputStream in = url.openStream();
    byte[] data = new byte[100];
    int n = in.read(data);
    in.close();
    return Arrays.copyOf(data, n);
  }
}
