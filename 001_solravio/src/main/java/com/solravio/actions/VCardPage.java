/*
 * Offers one record as a vCard file. The action's URL has the form "<entity>.vcf?<key>=<value>".
 * The servlet takes the table from that path and looks up the table's query named "vCard" in the
 * queries table. It fills that query from the request parameters and writes each non-empty column
 * of the first row as a vCard 2.1 property line.
 */
package com.solravio.actions;

import com.solravio.core.AbstractAction;
import com.solravio.core.BaseServlet;
import com.solravio.core.DatabaseSession;
import com.solravio.core.QueryRecordAdapter;
import com.solravio.core.RequestParams;
import com.solravio.core.SqlUtil;
import com.solravio.core.UserContext;

import java.io.IOException;
import java.io.Writer;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 *  Offers a record as a vCard download.
 *
 */
public class VCardPage extends AbstractAction {

    /**
     * Builds the vCard download URL
     */
    public String getRedirectUrl() {
        // E.g. entityName "contacts", keyName "id" and keys[0] "7" give "contacts.vcf?id=7".
        return entityName + ".vcf?" + keyName + "=" + keys[0];
    }

    /**
     * Prepares the action; no parameters bean is returned
     */
    public Object execute(Writer out, DatabaseSession session, Map params)
            throws Exception {
        super.execute(out, session, params);
        return null;
    }

    /**
     * Servlet building vcard data and streaming it to client
     */
    public static class VCardServlet extends BaseServlet {

        /**
         * Returns information about servlet
         */
        public String getServletInfo() {
            return "vCard Servlet";
        }

        
        /**
         * Runs the table's "vCard" query and streams the first row to response.
         * Table name is taken from the request path.
         *
         */
        protected void doGet(HttpServletRequest req, HttpServletResponse resp)
                throws ServletException, IOException {

            try {

                DatabaseSession session = getDatabaseSession(req);
                String encoding = getCharset(req);
                UserContext userContext = getUserContext(req);        
                RequestParams params = getRequestParams(req);
            
                // A Russian locale forces Windows-1251 in place of the request charset.
                if ("ru".equalsIgnoreCase(userContext.getLocale().getLanguage())) {
                    encoding = "Windows-1251";
                }

                // The same charset goes into the content type and into every property line below.
                if (encoding != null) {
                    resp.setContentType("text/x-vcard; charset=" + encoding);
                } else {
                    resp.setContentType("text/x-vcard");
                }

                String fileName = params.getServletPath().substring(1);
                resp.setHeader("Content-Disposition", "attachment; filename=" + fileName);

                // Strips ".vcf" from the file name, e.g. "contacts.vcf" becomes "contacts".
                String tableName = SqlUtil.replace(fileName, ".vcf", "", "");
                Map param = params.getAllRaw();
                // The key column name is the first key of the raw parameter map; with no
                // parameters, next() throws NoSuchElementException.
                String primaryKeyName = (String) param.keySet().iterator().next();

                StringBuffer buf = new StringBuffer();
                buf.append("SELECT q.query AS \"query\", q.type AS \"type\" FROM queries q ");
                buf.append("WHERE q.table_name = '").append(SqlUtil.escapeString(session, tableName)).append("' AND q.name = 'vCard'");

                String sql = buf.toString();
                // Reads the stored query text, then expands it for the table and key and
                // substitutes the request values into it.
                QueryRecordAdapter query = new QueryRecordAdapter(session, sql);
                sql = query.getString("query");
                sql = SqlUtil.expandQuery(session, sql, tableName, primaryKeyName);
                sql = SqlUtil.substituteParams(session, sql, tableName, primaryKeyName, param, false, userContext);

                Writer out = resp.getWriter();
                // Header lines are written before the query runs and use CRLF line endings.
                out.write("BEGIN:VCARD\r\n");
                out.write("VERSION:2.1\r\n");


                ResultSet rs = null;

                try {

                    rs = session.executeQuery(sql);
                    // Only the first row is used; with no row the card holds just BEGIN, VERSION
                    // and END.
                    if (rs.next()) {

                        ResultSetMetaData metaData = rs.getMetaData();
                        int count = metaData.getColumnCount();

                        for (int i = 1; i <= count; i++) {

                            String columnName = metaData.getColumnName(i);
                            // Columns whose names start with "___" are left out of the card.
                            if (columnName.startsWith("___")) {
                                continue;
                            }

                            String value = rs.getString(i);
                            if (SqlUtil.isEmpty(value)) {
                                continue;
                            }

                            if (encoding != null) {
                                // E.g. column "FN", encoding "UTF-8" and value "Ann" give
                                // "FN;CHARSET=UTF-8:Ann".
                                out.write(columnName + ";CHARSET=" + encoding + ":" + value + "\r\n");
                        	} else {
                                out.write(columnName + ":" + value + "\r\n");
                            }
                        }
                    }

                } catch (Exception e) {
                    log("When generating vCard", e);
                    // The error is logged here and rethrown; the outer handler wraps it in a
                    // RuntimeException that carries only its message.
                    throw e;
                } finally {
                    session.closeResultSet(rs);
                }

                out.write("END:VCARD\r\n");
                // Closing the writer finishes the response body.
                out.close();

            } catch (Exception e) {
                throw new RuntimeException(e.getMessage());
            }

        }

        protected long getLastModified(HttpServletRequest req) {
            // -1 tells the servlet container the modification time is unknown, so every GET is
            // served fresh.
            return -1;
        }
    }
}
