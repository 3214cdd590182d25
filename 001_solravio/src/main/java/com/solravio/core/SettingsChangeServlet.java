/*
 * Handles a GET carrying section and key parameters. It logs them with the caller's address and
 * host, then passes them to SystemSettingsPage.notifyListeners.
 */
package com.solravio.core;

import com.solravio.actions.SystemSettingsPage;
import com.solravio.logging.Logger;
import com.solravio.logging.LoggingHandle;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SettingsChangeServlet extends BaseServlet
{
  private static final LoggingHandle log = Logger.getHandle(SettingsChangeServlet.class);
  public static final String SECTION_PARAM = "section";
  public static final String KEY_PARAM = "key";
  public static final String VALUE_PARAM = "value";

  protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
  {
    // Either parameter is null when absent and is passed on unchanged; the response body is left
    // empty.
    String section = request.getParameter(SECTION_PARAM);
    String key = request.getParameter(KEY_PARAM);
    Logger.debug(log, "section=" + section + ", key=" + key + ", notification from " + request.getRemoteAddr() + "(" + request.getRemoteHost() + ")");
    SystemSettingsPage.notifyListeners(section, key);
  }
}
