/*
 * Displays the SQL that a query view produces for a table. The three-argument execute only records
 * the table name, taken from table_name or else TABLE_NAME. The two-argument execute builds the
 * view through the session dialect and writes its query text, HTML-escaped, inside a pre block.
 */
package com.solravio.actions;

import com.solravio.core.ActionBase;
import com.solravio.core.BaseQueryView;
import com.solravio.core.DatabaseSession;
import com.solravio.core.SqlUtil;

import java.io.Writer;
import java.util.Map;

public class ShowQueryAction extends ActionBase {
    protected String tableName;

    /**
     * Reads the table name from the parameters.
     * @param out output writer
     * @param session database session
     * @param params Map
     * @return Object always null
     * @throws Exception on failure
     */
    public Object execute(Writer out, DatabaseSession session,
                                   Map params) throws Exception {
        tableName = (String) params.get("table_name");

        if (tableName == null) {
            tableName = (String) params.get("TABLE_NAME");
        }

        return null;
    }

    public void execute(Writer out, DatabaseSession session) throws Exception {

        BaseQueryView query = session.getDialect().createQueryView(
                userContext, null, null, null, tableName, queryName, null);

        try {
            query.resolveDisplayColumn(session, entityName, queryName, tableName, null);
            String queryText = query.getQuery();
            // & must be replaced first; done later, it would turn the &lt; from the next step into
            // &amp;lt;.
            queryText = SqlUtil.replace(queryText, "&", "&amp;", "");
            queryText = SqlUtil.replace(queryText, "<", "&lt;", "");
            queryText = SqlUtil.replace(queryText, ">", "&gt;", "");
            queryText = SqlUtil.replace(queryText, "\"", "&quot;", "");
            out.write("<pre>\n" +
                         queryText +
                         "</pre>\n");
        } catch (Exception e) {
            // Any failure while building the query writes a message with the escaped table name
            // instead; String.valueOf turns a missing name into the text null.
            out.write(localize("Unable to generate query for") + " <b>" + SqlUtil.escape(String.valueOf(tableName), null));
            out.write("</b><br />\n");
        }
    }
}
