package com.briteria.ui;

import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * A frame that follows the mouse while it is dragged with the left button.
 */
public class DraggableWindow extends JFrame {
  /**
   * Where the mouse was pressed, relative to the window; null while not dragging.
   */
  private Point dragOffset = null;

  public DraggableWindow() {
    super();
    MouseAdapter dragger = new MouseAdapter() {
      public void mousePressed(MouseEvent event) {
        if (SwingUtilities.isLeftMouseButton(event))
          dragOffset = event.getPoint();
      }

      public void mouseReleased(MouseEvent event) {
        dragOffset = null;
      }

      public void mouseDragged(MouseEvent event) {
        if (dragOffset != null) {
          Point screen = event.getLocationOnScreen();
          setLocation(screen.x - dragOffset.x, screen.y - dragOffset.y);
        }
      }
    };
    addMouseListener(dragger);
    addMouseMotionListener(dragger);
  }
}
