/*
 * Deletes rows from the table named by _t_ and answers with a one-line script that assigns 1 or 0
 * to a variable. The script's variable name comes from _jsvar_. The value is 1 when deletion was
 * permitted and ran, and 0 when checkOperation refused it.
 */
package com.solravio.core.render;

import com.solravio.core.BaseServlet;
import com.solravio.core.DatabaseSession;
import com.solravio.core.RequestParams;
import com.solravio.core.SqlUtil;
import com.solravio.core.UserContext;
import com.solravio.logging.Logger;
import com.solravio.logging.LoggingHandle;

import java.io.IOException;
import java.io.Writer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DeleteJSServlet extends BaseServlet
{
	private static LoggingHandle logHandle = Logger.getHandle("com.solravio.enterprise.DeleteForJSServlet");

	protected void doGet( HttpServletRequest req, HttpServletResponse res )
	throws ServletException, IOException
	{
		DatabaseSession db = getDatabaseSession(req);
		UserContext user = getUserContext(req);
		RequestParams rparams = getRequestParams(req);
		String tableName =rparams.getSetting("_t_");
		String var =rparams.getSetting("_jsvar_");
	
		// Only a plain identifier may be written into the script
		if (SqlUtil.isEmpty(var) || (var != null && !var.matches("[A-Za-z_$][A-Za-z0-9_$]*"))) var = "deleteResult";
		String value = "1";
		
		try
		{
			res.setContentType("text/javascript");

			// Rows are deleted only when checkOperation returns non-null; otherwise the script
			// reports 0.
			boolean allowed = SqlUtil.checkOperation(db, user, tableName, null, "Delete", null) != null;
			if (allowed) 
			{
				// The filtered parameter names are the row selection that deleteRows acts on.
				SqlUtil.deleteRows(db,user,tableName,rparams.getFilteredParameterNames(db));
			}
			else
			{
				value = "0";
			}
		}
		catch (Exception e)
		{
			// A failure is rethrown before anything is written, so no script is sent.
			throw new ServletException(e);
		}
		
		Writer out = res.getWriter();
		// Output looks like "var deleteResult = 1;".
		out.write("var " + var + " = " + value + ";");
		out.close();
	}
}
