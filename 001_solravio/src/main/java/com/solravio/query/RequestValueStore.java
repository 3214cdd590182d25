/*
 * Merges one parameter group from the session and from the request into a new map, with request
 * values replacing session values under the same key. setValues stores a map as a session group
 * under the given name, which later getParams calls for that name read back.
 */
package com.solravio.query;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class RequestValueStore implements ParamSource {
    private SessionParameterDispatcher sessionValues = null;
    private ParameterGroups requestValues = null;

    public RequestValueStore(HttpServletRequest request) {
        sessionValues = new SessionParameterDispatcher(request);
        requestValues = new ParameterGroups(request);
    }

    public Map getParams(String groupName) {
        Map mSession = sessionValues.getParams(groupName);
        Map m = new HashMap();

        if (mSession != null && !mSession.isEmpty()) {
            m.putAll(mSession);
        }

        Map mRequest = requestValues.getParams(groupName);

        if (mRequest != null && !mRequest.isEmpty()) {
            m.putAll(mRequest);
        }

        return m;
    }

    public void setValues(String exportFormat, Map m) {
        sessionValues.addGroup(exportFormat, m);
    }
}
