/*
 * Renders an HTML fragment of context help chosen by the queryId, operId (with optional detail)
 * and jsp request parameters. doGet builds one SQL criteria tail per help category and passes it
 * to writeHelpEntries. writeHelpEntries selects from contextHelp, writes a caption only when rows
 * exist, and prints either inline text or a manual link resolved through findManualPage against
 * the user's roles. The static hasQueryHelp and hasOperationHelp run matching existence checks
 * through hasHelpRows, and getHelpHeadHtml supplies the script and stylesheet tags the fragment
 * relies on. quoteValue renders the query and operation IDs into SQL for every lookup.
 */
package com.solravio.core.jsp;

import com.solravio.core.RequestParams;
import com.solravio.core.UserContext;
import com.solravio.core.SqlUtil;
import com.solravio.core.DatabaseSession;
import com.solravio.core.QueryRecordAdapter;
import com.solravio.core.BaseServlet;
import com.solravio.logging.Logger;
import com.solravio.logging.LoggingHandle;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet that displays context help. Help is taken from table contextHelp.
 * The help context is selected by the request parameters queryId, operId
 * (optionally together with detail) and jsp.
 */
public class ContextHelpServlet extends BaseServlet {

   /* LoggingHandle */
   private static LoggingHandle log =
      Logger.getHandle("com.solravio.enterprise.page.ContextHelpParser");

   /**
    * Returns HTML code to be loaded in HTML page head
    * @param db DatabaseSession to use
    * @param locale Locale of user
    * @return HTML code, to be loaded in HTML page head
    */
   public static String getHelpHeadHtml(DatabaseSession db, Locale locale) {
      // The hide label is embedded as a JavaScript string variable named hideMessage, localized
      // through getHideLabel.
      String result = "<script language=\"javascript\">var hideMessage=\"" + 
            getHideLabel(db, locale) + "\";</script>\n";
      result += "<script type=\"text/javascript\" src=\"help.js\"></script>\n";
      return result + "<link rel=\"stylesheet\" type=\"text/css\" href=\"help.css\"/>\n";
   }

   /**
    * Falls back to the literal "Hide" when the labels cannot be loaded; the same default is handed
    * to translate together with the labels loaded for contextHelpParser/page.
    */
   private static String getHideLabel(DatabaseSession db, Locale locale) {
      String result = "Hide";
      try {
         result = SqlUtil.translate(SqlUtil.loadLabels(db, locale,
            "contextHelpParser", "page"), result);
      } catch (SQLException e) {
         Logger.error(log, "Error while getting localized messages", e);
      }
      return result;
   }

