package com.solravio.query;

import com.solravio.logging.Logger;
import com.solravio.logging.LoggingHandle;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Acts as session parameter handler. It extracts all session parameters of
 * certain
 * shape and separate it into groups depending on QOP (qualified query
 * parameter). It implements ParamSource interface to deliver list of
 * parameters pertaining to certain SQL query.
 * 
 */

public class SessionParameterDispatcher implements ParamSource {

  private static LoggingHandle logger =
    Logger.getHandle(
      "com.solravio.enterprise.query.SessionParameterDispatcher"
    );

  /**
   * Maps page id to a map of parameter name to a list of values.
   */
  protected Map parameters = new HashMap();

  /** {@inheritDoc} */
  public Map getParams(String recipient) {
    // Null for a page id with no parameters.
    return (Map) this.parameters.get(recipient);
  }

  /**
   * Merges into an existing group. Entries with the same name are replaced.
   */
  public void addGroup(String name, Map params) {
    if (!parameters.containsKey(name)) {
      parameters.put(name, new HashMap());
    }
    ((Map) parameters.get(name)).putAll(params);
  }

  /**
   * Creates a new dispatcher operating the same session as passed in request.
   */

  SessionParameterDispatcher(HttpServletRequest request) {
    HttpSession session = request.getSession();
    Enumeration pnames = session.getAttributeNames();
    String paramName;
    while (pnames.hasMoreElements()) {
      paramName = (String) pnames.nextElement();
      // The same shape addQop writes, without the leading '&'.
      if (paramName.startsWith("_qop_")) {
        try {
          // _qop_<pageId>_<name>
          int i = paramName.indexOf('_', 2);
          if (i < 0) {
            continue;
          }

          // Index 2 skips the leading underscore, so i lands on the one after "qop". For
          // "_qop_p1_name", i is 4 and i2 is 7, giving page "p1" and parameter "name". A page id
          // containing '_' is split at its first underscore.
          int i2 =
            paramName.indexOf('_', i + 1);
          if (i2 < 0) {
            continue;
          }
          String k = paramName.substring(i + 1, i2);
          String pn = paramName.substring(i2 + 1);
          if (!this.parameters.containsKey(k)) {
            this.parameters.put(k, new HashMap());
          }
          if (!((HashMap) this.parameters.get(k)).containsKey(pn)) {
            ((HashMap) this.parameters.get(k)).put(pn, new ArrayList());
          }
          // Values must be strings. Any other attribute type fails the cast and is logged and
          // skipped.
          String val = (String) session.getAttribute(paramName);
          ((List) ((HashMap) this.parameters.get(k)).get(pn)).add(val);
          continue;
        }
        catch (Exception ex) {
          Logger.error(logger, paramName, ex);
        }
      }
    }
  }
}
