/*
 * Saves the current user's column settings for one named query. It builds a component model from a
 * single result row, merges in the stored user and role settings, and writes them back under the
 * user's name. Afterwards it shows the columnSettings table filtered to that table, query and
 * user. The request values, writer and session are kept in fields so that registerSettings can use
 * them after execute.
 */
package com.solravio.columnsettings;

import com.solravio.core.AbstractAction;
import com.solravio.core.DatabaseSession;
import com.solravio.query.PagedQuery;
import com.solravio.query.ResultSetIterator;
import com.solravio.model.ComponentFactory;
import com.solravio.model.ComponentModel;

import java.beans.PropertyDescriptor;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

public class ColumnSettingsEditor extends AbstractAction {
    protected Writer writer;
    protected DatabaseSession database;
    protected Map options;

    protected String queryId;
    protected String tableName;
    protected String viewName;
    protected String userName;
    protected String settingsType;
    protected String roleName;

    public void execute(Writer writer, DatabaseSession database) throws Exception {
        this.writer = writer;  
        this.database = database; 
        queryId = (String) getParameter("_cs_q_");
        tableName = (String) getParameter("_cs_t_");
        viewName = (String) getParameter("_cs_qn_");
        userName = userContext.getUserName();
        settingsType = (String) getParameter("_cs_type_");
        String clause = userContext.getRoleList(); 
        StringTokenizer st = new StringTokenizer(clause, "()'', "); 
        roleName = st.nextToken();
        // A page size of 1 is enough, because only the first row is read to obtain a model
        // describing the columns.
        PagedQuery query = new PagedQuery(database, userContext, null, params, null);
        query.includeParams();
        query.setPageSize(1L);
        // The named query receives a copy of the request parameters, so changes it makes to that
        // map do not reach params.
        options = new HashMap(params);
        Iterator i = query.executeNamedQueryWithParams(tableName, viewName, options);

        try {
            if (i.hasNext()) {
                ComponentModel model = ComponentFactory.getModel(i.next()); 
                query.closeRows(); // a streamed (MySQL) result blocks the queries below on this connection
                // The role list is passed as is, so both the user's rows and the rows of any
                // listed role are read, with the user's rows taking precedence.
                PropertyDescriptor[] columnSettings = ColumnSettingsManager.loadColumnSettings(
                        database, tableName, viewName, userName, userContext.getRoleList()); 
                ColumnSettingsManager.applyColumnSettings(model, columnSettings); 
                // Saving replaces all of the user's rows for this table and query with the merged
                // state, so values that came from role rows are stored as user rows from here on.
                ColumnSettingsManager.saveColumnSettings(database, userContext, model, queryId, tableName, viewName, userName);
                registerSettings();
            } else { 
                writer.write(localize("Can not set up column settings for empty table."));
            }
        } catch (Throwable e) {
            writer.write(new StringBuffer()
                .append(localize("Error")).append(": ").append(e)
                .toString());
            writer.write("<pre>");
            e.printStackTrace(new PrintWriter(writer));
            writer.write("</pre>");
            return;
        } finally {
            // Closing in finally releases the result even when the settings steps failed or
            // reported an error.
            if (i instanceof ResultSetIterator) {
                ((ResultSetIterator) i).close();
            }
        }
    }

    protected void registerSettings() throws Exception {
        Map registerParameters = new HashMap();
        registerParameters.put("table_name", tableName);
        registerParameters.put("query_name", viewName);
        registerParameters.put("user_name", userName);
        // For report settings, a _qn_ value of Report settings is added to the parameters of the
        // listed table.
        if ("report".equals(settingsType)) {
            registerParameters.put("_qn_", "Report settings");
        }
        showTable("columnSettings", registerParameters);
    }
}