   /**
    * Standard GET method handler
    * @param request HTTP request
    * @param response HTTP response
    */
   protected void doGet (
          HttpServletRequest request,
          HttpServletResponse response)
   throws ServletException, IOException {

      DatabaseSession db = getDatabaseSession(request);
      UserContext userContext = getUserContext(request);
      RequestParams requestParams = getRequestParams(request);
      // The language code is escaped once here because it is concatenated into every criteria
      // string below; each lookup also accepts 'en' rows, so English help appears alongside the
      // user's language.
      String langCode = SqlUtil.escapeString(db, userContext.getLocale().getLanguage());
      List userRoles = userContext.getRoles();
      prepareResponse(request, response, "text/html");
      /* Prepare output */
      PrintWriter out = response.getWriter();
      // Only the first value of each multi-valued parameter is used; detail is read first because
      // it only narrows the field-related lookup under operId.
      String[] detailVals = requestParams.getValues("detail");
      String detail = null;
      if (detailVals != null && detailVals.length > 0) {
         detail = detailVals[0];
      }
      // Appended to every criteria so the most relevant entries come first, with ch.ID as a stable
      // tiebreaker between equal relevancies.
      String trailByOrderBy = " ORDER BY ch.relevancy DESC, ch.ID";
      String[] queries = requestParams.getValues("queryId");
      String queryId = null;
      if (queries != null && queries.length > 0) {
         queryId = queries[0];
         if (queryId != null) {
            // Page-related query help requires both topContext to be the query's table and
            // detailContext to be the query's name; the entity section below matches on the table
            // only, so it covers every query on that table.
            writeHelpEntries(request, db,
               ", queries q WHERE q.table_name = ch.topContext AND q.name = ch.detailContext "
               + "AND ch.langCode IN ('" + langCode + "', 'en') "
               + "AND ch.contextType = 'page_query' and q.ID = "
               + quoteValue(db, "queries", "ID", queryId) + trailByOrderBy,
               out, "<b>&nbsp;" + localize(request, "Page related") + " :</b><br />",
               userRoles);
            writeHelpEntries(request, db,
               ", queries q WHERE q.table_name = ch.topContext AND ch.langCode IN ('"
               + langCode + "', 'en') AND ch.contextType = 'entity' and q.ID = "
               + quoteValue(db, "queries", "ID", queryId)
               + trailByOrderBy, out,
               "<b>&nbsp;" + localize(request, "Entity related") + " :</b><br />",
               userRoles);
         }
      }
      String[] operations = requestParams.getValues("operId");
      String operId = null;
      if (operations != null && operations.length > 0) {
         operId = operations[0];
         if (operId != null) {
            // Field help needs detail to name the field through ch.detailContext; without it only
            // the page and entity sections are written for the operation.
            if (detail != null) {
               writeHelpEntries(request, db,
                  ", operations o WHERE o.table_name = ch.topContext "
                  + "AND ch.langCode IN ('" + langCode + "', 'en') AND ch.contextType = 'field' and o.ID = "
                  + quoteValue(db, "operations", "ID", operId) + " AND ch.detailContext = '"
                  + SqlUtil.escapeString(db, detail)
                  + "'" + trailByOrderBy, out,
                  "<b>&nbsp;" + localize(request, "Field related") + " :</b><br />",
                  userRoles);
            }
            writeHelpEntries(request, db,
               ", operations o WHERE o.table_name = ch.topContext AND o.name = ch.detailContext "
               + "AND ch.langCode IN ('" + langCode + "', 'en') "
               + "AND ch.contextType = 'page_operation' and o.ID = "
               + quoteValue(db, "operations", "ID", operId) + trailByOrderBy, out,
               "<b>&nbsp;" + localize(request, "Page related") + " :</b><br />",
               userRoles);
            writeHelpEntries(request, db,
               ", operations o WHERE o.table_name = ch.topContext AND ch.langCode IN ('"
               + langCode + "', 'en') AND ch.contextType = 'entity' and o.ID = "
               + quoteValue(db, "operations", "ID", operId)
               + trailByOrderBy, out,
               "<b>&nbsp;" + localize(request, "Entity related") + " :</b><br />",
               userRoles);
         }
      }
      // The jsp lookup needs no join because topContext holds the JSP name directly. The three
      // parameters are handled independently, so a request carrying several of them gets each
      // section in turn.
      String[] jsps = requestParams.getValues("jsp");
      String jsp = null;
      if (jsps != null && jsps.length > 0) {
         jsp = jsps[0];
         if (jsp != null) {
            writeHelpEntries(request, db,
               " WHERE ch.langCode IN ('" + langCode + "', 'en') AND ch.contextType = 'page_jsp' "
               + "and ch.topContext = '" + SqlUtil.escapeString(db, jsp) + "'" + trailByOrderBy, out,
               "<b>&nbsp;" + localize(request, "Page related") + " :</b><br />",
               userRoles);
         }
      }
      // The writer is closed after the trailing break, so nothing can be appended to the response
      // after doGet returns.
      out.println("<br />");
      out.flush();
      out.close();
   }

