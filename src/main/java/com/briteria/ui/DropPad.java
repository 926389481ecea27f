/*
 * Shows an undecorated window painted with an image, where dropped files, URLs or text are added
 * to the shared collected items and the pad flashes red for 100 ms. A TransferHandler on the
 * content panel takes in drops and passes them to dataDropped, which sets the hot flag that paint
 * reads. Mouse presses and releases open a popup of actions, and a double-click runs whichever
 * action the "DropPadDoubleClick" preference names. The editor and blog manager actions show a
 * wait cursor and open their windows on the event thread from a SwingWorker. The stored position
 * is pulled back onto the screen at construction.
 */
package com.briteria.ui;

import com.jgoodies.looks.LookUtils;
import com.briteria.Logger;
import com.briteria.BriteriaApp;
import com.briteria.data.CollectedItems;
import com.briteria.util.Win32Utils;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.TransferHandler;

/**
 * Undecorated window showing the drop pad image. Data dropped on it is
 * added to the collected items; a popup menu offers the main actions.
 */
public class DropPad extends DraggableWindow implements MouseListener {
  
  private Point startDrag = null;
  
  /**
   * Null when the image resource fails to load; the window is then not sized from it.
   */
  private BufferedImage dropPad = null;
  
  private JPanel dropPanel;
  
  private JPopupMenu popupMenu;
  
  private JCheckBoxMenuItem onTopMenuItem;
  
  /**
   * True only during the 100 ms flash after a drop; paint reads it to choose the tinted image.
   */
  private boolean isHot = false;
  
  /**
   * Tracks the always-on-top state so ToggleOnTopAction can flip it; it is changed only through
   * setOnTop on Windows.
   */
  private boolean onTop = true;

  private CollectedItems collectedItems;
  
  /**
   * Both collected-item actions come from CollectedItems, so enabling or disabling them here is
   * seen by every other holder of the same actions.
   */
  private AbstractAction postItemsAction;
  
  private AbstractAction clearItemsAction;
  
  private NewPostAction newPostAction;

  /**
   * Creates the drop pad window, sized to the image loaded from the given
   * resource and placed at the stored position, kept inside the screen.
   */
  public DropPad(String resourceName) {
    super();
    
    setUndecorated(true);
    
    try {
      dropPad = ImageIO.read(DropPad.class.getResource(resourceName));
    } catch (IOException e) {
      Logger.error("Cannot load drop pad image: " + e.getMessage());
    }
    
    // Sizing must happen before the position clamp below, which subtracts getWidth and getHeight.
    if (dropPad != null)
      setSize(dropPad.getWidth(), dropPad.getHeight());
    
    addMouseListener(this);
    
    collectedItems = BriteriaApp.getCollectedItems();
    
    newPostAction = new NewPostAction();
    postItemsAction = collectedItems.getPostItemsAction();
    clearItemsAction = collectedItems.getClearItemsAction();
    
    createPopupMenu();
    
    dropPanel = new JPanel();
    dropPanel.setTransferHandler(new DropHandler());
    getContentPane().setLayout(new BorderLayout());
    getContentPane().add(dropPanel, BorderLayout.CENTER);
    
    if (LookUtils.IS_OS_MAC) {
      setJMenuBar(MainMenuFactory.createDropPadMenuBar());
    }
    
    // Only a stored point past the right or bottom edge of the usable screen area is moved. That
    // edge is then lined up with the window's far edge: with bounds x=0, width=1280, a 100-pixel
    // image and stored x=1500, x becomes 1280 - 100 = 1180. A stored x of 1250 is kept as it is.
    Point point = BriteriaApp.preferences.getPoint("DropPadPosition");
    Rectangle maximumWindowBounds = 
      GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
    
    int x = point.x;
    int y = point.y;
    
    if (point.x > maximumWindowBounds.x + maximumWindowBounds.width)
      x = maximumWindowBounds.x + maximumWindowBounds.width - getWidth();
    if (point.y > maximumWindowBounds.y + maximumWindowBounds.height)
      y = maximumWindowBounds.y + maximumWindowBounds.height - getHeight();
      
    setLocation(x, y);
  }

