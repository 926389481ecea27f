package com.briteria.ui;

import javax.swing.SwingUtilities;

/**
 * Runs construct() on a new thread, then finished() on the event thread.
 */
public abstract class SwingWorker {
  /**
   * The work, run outside the event thread.
   */
  public abstract Object construct();

  /**
   * Called on the event thread after construct() has returned.
   */
  public void finished() {
  }

  public void start() {
    Thread thread = new Thread(new Runnable() {
      public void run() {
        try {
          construct();
        } finally {
          SwingUtilities.invokeLater(new Runnable() {
            public void run() {
              finished();
            }
          });
        }
      }
    });
    thread.start();
  }
}