   /**
    * criteria is appended right after "FROM contextHelp ch", so it must begin either with ",
    * <table> <alias> WHERE" for a join or with " WHERE". The caption is written only when the
    * first next() finds a row, so empty categories produce no heading.
    */
   private void writeHelpEntries(HttpServletRequest request,
                                 DatabaseSession db,
                                 String criteria,
                                 PrintWriter out,
                                 String caption,
                                 List userRoles) {
      ResultSet contextHelpRs = null;
      try {
         contextHelpRs = db.executeQuery(
            "SELECT ch.helpText, ch.helpUrl, ch.helpUrlTitle, ch.relevancy, "
            + "ch.params FROM contextHelp ch "
            + criteria);
         if (contextHelpRs.next()) {
            out.write(caption);
            do { // while contextHelpRs.next
               String helpText = contextHelpRs.getString("helpText");
               // Rows with helpText are shown as a plain description; only rows with a null
               // helpText are treated as manual links.
               if (helpText == null) {
                  String rawHref = contextHelpRs.getString("helpUrl");
                  String href = findManualPage(userRoles, rawHref);
                  // A link whose page is found under none of the user's roles is left out of the
                  // output; findManualPage logs it.
                  if (href != null) {
                     String params = contextHelpRs.getString("params");
                     if (!SqlUtil.isEmpty(params)) {
                        // params is treated as an anchor fragment, and a missing leading '#' is
                        // added, so "intro" and "#intro" both give "....htm#intro".
                        if (!params.startsWith("#")) {
                           params = "#" + params;
                        }
                        href += params;
                     }
                     // Relevancy is stored on a 0 to 10 scale: 7 becomes 0.7, which the percent
                     // pattern prints as " 70%". The US symbols keep the output independent of the
                     // server locale, and the leading space separates it from the label.
                     DecimalFormat df = new DecimalFormat(" 00%", new DecimalFormatSymbols(Locale.US));
                     String relevancy = df.format(contextHelpRs.getInt("relevancy") / 10.0);
                     out.write("&nbsp;&nbsp;&nbsp;<a title='" + localize(request, "Click to open manual page in a new window")
                        + "' target='_new' href='" + href + "'>"
                        + contextHelpRs.getString("helpUrlTitle") + "</a>"
                        + " [ " + localize(request, "Relevancy is") + relevancy + " ]<br />");
                  }
               } else {
                  out.write("&nbsp;&nbsp;&nbsp;<i>" + localize(request, "Description") + " : </i>"
                     + helpText + "<br />");
               }
            } while (contextHelpRs.next());
         } else { // something went wrong
            // Reached whenever a category has no matching rows, which also happens for contexts
            // that simply have no help.
            Logger.warn(log,
               "No help topics were extracted, criteria = " + criteria);
         }
      } catch (SQLException e) {
         Logger.error(log, "Error acquiring context help", e);
      } finally {
         // Runs even when executeQuery threw and contextHelpRs is still null.
         db.closeResultSet(contextHelpRs);
      }
   }

   /**
    * Roles are tried in list order and the first role whose manual directory holds "<rawHref>.htm"
    * wins: with roles [Admin, Guest] and rawHref "orders", "/manual/Admin/orders.htm" is checked
    * before Guest. getResourcePaths returns null when the directory does not exist, so such roles
    * are skipped.
    */
   private String findManualPage(List userRoles, String rawHref) {
      for (int i = 0; i < userRoles.size(); i++) {
         String prefix = "/manual/" + userRoles.get(i) + "/";
         Set resourcePaths = getServletContext().getResourcePaths(prefix);
         if (resourcePaths == null) {
            Logger.warn(log, "No help for role '" + userRoles.get(i) + "'");
            continue;
         }
         String href = prefix + rawHref + ".htm";
         if (resourcePaths.contains(href)) {
            // The result is a relative URL, so the link resolves against the current page's
            // location rather than the server root.
            return href.substring(1); // remove forward slash
         }
      }
      Logger.warn(log, "Missing page, rawHref = " + rawHref);
      return null;
   }

