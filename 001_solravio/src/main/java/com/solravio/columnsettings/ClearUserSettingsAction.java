/*
 * Deletes the current user's own column settings for one table and query, then writes a localized
 * confirmation naming the user, or the error and stack trace. The parameter map comes from the
 * three-argument execute, which must be called before the two-argument one.
 */
package com.solravio.columnsettings;

import com.solravio.core.ActionBase;
import com.solravio.core.DatabaseSession;
import com.solravio.core.SqlUtil;

import java.io.PrintWriter;
import java.io.Writer;
import java.util.Map;

public class ClearUserSettingsAction extends ActionBase {

    protected Map parameters;

    public Object execute(Writer writer, DatabaseSession session,
            Map parameters) throws Exception
    {
        this.parameters = parameters;
        return null;
    }

    public void execute(Writer writer, DatabaseSession session) throws Exception {
        try {
                    String queryName;
                    String tableName;
                    tableName = (String) parameters.get("table_name");
                    queryName = (String) parameters.get("query_name");
                    String userName = userContext.getUserName();

            // Only rows that match the table, query and user name are deleted. Rows kept for roles
            // stay, so those role settings are still read by the next load.
            session.executeUpdate(new StringBuffer()
                .append("DELETE FROM columnSettings WHERE table_name='").append(SqlUtil.escapeString(session, tableName))
                .append("' AND query_name='").append(SqlUtil.escapeString(session, queryName))
                .append("' AND user_name='").append(SqlUtil.escapeString(session, userName))
                .append("'").toString());
            writer.write(new StringBuffer()
                    .append(localize("Column settings were cleared for user"))
                    .append(" ").append(userName).append(".").toString());
        } catch (Throwable e) {
            // Catching Throwable turns every failure, such as a missing parameter map, into an
            // error message in the output instead of an exception.
            writer.write(new StringBuffer()
                    .append(localize("Error")).append(": ").append(e)
                    .toString());
            writer.write("<pre>");
            e.printStackTrace(new PrintWriter(writer));
            writer.write("</pre>");
            return;
        }
    }
}
