/*
 * Holds one process-wide RequestHandler in a static field, which stays null until setHandler is
 * called.
 */
package com.solravio.page;

public class HandlerRegistry
{
  public static RequestHandler getHandler() {
    return handler;
  }

  public static void setHandler(RequestHandler handler) {
    HandlerRegistry.handler = handler;
  }

  private static RequestHandler handler = null;
}