   /**
    * Returns true if there are contexts for query in help
    * @param locale Locale to use
    * @param db DatabaseSession to use
    * @param queryId ID of query to check
    * @return true if there are entries in help for queryId's component
    */
   public static boolean hasQueryHelp(Locale locale, DatabaseSession db,
                               String queryId) {
      // Answers false instead of failing when the help table is not installed.
      if (!SqlUtil.tableExists(db, "contextHelp")) {
         return false;
      }
      // Folds the page-query and entity conditions that doGet runs separately into one OR, so a
      // single row from either category is enough.
      String query = "SELECT ch.ID FROM contextHelp ch, queries q WHERE "
         + "q.table_name = ch.topContext "
         + "AND ch.langCode IN ('" + SqlUtil.escapeString(db, locale.getLanguage()) + "', 'en') "
         + "AND q.ID = "
         + quoteValue(db, "queries", "ID", queryId)
         + " AND ((ch.contextType = 'page_query' AND "
         + "ch.detailContext = q.name) OR ch.contextType = 'entity')";
      return hasHelpRows(db, query);
   }

   /**
    * Returns true if there are contexts for operation in help
    * @param locale Locale to use
    * @param db DatabaseSession to use
    * @param operationId ID of operation to check
    * @return true if there are entries in help for operationId's component
    */
   public static boolean hasOperationHelp(Locale locale, DatabaseSession db,
                               String operationId) {
      if (!SqlUtil.tableExists(db, "contextHelp")) {
         return false;
      }
      // Field rows count here whatever their detailContext, since no field name is known at this
      // point.
      String query = "SELECT ch.ID FROM contextHelp ch, operations o WHERE "
         + "o.table_name = ch.topContext "
         + "AND ch.langCode IN ('" + SqlUtil.escapeString(db, locale.getLanguage()) + "', 'en') "
         + "AND o.ID = "
         + quoteValue(db, "operations", "ID", operationId)
         + " AND ((ch.contextType = 'page_operation' AND "
         + "ch.detailContext = o.name) OR ch.contextType = 'field'"
         + " OR ch.contextType = 'entity')";
      return hasHelpRows(db, query);
   }

   /* Executes query and returns true if it yields a record; false if it
      yields none or fails */
   static private boolean hasHelpRows(DatabaseSession db, String query) {
      // The adapter's constructor runs the query and throws NoRecordException when there is no
      // row; the object itself is discarded because only its successful creation matters.
      try {
         new QueryRecordAdapter(db, query);
         return true;
      } catch (QueryRecordAdapter.NoRecordException e) {
         return false;
      } catch (SQLException e) {
         // SQL errors only reach the debug log, since a help schema that is missing or
         // uninitialized is meant to answer false.
         if (Logger.isDebugEnabled(log)) {
            Logger.debug(log, "Unexpected exception while trying to acquire context help. Is context help system initialized?",
               e);
         }
         return false;
      }
   }

   /* Quotes value unless the column is numeric and the value is a plain number */
   private static String quoteValue(DatabaseSession db, String table_name, String column, String value) {
      String result = value;
      // Without the column's type, a plain number stays unquoted and anything else is quoted.
      boolean numeric = true;
      try {
         // If the type lookup fails, numeric stays true and the value's own form decides.
         numeric = SqlUtil.isNumericColumn(db, table_name, column);
      } catch (SQLException e) {
         if (Logger.isDebugEnabled(log)) {
            Logger.debug(log, "Unexpected exception while trying to quote column value", e);
         }
      }
      // On a numeric column "42" stays 42 while "4a" becomes the escaped '4a'; on a text column
      // even 42 becomes '42'.
      if (!numeric || (value != null && !value.matches("-?\\d+(\\.\\d+)?"))) {
         result = "'" + (value != null ? SqlUtil.escapeString(db, value) : value) + "'";
      }
      return result;
   }
}
