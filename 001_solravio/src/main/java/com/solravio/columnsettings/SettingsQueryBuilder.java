/*
 * Builds a redirect to the q page for the table_name and query_name parameters stored by execute,
 * which must be called before getRedirectUrl.
 */
package com.solravio.columnsettings;

import com.solravio.core.AbstractAction;
import com.solravio.core.DatabaseSession;

import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URLEncoder;
import java.util.Map;

public class SettingsQueryBuilder extends AbstractAction {

    protected Map parameters;
    
    public Object execute(Writer writer, DatabaseSession session, 
            Map parameters) throws Exception
    {
        this.parameters = parameters;
        return null;        
    }

    public String getRedirectUrl() {
                String tableName = (String) parameters.get("table_name");
                String queryName = (String) parameters.get("query_name");

        StringBuffer buf = new StringBuffer();
        // Produces q?_t_=<table>&_qn_=<query>, where URLEncoder turns a space in a name into a
        // plus sign. A missing parameter is appended as the text null.
        buf.append("q?_t_=").append(encode(tableName)).append("&");
        buf.append("_qn_").append("=").append(encode(queryName));
        
        return buf.toString();
    }

    private static String encode(String value) {
        if (value == null) {
            return null;
        }
        try {
            // Every Java platform must support UTF-8, so the wrapped exception is not expected in
            // practice.
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }
}
