/*
 * Deletes the column settings stored for the current user's first role on one table and query. It
 * then writes a localized confirmation, or the error with its stack trace, to the writer. The
 * three-argument execute only stores the parameter map, so it must run before the two-argument
 * execute, which reads table_name and query_name from that map.
 */
package com.solravio.columnsettings;

import com.solravio.core.ActionBase;
import com.solravio.core.DatabaseSession;
import com.solravio.core.SqlUtil;

import java.io.PrintWriter;
import java.io.Writer;
import java.util.Map;
import java.util.StringTokenizer;

public class ClearRoleSettingsAction extends ActionBase {

    protected Map parameters;

    public Object execute(Writer writer, DatabaseSession session,
            Map parameters) throws Exception
    {
        this.parameters = parameters;
        return null;
    }

    public void execute(Writer writer, DatabaseSession session) throws Exception {
        try {
            String tableName;
            String queryName;
            tableName = (String) parameters.get("table_name");
            queryName = (String) parameters.get("query_name");
            String clause = userContext.getRoleList();
            // The delimiters strip parentheses, quotes, commas and spaces, so a role list such as
            // ('Admin','Guest') yields Admin as its first token. An empty list makes nextToken
            // throw, and the catch below reports that.
            StringTokenizer st = new StringTokenizer(clause, "()'', ");
            clause = st.nextToken();
            
            session.executeUpdate(new StringBuffer()
                .append("DELETE FROM columnSettings WHERE table_name='")
                .append(SqlUtil.escapeString(session, tableName))
                .append("' AND query_name='").append(SqlUtil.escapeString(session, queryName))
                .append("' AND role_name='").append(SqlUtil.escapeString(session, clause))
                .append("'").toString());
            writer.write(new StringBuffer()
                    .append(localize("Column settings were cleared for role"))
                    .append(" ").append(clause).append(".").toString());
        } catch (Throwable e) {
            // Any failure ends here and is written to the page rather than thrown, including a
            // null map when the parameters were never stored.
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
