package com.briteria;

import blogserver.BlogServer;

/**
 * The blog server stand-in that the tests share, started once on a free port and used as the
 * JVM's proxy for the hosts that the program names.
 */
public class StandIn {
  private static BlogServer server;

  public static synchronized String base() throws Exception {
    if (server == null) {
      server = BlogServer.start(0, new String[] { "alice:secret", "bob:hunter2" });
      server.useAsProxy();
    }
    return "http://localhost:" + server.getPort();
  }
}
