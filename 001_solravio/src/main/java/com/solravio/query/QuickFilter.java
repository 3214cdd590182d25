package com.solravio.query;

import com.solravio.core.DatabaseSession;
import com.solravio.core.Operation;
import com.solravio.core.QueryContext;
import com.solravio.core.RequestParams;
import com.solravio.core.SqlUtil;
import com.solravio.core.UserContext;
import com.solravio.logging.Logger;
import com.solravio.logging.LoggingHandle;

import java.io.IOException;
import java.io.Writer;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Displays a quick filter; a group of links near the top of the page that
 * modify the search parameters so the user can jump to pre-defined
 * categories. The selected category (if any) is shown without a link. This class
 * requires that a short label be provided for the filter, a query to obtain
 * the values, a request parameter to get the current value from and a
 * parameter name to use when constructing the links. 
 */
public class QuickFilter
{
	private static LoggingHandle logHandle = Logger.getHandle("com.solravio.enterprise.query.QuickFilter");

	protected DatabaseSession database;
	protected RequestParams requestParams;
	protected String label;
	protected String columnParam;
	protected String columnName;
	protected String filterParam;
	protected QueryContext context;
	protected Map labels;
	protected Writer out;
	protected String sql;
	protected UserContext bean;
	protected String baseUrl;
	protected String pageName;
	protected RequestParams params;
	protected Operation.AttributeSource filterType;
	protected List items = new ArrayList(); 
	protected String currentValue;
	protected String filterUrl;
	protected Map options;
	protected Map values;

	public QuickFilter(DatabaseSession database,
					   RequestParams requestParams, 
					   String label, 
					   String query,
					   String columnParam,
					   String columnName,
					   String filterParam,
					   QueryContext context,
					   Map labels,
					   Writer out)
	{
		this.database = database;
		this.requestParams = requestParams;
		this.label = label;
		this.columnParam = columnParam;
		this.columnName = columnName;
		this.filterParam = filterParam;
		this.context = context;
		this.labels = labels;
		this.out = out;
		this.sql = query;
		this.bean = context.getUserContext();
		this.pageName = context.getPageName();
		this.baseUrl = context.getBaseUrl();
		this.params = context.getRequestParams();
		this.filterType = SqlUtil.getAttributeSource(database,params);
		this.values = params.getAllRaw();
		this.currentValue = params.get(filterParam);
		// The filter parameter and the listed settings are left out, so each link sets the filter
		// afresh.
		this.filterUrl = baseUrl + "?" + 
					   params.buildQueryExcluding(new String[] { 
							this.filterParam, 
							"_enc_", 
							"_search_",
							"_r_",
							"_off_"
						});
	}

	/**
	 * loadValues must run first; renderAll and renderFilters both read options.
	 */
	public void render() throws Exception
	{

		loadValues();
		out.write("<p id=\"quickFilter\">");
		renderLabel();
		renderAll();
		renderFilters();
		out.write("</p>\n");
	}
	
	private void renderFilters() throws IOException
	{
		for ( Iterator i = options.entrySet().iterator(); i.hasNext(); )
		{
				Map.Entry entry = (Map.Entry)i.next();
				String key = (String)entry.getKey();
				String value = (String)entry.getValue();
			
				// Each option follows a comma, so the list continues after "All".
				out.write(",\n");
				String label = SqlUtil.translate(labels,key);
				
				// Shown without a link only when the request carries exactly one value for the
				// filter parameter; with several, every option is linked.
				if ( value.equals(currentValue) && params.getValues(filterParam).length == 1)
				{
					// This is the currently selected value, so simply display
					// the label.
					out.write(label);
				}
				else
				{
					// Build the URL to filter on this value.
					String url = buildLink(context, filterUrl, filterParam, value);

					// Now build the markup to reference the URL.
					String markup = "<a href=\"" + escapeAttribute(url) + "\">" +
									label + 
									"</a>";

					out.write(markup);
				}
			}

	}
	
	private void renderLabel() throws IOException
	{
		// First display the label.
		out.write(SqlUtil.translate(labels, label) + ":\n");
	}
	
	private void loadValues() throws SQLException, IOException
	{
		PagedQuery pq = null;
		String[][] data;
		try
		{
			pq = new PagedQuery(this.database, this.bean, this.requestParams, true);
			pq.executeNamedQuery(this.sql, this.columnName);
			data = pq.toStringArrays();
		}
		catch (Exception e)
		{
			// A failing query is logged and leaves an empty option list rather than failing the
			// page.
			data = new String[0][];
			Logger.error(logHandle, "Cannot calc using query", e);
		}
		finally
		{
			// Rows are closed on both success and failure.
			if (pq != null) pq.closeRows();
		}
		// Keyed by label, so options appear sorted by label and a duplicate label keeps the last
		// value.
		options= new TreeMap();
		for (int i=0; i<data.length; i++)
		{
			String value = data[i][0];
			// A one-column row uses its value as its own label.
			String label  = data[i].length > 1 ? data[i][1]  : value;
			options.put(label,value);
		}
	}

	private String buildLink(  QueryContext context, String base, String paramKey, String paramValue )
	{

		// Encoded as the link's other parameters are, so %, &, +, #, = and spaces stay in the value.
		String sub = params.urlEncodeFormValue(paramValue);
		String url = base + "&" + paramKey + "=" + sub;
		// Added only when absent; indexOf also matches the text inside values.
		if ( url.indexOf("_search_") < 0 ) url += "&_search_=" + Boolean.TRUE;
		return( context.makeUrl(url) );

	}

	protected void renderAll() throws Exception
	{

		// "All" is plain text when no filter is set or there are no options; otherwise it links to
		// filterUrl, which lacks the filter parameter.
		if (this.currentValue == null || this.options.isEmpty())
		{
			// The "All" category is selected by default (because no
			// filter for this column is set).
			this.out.write(SqlUtil.translate(this.labels ,"All"));
		}
		else
		{
			this.out.write ("<a href=\"" + escapeAttribute(context.makeUrl(filterUrl)) +  "\">" + SqlUtil.translate(this.labels ,"All") + "</a>");
		}
	}

	/**
	 * Null gives an empty string; the five escaped characters cover both quote styles, e.g. a&b
	 * becomes a&amp;b.
	 */
	private static String escapeAttribute( String s )
	{
		if ( s == null ) return "";
		StringBuffer sb = new StringBuffer(s.length() + 16);
		for ( int i = 0; i < s.length(); i++ )
		{
			char c = s.charAt(i);
			switch ( c )
			{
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

}
