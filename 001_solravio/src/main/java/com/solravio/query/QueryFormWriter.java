/*
 * Renders a query result as a POST form. After a layout lookup, it writes the form tag and a
 * layer1 div holding the view header, callback header, operations, filter and data view. It then
 * writes a layer6 div with notices and the select-all section, and finally the operation script.
 * Settings, builder, charset and the fragments come from TabularFragmentBuilder. A non-null
 * styleQueryId is appended to the form and div ids; for example, "7" gives rForm7 and layer1_7.
 */
package com.solravio.query;

import com.solravio.core.RequestParams;
import com.solravio.core.jsp.PageCustomizer;

import java.io.Writer;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.PageContext;

public class QueryFormWriter extends TabularFragmentBuilder  {

	QueryFormWriter(HttpServletRequest request, HttpServletResponse response, HttpSession session, PageContext pageContext, 
		       ServletContext servletContext, PageCustomizer customizer, String pageName, String contextPrefix, 
                          String platform, RequestParams requestParams, String svarName, String svarIsGeneric, String styleQueryId, 
                          String fragmentKey) throws Exception {
		             		             		

		super(request, response, session, pageContext, servletContext, customizer, pageName, contextPrefix, platform, requestParams, 
			svarName, svarIsGeneric, styleQueryId, fragmentKey);
	}

	public void render(ServletContext application, HttpServletRequest request, HttpServletResponse response, HttpSession session, Writer out) throws Exception {
		// Looks up the page layout's CSS id for the fetched query; SQL errors are ignored, and the
		// result set is closed in finally either way.
		String layerCssSelectSql = "SELECT cssID FROM pageLayout WHERE queryID=" + settings.getFetchedQueryId();
		ResultSet tempResult = null;
		try {
			tempResult = this.connection.executeQuery(layerCssSelectSql);
			if(tempResult.next()) {
				String pageLayer = tempResult.getString(1);
			}
		} catch(SQLException se) {
			// SQL errors of this lookup are ignored
		} finally {
			this.connection.closeResultSet(tempResult);
		}

		// Search is active only when the builder is searchable, the parent fragment has a value
		// for the primary key column, and it has no _search_ setting.
		this.searchActive = builder.isSearchable() && this.parentFragment.getSetting(settings.getPrimaryKeyColumn()) != null && this.parentFragment.getSetting("_search_") == null;

		out.write("<form method=\"POST\" ");

		// charset is written as the accept-charset value, with US-ASCII after it.
		if (charset != null) out.write("accept-charset=\"" + charset + ",US-ASCII\"");

		String formSuff = this.styleQueryId == null ? "" : this.styleQueryId;	
	
		// Guests get the form action "no", and other users get "o".
		out.write(" id=\"rForm" + formSuff + "\" name=\"rForm" + formSuff + "\" action=\"" + (this.getUserContext().isGuest() ? "n" : "") +
			"o\">" + "\r\n");
				

		String layerId = this.styleQueryId == null ? "layer1" : "layer1_" + this.styleQueryId;

		out.write("<div id=\"" + layerId + "\">" +
		    "\r\n");
				

		// The slow notice is opened before any content and closed after the script, so it brackets
		// the whole form.
		writeSlowNoticeStart(out, application);				
	
		writeViewHeader(out, settings);

		this.callback.writeHeader(out);
		
		buildOperations(settings);

		writeHeaderExtras(out);			
		
		writeFilterSection(this.parentFragment, out);
	
		writeDataView(settings, out);

		out.write("</div><!--" + layerId + "-->" + "\r\n");		

		String layer6Id = this.styleQueryId == null ? "layer6" : "layer6_" + this.styleQueryId;
			
		out.write("<div id=\"" + layer6Id + "\">" + "\r\n");

		writeNoticeSection(out);					
	
		writeSelectAllSection(settings, out);

		out.write("</div><!--" + layer6Id + "-->" + "\r\n");

		out.write("</form>\r\n");			
		writeOperationScript(out, settings);
		writeSlowNoticeEnd(out);
	}
	
}