  private void createPopupMenu() {
    popupMenu = new JPopupMenu();
    // A heavyweight popup is its own native window, so the menu is not clipped to the small pad
    // window.
    popupMenu.setLightWeightPopupEnabled(false);
    
    JMenuItem newPostMenuItem = new JMenuItem(newPostAction);    
    popupMenu.add(newPostMenuItem);
    
    JMenuItem postItemsMenuItem = new JMenuItem(postItemsAction);    
    popupMenu.add(postItemsMenuItem);

    JMenuItem clearItemsMenuItem = new JMenuItem(clearItemsAction);    
    popupMenu.add(clearItemsMenuItem);
    
    JMenuItem openBlogManagerMenuItem = new JMenuItem(new OpenBlogManagerAction());    
    popupMenu.add(openBlogManagerMenuItem);
    
    JMenuItem preferencesMenuItem = new JMenuItem(PreferencesDialog.ShowPreferencesAction.getInstance());
    popupMenu.add(preferencesMenuItem);
    
    popupMenu.addSeparator();
    
    // The always-on-top item exists only on Windows, where Win32Utils can set the flag.
    // onTopMenuItem is therefore created only here, and setOnTop checks the same OS condition
    // before touching it.
    if (LookUtils.IS_OS_WINDOWS) {
      JMenuItem toggleDropPadMenuItem = new JMenuItem(BriteriaApp.wm.getToggleDropPadAction());
      popupMenu.add(toggleDropPadMenuItem);
      
      onTopMenuItem = new JCheckBoxMenuItem(new ToggleOnTopAction());
      popupMenu.add(onTopMenuItem);
      
      popupMenu.addSeparator(); 
    }
    
    JMenuItem aboutMenuItem = new JMenuItem(WindowManager.OpenAboutDialogAction.getInstance());    
    popupMenu.add(aboutMenuItem);
    
    JMenuItem exitMenuItem = new JMenuItem(ExitAction.getInstance());    
    popupMenu.add(exitMenuItem);    
  }

  /**
   * Sets the native always-on-top flag, keeps the check box in step and saves the choice under
   * "DropPadOnTop". On other systems the call does nothing.
   */
  public void setOnTop(boolean onTop) {
    if (LookUtils.IS_OS_WINDOWS) {
      this.onTop = onTop;
      Win32Utils.setOnTop(this, onTop);
      onTopMenuItem.setSelected(onTop);
      BriteriaApp.preferences.setPreference("DropPadOnTop", new Boolean(onTop));
    }
  }

  public void paint(Graphics graphics) {
    Graphics2D g2d = (Graphics2D) graphics;
    
    // The image is first drawn into an ARGB buffer, and red is then blended over it at 50% opacity
    // with SRC_OVER. The buffer is painted in one step, so the pad shows as a red-tinted copy of
    // itself.
    if (isHot) {
      int width = getWidth();
      int height = getHeight();
      
      BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
      Graphics2D imageGraphics = (Graphics2D) image.getGraphics();
      imageGraphics.drawImage(dropPad, null, 0, 0);
  
      // Apply alpha composite
      imageGraphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
      imageGraphics.setColor(Color.RED);
      imageGraphics.fillRect(0, 0, width, height);
  
      g2d.drawImage(image, null, 0, 0);
    }
    else {
      g2d.drawImage(dropPad, null, 0, 0);
    }
  }

  /**
   * Starts the drop flash. The one-shot Swing timer fires once on the event thread after 100 ms,
   * clears the flag and repaints back to the plain image.
   */
  private void dataDropped() {
    isHot = true;
    repaint();
    Timer timer = new Timer(100, new ActionListener() {
      public void actionPerformed(ActionEvent event) {
        isHot = false;
        repaint();
      }
    });
    timer.setRepeats(false);
    timer.start();
  }

  private void showPopup(MouseEvent event) {
    // Called from both press and release because the popup trigger comes on press on some
    // platforms and on release on others.
    if (event.isPopupTrigger()) 
      popupMenu.show(event.getComponent(), event.getX(), event.getY());
  }

  public void mouseClicked(MouseEvent event) {
    // With the "editor" preference, and only when the new-post action is enabled, a double-click
    // posts the collected items if any exist and otherwise opens an empty post. With "manager" it
    // opens the blog manager. Any other value does nothing.
    if (event.getClickCount() == 2) {
      if (BriteriaApp.preferences.getString("DropPadDoubleClick").equals("editor") && newPostAction.isEnabled()) {
        ActionEvent actionEvent = new ActionEvent(this, 0, null);
        if (collectedItems.getCollectedItems().size() > 0)
          postItemsAction.actionPerformed(actionEvent);
        else
          newPostAction.actionPerformed(actionEvent);
      }
      else if (BriteriaApp.preferences.getString("DropPadDoubleClick").equals("manager")) {
        BriteriaApp.wm.openBlogManager();
      }
    }
  }

  public void mousePressed(MouseEvent event) {
    showPopup(event);
  }

  public void mouseReleased(MouseEvent event) {
    showPopup(event);
  }

  public void mouseEntered(MouseEvent event) {
  }

  public void mouseExited(MouseEvent event) {
  }
  
  private class PostCollectedItemsAction extends AbstractAction {
    public PostCollectedItemsAction() {
      putValue(Action.NAME, UIUtils.getStringsBundle().getString("droppad_post_items"));
      putValue(SHORT_DESCRIPTION, 
          UIUtils.getStringsBundle().getString("droppad_post_items_description"));
    }
    
