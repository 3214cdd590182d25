/*
 * Includes another web resource into the current page, looked up by styleQueryId. render reads the
 * resource path from the queries table, returning without output when there is none. It then reads
 * a CSS class from pageLayout and, when the class is non-empty, wraps the included output in a
 * DIV. The id is passed on as a _cid_ parameter. Whether the id is quoted in each lookup depends
 * on whether that table's id column is numeric.
 */
package com.solravio.query;

import com.solravio.core.RequestParams;
import com.solravio.core.SqlUtil;
import com.solravio.logging.Logger;
import com.solravio.logging.LoggingHandle;

import java.io.Writer;
import java.sql.ResultSet;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.PageContext;

public class JspIncludeFragmentBuilder extends FragmentBuilderBase {
	private static LoggingHandle log = Logger.getHandle("com.solravio.enterprise.query.JspIncludeFragmentBuilder");
    
    public JspIncludeFragmentBuilder(
		    HttpServletRequest request,
		    HttpServletResponse response,
		    HttpSession session,
		    PageContext pageContext,
		    ServletContext servletContext,
		    String pageName,
		    String contextPrefix,
		String platform,
		RequestParams requestParams,
		String styleQueryId,
		String fragmentKey)
        throws Exception {
        super(
            request,
            response,
            session,
            pageContext,
            servletContext,
	    null,
            pageName,
            contextPrefix,
	    platform,
	    requestParams,
	    styleQueryId,
	    fragmentKey);
    }
    public void render(ServletContext context, HttpServletRequest req, HttpServletResponse resp, HttpSession sess, Writer buff2)
        throws Exception {

		// The writer is flushed before and after the include because the dispatched resource
		// writes to the response directly; without the flushes, buffered markup could end up on
		// the wrong side of the included output.
		buff2.flush();
		
		boolean isNum = SqlUtil.isNumericColumn(connection, "queries", "ID");
		String query = "SELECT query FROM queries WHERE ID=" + SqlUtil.formatValue(connection, styleQueryId, !isNum);
		String url = null;
		ResultSet rset = null;
		try {
			rset = connection.executeQuery(query);
			if (rset.next()) { url = rset.getString(1); }
		} finally {
		    connection.closeResultSet(rset);
		}

		if (url == null) return;
		
		boolean isNumLayout = SqlUtil.isNumericColumn(connection, "pageLayout", "queryID");
		String css = "SELECT cssID FROM pageLayout WHERE queryID=" + SqlUtil.formatValue(connection, styleQueryId, !isNumLayout);
		String cssId = null;
		rset = null;
		try {
			rset = connection.executeQuery(css);
			if (rset.next()) { cssId = rset.getString(1); }
		} finally {
		    connection.closeResultSet(rset);
		}
		if (cssId != null && !"".equals(cssId))
			buff2.write("<DIV id=\"dc"+styleQueryId+"\" class=\""+cssId+"\">\n");
		buff2.flush();
		// The separator depends on whether the path already has a query string: with id 12,
		// "report.jsp" becomes "report.jsp?_cid_=12" and "r.jsp?a=1" becomes "r.jsp?a=1&_cid_=12".
		if (url.indexOf('?') < 0) {
			url = url + "?_cid_="+styleQueryId;
		} else {
			url = url + "&_cid_="+styleQueryId;
		}

		// The stored path has no leading slash, so one is added to make it relative to the context
		// root.
		context.getRequestDispatcher("/" + url).include(req, resp);
		buff2.flush();

		if (cssId != null && !"".equals(cssId))
			buff2.write("</DIV>\n");

        }
    
}
