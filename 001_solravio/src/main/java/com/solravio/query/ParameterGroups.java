/*
 * Groups servlet request parameters named "_qop_<group>_<argument>" into a map from group name to
 * a map from argument name to the list of values sent. The grouping happens once in the
 * constructor; getParams then looks up one group and returns null for a group that no parameter
 * named.
 */
package com.solravio.query;

import com.solravio.logging.Logger;
import com.solravio.logging.LoggingHandle;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class ParameterGroups implements ParamSource {

  private static LoggingHandle log = Logger.getHandle("com.solravio.enterprise.query.URLParameterDispatcher");
  protected Map parameters;

  public Map getParams(String group) {
    return (Map) parameters.get(group);
  }

  public ParameterGroups(HttpServletRequest request) {
    this.parameters = new HashMap();

    Enumeration allParams = request.getParameterNames();
    while (allParams.hasMoreElements()) {
      String param = (String) allParams.nextElement();

      if (!param.startsWith("_qop_"))
        continue;

      try {
        // Find the end of the prefix and of the group name
        int startOperation = param.indexOf('_', 2);
        if (startOperation < 0)
          continue;
        int endOperation = param.indexOf('_', startOperation + 1);
        if (endOperation < 0)
          continue;

        // Get the group and argument names
        String groupName = param.substring(startOperation + 1, endOperation);
        String argumentName = param.substring(endOperation + 1);

        // Map the operation parameter
        if (!this.parameters.containsKey(groupName))
          this.parameters.put(groupName, new HashMap());

        Map operationParams = (Map) this.parameters.get(groupName);
        if (!operationParams.containsKey(argumentName))
          operationParams.put(argumentName, new ArrayList());
        List arguments = (List) operationParams.get(argumentName);
        // Every value of a repeated parameter is appended to the argument's list.
        String[] paramsValues = request.getParameterValues(param);
        for (int pos = 0; pos < paramsValues.length; ++pos)
          arguments.add(paramsValues[pos]);
      } catch (Exception e) {
        // A failure on one parameter is logged and the remaining parameters are still grouped.
        Logger.error(log, param, e);
      }
    }
  }
}