    /**
     * The editor is opened synchronously on the event thread from the worker. finished runs on the
     * event thread after that, clears the items, disables this action and the clear action, and
     * restores the cursor.
     */
    public void actionPerformed(ActionEvent e) {
      setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      new SwingWorker() {
        public Object construct() {
          try {
            SwingUtilities.invokeAndWait(new Runnable() {
              public void run() {
                BriteriaApp.wm.openPostEditor(collectedItems);
              }
            });
          } catch (Exception e) {
          }
          return null;
        }
        
        public void finished() {
          collectedItems.clear();
          setEnabled(false);
          clearItemsAction.setEnabled(false);
          DropPad.this.setCursor(Cursor.getDefaultCursor());
        }
      }.start();
    }
  }

  private class ClearCollectedItemsAction extends AbstractAction {
    public ClearCollectedItemsAction() {
      putValue(Action.NAME, UIUtils.getStringsBundle().getString("droppad_clear_items"));
      putValue(SHORT_DESCRIPTION, 
          UIUtils.getStringsBundle().getString("droppad_clear_items_description"));
    }
    
    /**
     * Clearing also disables the post action, since there is nothing left to post until a new drop
     * arrives.
     */
    public void actionPerformed(ActionEvent e) {
      collectedItems.clear();
      setEnabled(false);
      postItemsAction.setEnabled(false);
    }
  }
  
  private class NewPostAction extends NewPostEnabledAction {
    public NewPostAction() {
      putValue(Action.NAME, UIUtils.getStringsBundle().getString("droppad_new_post"));
      putValue(SHORT_DESCRIPTION, 
          UIUtils.getStringsBundle().getString("droppad_new_post_description"));
    }

    public void actionPerformed(ActionEvent e) {
      DropPad.this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      new SwingWorker() {
        public Object construct() {
          try {
            SwingUtilities.invokeAndWait(new Runnable() {
              public void run() {
                BriteriaApp.wm.openPostEditor();
              }
            });
          } catch (Exception e) {
            // invokeAndWait wraps an exception thrown by the runnable, so the cause is logged when
            // there is one.
            Logger.error("Cannot open the post editor: " + (e.getCause() != null ? e.getCause() : e));
          }
          return null;
        }
        
        public void finished() {
          DropPad.this.setCursor(Cursor.getDefaultCursor());
        }
      }.start();
    }
  }
  
  private class OpenBlogManagerAction extends WindowManager.OpenBlogManagerAction {
    public OpenBlogManagerAction() {
      // the superclass is an inner class of the window manager
      BriteriaApp.wm.super();
    }

    /**
     * Same worker pattern as NewPostAction: a wait cursor while the blog manager opens on the
     * event thread, then the default cursor in finished.
     */
    public void actionPerformed(ActionEvent e) {
      DropPad.this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      new SwingWorker() {
        public Object construct() {
          try {
            SwingUtilities.invokeAndWait(new Runnable() {
              public void run() {
                BriteriaApp.wm.openBlogManager();
              }
            });
          } catch (Exception e) {
            Logger.error("Cannot open the blog manager: " + (e.getCause() != null ? e.getCause() : e));
          }
          return null;
        }
        
        public void finished() {
          DropPad.this.setCursor(Cursor.getDefaultCursor());
        }
      }.start();
    }
  }
  
  private class ToggleOnTopAction extends AbstractAction {
    public ToggleOnTopAction() {
      putValue(Action.NAME, UIUtils.getStringsBundle().getString("droppad_alwaysontop"));
      putValue(SHORT_DESCRIPTION, 
          UIUtils.getStringsBundle().getString("droppad_alwaysontop_description"));
    }
    
    public void actionPerformed(ActionEvent e) {
      // Flips the stored state, so the check box, native flag and preference all change together
      // through setOnTop.
      setOnTop(!onTop);
    }
  }

  private class DropHandler extends TransferHandler {
    /**
     * Stays null if the URL flavor cannot be built; equals(null) is then false, so only file lists
     * and text are recognised.
     */
    private DataFlavor urlFlavor = null;

    public DropHandler() {
      try {
        urlFlavor = new DataFlavor("application/x-java-url; class=java.net.URL");
      } catch (ClassNotFoundException e) {
        Logger.error("Unable to create URL Data Flavor");
      }
    }

    /**
     * Accepts the drop when any offered flavor is a file list or a URL, or when the offered
     * flavors include a text flavor.
     */
    public boolean canImport(JComponent component, DataFlavor[] flavors) {
      for (int i = 0; i < flavors.length; i++) {
        if (flavors[i].equals(DataFlavor.javaFileListFlavor)
            || flavors[i].equals(urlFlavor)
            || DataFlavor.selectBestTextFlavor(flavors) != null)
          return true;
      }
      return false;
    }

    public boolean importData(JComponent component, Transferable transferable) {
      // DragDropAction turns the transferable into one object, which is added to the collected
      // items. The flash is then started and the import reports success.
      Object data = DragDropAction.handleData(transferable);
      collectedItems.add(data);
      dataDropped();
      return true;
    }
  }
}
