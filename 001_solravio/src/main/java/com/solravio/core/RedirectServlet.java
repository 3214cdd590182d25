/*
 * Turns a request whose URI names a table into a redirect to that table's query or operation page.
 * doGet takes the table name from the URI and reads the query, operation and category parameters.
 * It fills in a missing query ID through findNamedQueryId and a missing operation ID by name. It
 * then builds the target URL and rewrites it according to the platform. findNamedQueryId first
 * matches a query by table and name, then falls back to a query granted through the user's roles
 * or to the user.
 */
package com.solravio.core;

import com.solravio.query.UrlMangler;
import com.solravio.logging.Logger;
import com.solravio.logging.LoggingHandle;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RedirectServlet extends BaseServlet
{
  private static LoggingHandle redirectLog = Logger.getHandle("com.solravio.enterprise.RedirectServlet");

  /**
   * Redirects to a query (or, if an operation is given, to an operation) of the table
   * named in the request URI. If no query ID is passed, the query is looked up by its name.
   *
   * @param request   HttpServletRequest
   * @param response  HttpServletResponse
   * @throws ServletException
   * @throws IOException
   */

  protected void doGet(HttpServletRequest request, HttpServletResponse response)
          throws ServletException, IOException
  {
    DatabaseSession sess = getDatabaseSession(request);
    UserContext uc = getUserContext(request);
    RequestParams pms = getRequestParams(request);
    String basePath = getBasePath(request);
    String requestURI = pms.getRequestUri();
    // context path is a part of requestURI - cut it here
    // +1 in order to cut "/"
    String tableName = requestURI.substring(pms.getContextPath().length() + 1, requestURI.indexOf("."));
    String login = uc.getUserName();
    String platform = "HTML";
    // Platform defaults to HTML unless the _platform_ setting is present; it picks the URL
    // rewriting below.
    if (null != pms.getSetting("_platform_"))
      platform = pms.getSetting("_platform_");
    String queryId = pms.get("_q_");
    String queryName = pms.get("_qn_");
    String operationId = pms.get("_op_");
    String operationName = pms.get("_on_");
    String catId = pms.get("_cat_");
    try
    {
      // Without _q_ the ID comes from the query named by _qn_, or "All records" when that is empty
      // too, and is turned into text by concatenation.
      if (SqlUtil.isEmpty(queryId))
        queryId = "" + findNamedQueryId(sess, uc, tableName, queryName);

      // if operation name is set - we will find it in operations
      if (SqlUtil.isEmpty(operationId) && !SqlUtil.isEmpty(operationName))
      {
        operationId = SqlUtil.lookupOperation(sess, tableName, operationName);
      }
      // The target page is o when an operation ID is known after the lookup, otherwise q.
      String method = (SqlUtil.isEmpty(operationId)) ? "q" : "o";
      String redirectURL = method + "?" + "_q_" + "=" + queryId + "&" + "_t_" + "=" + tableName;
      if (!SqlUtil.isEmpty(catId)) redirectURL += "&_cat_=" + catId;
      // The operation goes out as a parameter named _op_ followed by its ID, with the name as
      // value: ID 7 and name Delete give &_op_7=Delete.
      if (!SqlUtil.isEmpty(operationId)) redirectURL += "&_op_" + operationId + "=" + operationName;
      redirectURL += "&" + pms.toQueryString();
      String selectedTopItemID = pms.get("_u_selectedTopItemID");
      String selectedSubItemID = pms.get("_u_selectedSubItemID");
      String nomenu = pms.get("_u_nomenu");
      // The menu-state parameters are appended explicitly, each only when present.
      if (selectedTopItemID != null)
        redirectURL += "&_u_selectedTopItemID=" + selectedTopItemID;
      if (selectedSubItemID != null)
        redirectURL += "&_u_selectedSubItemID=" + selectedSubItemID;
      if (nomenu != null)
        redirectURL += "&_u_nomenu=" + nomenu;
      // Drops one trailing &, such as the one left when toQueryString returns empty text.
      if (redirectURL.endsWith("&"))
        redirectURL = redirectURL.substring(0, redirectURL.length() - 1);
      if (Logger.isDebugEnabled(redirectLog))
      {
        Logger.debug(redirectLog, "redirectURL before mangle " + redirectURL);
      }
      // HTML targets go through SqlUtil.buildUrl with the user context and base path; other
      // platforms get the lowercased platform name as a path segment before the URL mangled for
      // the login.
      if ("HTML".equals(platform))
      {
        redirectURL = SqlUtil.buildUrl(redirectURL, uc, basePath);
      }
      else
      {
        redirectURL = platform.toLowerCase() + "/" + UrlMangler.mangle(login, redirectURL, true);
      }
      if (Logger.isDebugEnabled(redirectLog))
      {
        Logger.debug(redirectLog, "redirectURL after mangle " + redirectURL);
      }
      response.sendRedirect(redirectURL);
    }
    catch (Exception ex)
    {
      // Any failure in lookup or redirect is rethrown as a ServletException that keeps the cause.
      throw new ServletException(ex.getMessage(), ex);
    }
  }

  /**
   * Looks up the table's "All records" query, with the same fallback as findNamedQueryId.
   */
  public static Object findQueryId(DatabaseSession sess, UserContext uc, String tableName) throws Exception
  {
    return findNamedQueryId(sess, uc, tableName, null);
  }

  public static Object findNamedQueryId(DatabaseSession sess, UserContext uc, String tableName, String queryName) throws Exception
  {
    // if query name is empty - search for "All records"
    if (SqlUtil.isEmpty(queryName)) queryName = "All records";
    // Table and query names pass through SqlUtil.escapeString before being inlined into the SQL
    // text.
    String sql = "SELECT q.ID AS \"ID\" FROM queries q WHERE q.table_name='" + SqlUtil.escapeString(sess, tableName) +
            "' AND q.name='" + SqlUtil.escapeString(sess, queryName) + "'";
    try
    {
      // A NoRecordException from this lookup triggers the fallback below.
      return (new QueryRecordAdapter(sess, sql)).getValue("ID");
    }
    catch (QueryRecordAdapter.NoRecordException ex)
    {
      // fall back to a query of the table granted to the user's roles (or to the user)
      sql = "SELECT DISTINCT " +
              "   q.ID AS \"ID\" ";
      sql += " FROM queries q ";
      // On Oracle only role grants count. The other branch also accepts a grant to the user by
      // name, keeping rows where either join found a match.
      if (sess.isOracle())
      {
        sql += " , queries_per_role qpr ";
        sql += " WHERE q.table_name = '" + SqlUtil.escapeString(sess, tableName) + "'";
        sql += "    AND qpr.queryID = q.ID AND qpr.role_name in " + uc.getRoleList() + "  ";
      }
      else
      {
        sql += "     LEFT JOIN operations par ON q.table_name = par.table_name AND q.paramOperID = par.ID ";
        sql += " LEFT JOIN queries_per_role qpr ON qpr.queryID = q.ID AND qpr.role_name in " + uc.getRoleList() + "  ";
        sql += " LEFT JOIN queries_per_user qpu ON qpu.queryID = q.ID AND qpu.user_name = '" +
                SqlUtil.escapeString(sess, uc.getUserName()) + "' ";
        sql += " WHERE q.table_name = '" + SqlUtil.escapeString(sess, tableName) + "'";
        sql += "    AND (  qpr.queryID IS NOT NULL OR qpu.queryID IS NOT NULL ) ";
      }
      // No name filter applies here, and a NoRecordException from this second lookup propagates to
      // the caller.
      return (new QueryRecordAdapter(sess, sql)).getValue("ID");
    }
  }
}
