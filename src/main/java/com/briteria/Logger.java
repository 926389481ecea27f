package com.briteria;

/**
 * Plain console logging with the level in front of each message.
 */
public class Logger {
  public static void info(String message) {
    System.out.println("INFO: " + message);
  }

  public static void debug(String message) {
    System.out.println("DEBUG: " + message);
  }

  public static void error(String message) {
    System.err.println("ERROR: " + message);
  }
}
