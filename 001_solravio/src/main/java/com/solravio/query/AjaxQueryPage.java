/*
 * Renders an AJAX query page: it initializes the container state, writes the head, then writes
 * each fragment in the fragment map to the page writer. It also resolves a stored query's ID
 * before building the query form writer. render calls initialize first; if that throws, it writes
 * a standalone HTML error page with the escaped message and stack trace and stops. With an error
 * handler set, execution events bracket the head and body writing. A fragment's failure is
 * reported inline so later fragments still render. When the _q_ parameter is absent,
 * createFragment looks it up in the queries table by table and query name.
 */
package com.solravio.query;

import com.solravio.core.RequestParams;
import com.solravio.core.SqlUtil;
import com.solravio.core.execution.ExecutionEvents;
import com.solravio.core.jsp.PageCustomizer;
import com.solravio.logging.Logger;
import com.solravio.logging.LoggingHandle;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.PageContext;

public class AjaxQueryPage extends QueryPageBase {
    private static LoggingHandle log = Logger.getHandle("com.solravio.enterprise.query.AjaxContainer");

    public AjaxQueryPage(PageContext pageContext) {
        super(pageContext);
    }

    public void render() throws ServletException, IOException {
        try {
            initialize();
        } catch (Throwable th) {
            // initialize may fail before the writer is assigned, so the page context's writer is
            // taken here to report the error.
            if (out == null) {
                out = pageContext.getOut();
            }
            out.write("<html><head><title>" + escapeHtml(th.getMessage()) + "</title></head>\n");
            out.write("<body>\n");
            out.write("<h3>When initializing container</h3>\n<pre>\n");
            out.write(escapeHtml(stackTraceOf(th)));
            out.write("\n</pre>\n</body>\n</html>");

            return;
        }
        if (queryContext == null) return; // refused: initialize wrote the error page

        try {
            // Events fire only when an error handler exists; beforeExecution precedes all output,
            // and afterExecution runs only when head and body finished without throwing.
            if (errorHandler != null) {
                ExecutionEvents.beforeExecution(queryContext, errorHandler);
            }

            writeHead();

            writeBody();

            if (errorHandler != null) {
                ExecutionEvents.afterExecution(queryContext, errorHandler);
            }
        } catch (Throwable th) {
            // A failure while writing head or body appends this error page to whatever was already
            // written, so the response may hold partial markup followed by the error.
            out.write("<html><head><title>" + escapeHtml(th.getMessage()) + "</title></head>\n");
            out.write("<body>\n");
            out.write("<h3>When generating query page</h3>\n<pre>\n");

            out.write(escapeHtml(stackTraceOf(th)));

            out.write("\n</pre>\n</body>\n</html>");
        }
    }

    /**
     * Replaces the five HTML-special characters with entities so messages, stack traces and the
     * Referer header are shown as text; a null input yields the literal text null, and for example
     * a<b becomes a&lt;b.
     */
    private static String escapeHtml(String s) {
        if (s == null)
            return "null";
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Writes nothing here; a subclass can override it to emit markup before the body.
     */
    protected void writeHead()
        throws IOException
    {
    }

    protected void writeBody()
        throws IOException, Exception
    {
        // Fragments render in the map's iteration order, all sharing the same writer, request and
        // session.
        for (Iterator fragments = getFragmentMap().entrySet().iterator(); fragments.hasNext();) {
            Map.Entry me = (Map.Entry) fragments.next();

            FragmentBuilder fragment = (FragmentBuilder) me.getValue();

            // Each fragment's exception is caught, reported in place with a back link to the
            // referring page, and logged, so one failing fragment does not stop the rest.
            try {
                fragment.render(servletContext, request, response, session, out);
            } catch (Exception e) {
                out.write("<br>\n");
                out.write("<h3>" + SqlUtil.localize(messages, "Page caused an exception") + ":</h3>\n");
                out.write("<pre>\n");
                out.write(escapeHtml(stackTraceOf(e)));
                out.write("</pre>\n");
                out.write(
                    "<br><a href=\"" + escapeHtml(request.getHeader("Referer")) + "\">" + 
                    SqlUtil.localize(messages, "Back") + "</a>\n"
                );

                Logger.error(log, "", e);
            }
        }
    }
    
    /**
     * Creates a query form writer
     */
    protected TabularFragmentBuilder createFragment(
        HttpServletRequest request_,
        HttpServletResponse response_,
        HttpSession session_,
        PageContext pageContext_,
        ServletContext servletContext_,
        PageCustomizer pageCustomizer,
        String pageName,
        String contextPrefix,
        String platform,
        RequestParams requestParams,
        String selectedVar,
        String selectedGeneric,
        String queryID,
        String parentQueryID
    ) throws Exception {
        // The ID is resolved from _t_ (table name) and _qn_ (query name) only when no _q_ value is
        // given, and only if both have a value.
        if (!SqlUtil.hasValue(requestParams.get("_q_"))) {
            String queryName = requestParams.get("_qn_");

            String tableName = requestParams.get("_t_");

            if (
                SqlUtil.hasValue(tableName) && SqlUtil.hasValue(queryName)
            ) {
                // Single quotes are doubled so the values stay inside the SQL literals
                String sqlQuery = "SELECT ID" + " FROM" + " queries" + " WHERE table_name='"
                    + String.valueOf(tableName).replace("'", "''") + "' AND name='"
                    + String.valueOf(queryName).replace("'", "''") + "'";

                ResultSet rs = null;

                try {
                    rs = database.executeQuery(sqlQuery);

                    // Only the first matching row's ID is used; with no match, _q_ stays unset in
                    // the parameters handed to the writer.
                    if (rs.next())
                        requestParams.putParameterValues("_q_", new String[] { rs.getString(1) });
                } catch (SQLException sqle) {
                    Logger.error(log, sqlQuery, sqle);
                } finally {
                    // Runs whether or not the query succeeded, so the result set is released on
                    // both paths.
                    database.closeResultSet(rs);
                }
            }
        }

        // The writer is a QueryFormWriter with the fixed name q, the request's base URL and HTML
        // format; the caller's other arguments pass through unchanged.
        return new QueryFormWriter(
            request_,
            response_,
            session_,
            pageContext_,
            servletContext_,
            pageCustomizer,
            "q",
            SqlUtil.getBaseUrl(request_),
            "HTML",
            requestParams,
            selectedVar,
            selectedGeneric,
            queryID,
            parentQueryID
        );
    }
}
