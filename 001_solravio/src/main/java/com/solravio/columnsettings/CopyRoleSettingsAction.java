/*
 * Replaces the column settings of the current user's first role for one table and query with a
 * copy of the user's own settings. It then writes a localized confirmation, or the error. The
 * three-argument execute stores the parameter map and must run before the two-argument execute.
 * The delete, the insert-select and the order update run as three separate statements in that
 * order, all keyed by the same quoted role name.
 */
package com.solravio.columnsettings;

import com.solravio.core.ActionBase;
import com.solravio.core.DatabaseSession;
import com.solravio.core.SqlUtil;

import java.io.PrintWriter;
import java.io.Writer;
import java.util.Map;
import java.util.StringTokenizer;

public class CopyRoleSettingsAction extends ActionBase {

    protected Map parameters;

    /**
     * Takes the first token of the role list and wraps it in single quotes, so ('Admin','Guest')
     * gives 'Admin'. The quoted form goes straight into the SQL below and into the message.
     */
    protected String getRoleName() {
        String clause = userContext.getRoleList();
        StringTokenizer st = new StringTokenizer(clause, "()'', ");
        return new StringBuffer()
                .append("'").append(st.nextToken()).append("'")
                .toString();
    }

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

            String roleName = getRoleName();

            // Removing the role's rows first keeps a repeated copy from doubling them.
            session.executeUpdate(new StringBuffer()
                .append("DELETE FROM columnSettings WHERE table_name='")
                .append(SqlUtil.escapeString(session, tableName))
                .append("' AND query_name='").append(SqlUtil.escapeString(session, queryName))
                .append("' AND role_name=").append(roleName)
                .toString());

                        // On Oracle the ID is taken explicitly from the beIDGenerator sequence. On
                        // other databases the ID column is left out of the insert.
                        String idFields = "";
                        String idValues = "";
                        if (session.isOracle()) {
                            idFields = "ID, ";
                            idValues = "beIDGenerator.NEXTVAL, ";
                        }

            // Copies each of the user's rows as a role row by selecting the same columns, with the
            // role literal placed in the role_name position. Only the columns up to cell are
            // copied. Sort, filter, grouping, aggregate and the order column are not in the list.
            session.executeInsert(new StringBuffer()
                .append("INSERT into columnSettings( ").append(idFields)
                .append("queryID, table_name, query_name, column_name, role_name, ")
                .append("                           visible, display_name, wrap, width, quick, header, cell) ")
                .append("SELECT ").append(idValues)
                .append("queryID, table_name, query_name, column_name, ").append(roleName).append(", ")
                .append("       visible, display_name, wrap, width, quick, header, cell ")
                .append("FROM columnSettings ")
                .append("WHERE table_name='").append(SqlUtil.escapeString(session, tableName))
                .append("' AND query_name='").append(SqlUtil.escapeString(session, queryName))
                .append("' AND user_name='").append(SqlUtil.escapeString(session, getUserContext().getUserName()))
                .append("'").toString());

            // The copied rows have their own new IDs, so their order is reset to those IDs, as
            // saveColumnSettings does for user rows.
            session.executeUpdate(new StringBuffer()
                .append("UPDATE columnSettings SET ").append(session.getDialect().quoteIdentifier("___order"))
                .append(" = ID ")
                .append("WHERE table_name='").append(SqlUtil.escapeString(session, tableName)).append("' AND query_name='")
                .append(SqlUtil.escapeString(session, queryName)).append("' AND role_name=")
                .append(roleName)
                .toString());


            writer.write(new StringBuffer()
                    .append(localize("Column settings were successfully copied for role"))
                    .append(" ").append(roleName).append(".").toString());
        } catch (Throwable e) {
            // Failures are written to the output with their stack trace, including an empty role
            // list that makes nextToken throw.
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
