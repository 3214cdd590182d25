/*
 * Renders an HTML query page from a JSP page context, either one tabular view or a container page
 * whose parts are listed in the compositePages table. render calls initialize, which sets up the
 * database session, user, optional strict-security check, charset, query context, operation bar
 * and theme, then builds fragment builders in loadFragments and parses a ContainerTemplate. render
 * then writes the head and body; the body follows the template's @-delimited fragment references
 * when there is one, or renders the fragments in load order. The protected fields are filled by
 * initialize, so the write methods must only run after it. Any failure becomes an HTML error page.
 */
package com.solravio.query;

import com.solravio.core.BaseQueryView;
import com.solravio.core.DatabaseSession;
import com.solravio.core.QueryContext;
import com.solravio.core.QueryRecordAdapter;
import com.solravio.core.RedirectServlet;
import com.solravio.core.RequestParams;
import com.solravio.core.SqlUtil;
import com.solravio.core.UserContext;
import com.solravio.core.execution.ErrorHandler;
import com.solravio.core.execution.ExecutionEvents;
import com.solravio.core.jsp.ContextHelpServlet;
import com.solravio.core.jsp.PageCustomizer;
import com.solravio.operation.FormEmitter;
import com.solravio.logging.Logger;
import com.solravio.logging.LoggingHandle;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.PageContext;

public class QueryPageBase {
    /**
     * One logger for every instance; logInfo, logError and all fragment and lookup failures write
     * through it.
     */
    private static LoggingHandle logger = Logger.getHandle("com.solravio.enterprise.query.Container");

    /**
     * Carriage return plus line feed used between head and style lines; some markup is written
     * with a bare "\n" instead.
     */
    public static final String NEWLINE = "\r\n";

    /**
     * The constructor sets only pageContext and session; every other field stays null until
     * initialize assigns it.
     */
    protected PageContext pageContext;
    protected ServletContext servletContext;
    protected HttpServletRequest request;
    protected HttpServletResponse response;
    protected Writer out;

    protected DatabaseSession database;
    protected QueryContext queryContext;
    protected ErrorHandler errorHandler;

    protected BaseQueryView queryDefinition;
    protected RequestParams requestParams;

    /**
     * Localized texts looked up through SqlUtil.getMessage; set from the query context in
     * initialize, or loaded by writeError when an error comes first.
     */
    protected Map messages;
    protected QueryRecordAdapter theme;
    protected PageCustomizer operationBar;

    protected String charset;
    protected String baseUrl;

    private String pageTitle = null;

    /**
     * Read from the "_svar_" and "_svar_isGeneric_" parameters; passed to every tabular fragment
     * and written into the page's script variables.
     */
    protected String selectedVar;
    protected String selectedGeneric;

    protected UserContext user;

    /**
     * Parsed page template; its body, styles, links and scripts fields are each null-checked
     * before use.
     */
    protected ContainerTemplate pageBuilder;

    /**
     * The list keeps load order for rendering without a template; the map is keyed by FragmentKey
     * so template references can find a fragment. loadFragments and addDefaultFragment fill both.
     */
    private List fragmentList = new ArrayList();
    private Map fragmentMap = new HashMap();

    protected HttpSession session;

    /**
     * Subclasses construct the page from the JSP context; the session is taken here because
     * loadFragments stores an attribute in it.
     */
    protected QueryPageBase(PageContext context) {
        pageContext = context;
        session = context.getSession();
    }

    /**
     * May run before initialize has set anything, so it fetches the writer itself and loads
     * messages when none are present. Without a user, or when loading throws SQLException, an
     * empty map is used and the raw message text is shown.
     */
    private void writeError(String message, Throwable e) throws ServletException, IOException {
        if (out == null) {
            out = pageContext.getOut();
        }
        if (messages == null || messages.isEmpty()) {
            try {
                messages = user == null ? Collections.EMPTY_MAP : SqlUtil.loadMessages(database, user.getLanguage(),
                    "query.jsp", "page");
            } catch (SQLException e1) {
                messages = Collections.EMPTY_MAP;
            }
        }

        // A PageCustomizer is built only when the user is known, so page styles are written only
        // then.
        PageCustomizer pc = user == null ? null : new PageCustomizer(pageContext, database, user, messages, "_system_", "*", "/query");
        String localMessage = SqlUtil.getMessage(messages, message);
        // With an exception the title is its escaped message, otherwise the localized text; e.g. a
        // message "a<b" gives the title "a&lt;b" while the heading still shows the localized
        // message.
        String errorTitle = e == null ? localMessage : escapeAttribute(e.getMessage());
        out.write("<html>\n<head>\n<title>" + errorTitle + "</title>\n");
        if (pc != null) {
            pc.writeStyle(out);
        }
        out.write("</head>\n");
        out.write("<body>\n");
        out.write("<h3>" + localMessage + "</h3>");
        if (e != null) {
            out.write("<span class=\"errorDetail\">\n<pre>\n");
            out.write(escapeAttribute(stackTraceOf(e)));
            out.write("\n</pre></span>");
        }
        out.write("\n</body>\n</html>");
    }

    /**
     * Two separate guards: a failure in initialize writes the error page and stops, while a
     * failure during output writes the error page after whatever markup was already sent.
     */
    public void render() throws ServletException, IOException {
        try {
            initialize();
        } catch (Throwable ex) {
            writeError("Query cannot be initialized", ex);
            return;
        }
        if (queryContext == null) return; // refused: initialize wrote the error page

        try {
            // Takes the error handler of the first FragmentBuilderBase met while iterating the
            // HashMap, so with several fragments insertion order does not decide which one wins.
            for (Iterator it = getFragmentMap().entrySet().iterator(); it.hasNext();) {
                Map.Entry entry = (Map.Entry) it.next();
                FragmentBuilder fragBuilder = (FragmentBuilder) entry.getValue();
                if (fragBuilder instanceof FragmentBuilderBase) {
                    errorHandler = ((FragmentBuilderBase) fragBuilder).getErrorHandler();
                    break;
                }
            }

            // The events bracket page output only when a handler was found; if output throws,
            // afterExecution is not reached.
            if (errorHandler != null) {
                ExecutionEvents.beforeExecution(queryContext, errorHandler);
            }

            out.write("<html>\r\n");
            writeHead();
            writeBody();
            out.write("</html>");

            if (errorHandler != null) {
                ExecutionEvents.afterExecution(queryContext, errorHandler);
            }
        } catch (Throwable ex) {
            writeError("When generating query page", ex);
        }
    }

    public void logInfo(String message) {
        Logger.info(logger, message);
    }

    public void logError(String message, Throwable ex) {
        Logger.error(logger, message, ex);
    }

    /**
     * The steps depend on each other: the database is needed for the user, the user for the
     * security check and charset, and the content type must be set before anything is written.
     */
    protected void initialize() throws Exception {
        servletContext = pageContext.getServletContext();
        request = (HttpServletRequest) pageContext.getRequest();
        database = SqlUtil.getDatabase(servletContext, request);
        response = (HttpServletResponse) pageContext.getResponse();
        out = pageContext.getOut();

        requestParams = new RequestParams(request);

        user = SqlUtil.getUserContext(database, request);

        // Non-admins are checked only when the setting reads "true" in any case; Boolean.valueOf
        // gives false for null or any other text.
        if (!user.isAdmin() && Boolean.valueOf(SqlUtil.getSystemSetting(database, "STRICT_SECURITY"))) {
            String tableName = requestParams.getSetting("_t_");
            String queryName = requestParams.getSetting("_qn_");
            String queryID = requestParams.getSetting("_q_");

            // When neither query ID nor query name is given, look the query ID up
            // by the table name before checking the security on it.
            if (queryID == null && queryName == null) {
                try {
                    // The found ID is turned into text with string concatenation so it can be
                    // compared like a request parameter.
                    Object foundQueryId = RedirectServlet.findQueryId(database, user, tableName);
                    if (foundQueryId != null) {
                        queryID = foundQueryId + "";
                    }
                } catch (Exception exc) {
                    // lookup failure leaves queryID unset
                }
            }

            // Access is granted when findAccessibleQuery returns any non-null result.
            boolean hasPrivilege = SqlUtil.findAccessibleQuery(database, user, tableName, queryName, queryID) != null;
            if (!hasPrivilege && "*** Selection view ***".equals(queryName)) {
                // fall back to the "All records" view privilege
                hasPrivilege = SqlUtil.findAccessibleQuery(database, user, tableName,
                    "All records", null) != null;
            }
            if (!hasPrivilege) {
                // Returning here leaves queryContext null, which render checks to skip output.
                writeError("You don't have a permission to view this page", null);
                return;
            }
        }

        // A null charset means no content type is set here and no charset meta tag is written in
        // writeHead.
        charset = SqlUtil.getCharset(servletContext, request, database, user);
        setContentType();

        selectedVar = requestParams.getSetting("_svar_");
        selectedGeneric = requestParams.getSetting("_svar_isGeneric_");
        queryContext = new UrlMangler("q", session, SqlUtil.getContextPrefix(request), user,
            charset, requestParams, 
            database, requestParams.getPlatform(), null, null);
        // All view and table names used by the title, scripts, template and operation bar come
        // from this definition.
        queryDefinition = queryContext.getQueryDefinition();

        baseUrl = SqlUtil.getServerInfo(servletContext, database, request, user).getValue();
        if (!baseUrl.endsWith("/")) {
            baseUrl = baseUrl + "/";
        }

        messages = queryContext.getMessages();
        operationBar = new PageCustomizer(pageContext, database, user, messages,
            queryDefinition.getTableName(), queryDefinition.getViewName(), "/query");

        // The theme supplies the header link colour in writeStyles and the body background in
        // writeBody.
        theme = SqlUtil.loadTheme(request, database, user,
            queryDefinition.getColorSchemeId());
        // Fragments are loaded after operationBar, selectedVar and selectedGeneric are set,
        // because createFragment passes them on.
        loadFragments();

        pageBuilder = new ContainerTemplate().parseTemplate(pageContext, queryDefinition.getTableName(),
            queryDefinition.getViewName(), database);
    }

    protected void setContentType() throws SQLException {
        if (charset != null) {
            response.setContentType("text/html; charset=" + charset);
        }
    }

    /**
     * Writes meta tags, an optional refresh, help markup, the title, scripts and styles in a fixed
     * order, script blocks before style blocks.
     */
    protected void writeHead() throws IOException {
        out.write("<head>\r\n"
            + "<meta name=\"robots\" content=\"noindex,nofollow\">\r\n");

        if (charset != null) {
            out.write("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=" + charset + "\" />\n");
        }

        // Fragment titles are read as refresh seconds. While the running value is 0 any parsed
        // value replaces it; after that only a smaller positive value does. Titles "30", "10",
        // "abc" give 30, then 10, and "abc" throws NumberFormatException, which is logged and
        // skipped, leaving 10.
        int refreshRate = 0;
        for (Iterator it = getFragmentMap().entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            FragmentBuilder fragBuilder = (FragmentBuilder) entry.getValue();
            String title = fragBuilder.getTitle();
            try {
                if (title != null) {
                    int thisRate = Integer.parseInt(title);
                    if (refreshRate == 0) {
                        refreshRate = thisRate;
                    } else if (thisRate > 0 && thisRate < refreshRate) {
                        refreshRate = thisRate;
                    }
                }
            } catch (Exception ex) {
                Logger.error(logger, "", ex);
            }
        }

        if (refreshRate > 0) {
            // initialize always creates a UrlMangler, so the cast holds for it; no refresh tag is
            // written when it has no refresh URL.
            String qs = ((UrlMangler) queryContext).getRefreshUrl();
            if (qs != null) {
                out.write("<meta http-equiv=\"Refresh\" content=\"");
                out.write(String.valueOf(refreshRate));
                out.write(";url=" + qs);
                out.write("\" />");
            }
        }

        if (SqlUtil.isFeatureEnabled(database, "contextHelp")) {
            out.write(ContextHelpServlet.getHelpHeadHtml(database, user.getLocale()));
        }

        out.write("<title>" + getPageTitle() + "</title>" + NEWLINE);

        out.write("<!-- Roles: " + user.getRoles() + " -->" + NEWLINE);

        // The operation bar's script and style follow the page's own so they are written after the
        // page's blocks.
        writeScripts();
        operationBar.writeScript(out);
        writeStyles();
        operationBar.writeStyle(out);

        out.write("</head>\r\n");
    }

    /**
     * The escaped title is the entity name alone when it equals the view display name, e.g. entity
     * "Orders" with view "Open" gives "Orders: Open", with view "Orders" just "Orders".
     */
    protected String getPageTitle() {
        String viewName = queryDefinition.getViewDisplayName();

        String pTitle = queryDefinition.getEntityName().equals(viewName)
            ? queryDefinition.getEntityName()
            : queryDefinition.getEntityName() + ": " + queryDefinition.getViewDisplayName();

        return SqlUtil.escapeHtml(pTitle);
    }

    /**
     * Writes fixed rules with the theme's header link colour, then each fragment's CSS, then the
     * template's styles and links.
     */
    protected void writeStyles() throws IOException {
        out.write("<style>\r\n"
            + "    A { text-decoration: none; }\r\n"
            + "    A:hover { text-decoration: underline; color: blue; }\r\n"
            + "    A.catLink:visited { text-decoration: none; color: blue; }\r\n"
            + "    A.catLink:hover { text-decoration: underline; color: blue; }\r\n"
            + "    A.headerLink { text-decoration: none; color: " + theme.getString("headerLink") + "; }"
            + NEWLINE
            + "    A.headerLink:visited { text-decoration: none; color:"
            + theme.getString("headerLink") + "; }" + NEWLINE
            + "    A.headerLink:hover { text-decoration: underline; color:"
            + theme.getString("headerLink") + "; }" + NEWLINE
            + "    ."
            + "rowNumberCell" + " { vertical-align: middle; }" + NEWLINE
            + "    P, TD, .operationButton { font-family: Arial, Helvetica, sans-serif; font-size: 10pt }"
            + NEWLINE
            + "    H2 { font-family: Arial, Helvetica, sans-serif; font-size: 15pt }"
            + NEWLINE
            + "    #" + "slowNotice"
            + " { color: red; }" + NEWLINE
            + "    #" + "queryTitle"
            + " { float: left; }" + NEWLINE
        );

        Map fragmentMap = getFragmentMap();
        // A HashSet drops identical CSS text from several fragments, so each distinct block is
        // written once but in no fixed order; a fragment whose loadCss throws SQLException is
        // logged and left out.
        Set allStyles = new HashSet();
        for (Iterator it = fragmentMap.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            FragmentBuilder fragBuilder = (FragmentBuilder) entry.getValue();

            try {
                allStyles.add((fragBuilder.loadCss(database)));
            } catch (SQLException ex) {
                Logger.error(logger, "", ex);
            }
        }

        for (Iterator it = allStyles.iterator(); it.hasNext();) {
            String cssStyle = (String) it.next();
            out.write(cssStyle);
        }

        out.write("</style>\r\n");

        out.write("<link rel=\"stylesheet\" href=\"iefix.css\" type=\"text/css\" />\n");

        if (pageBuilder != null && pageBuilder.styles != null) {
            out.write(pageBuilder.styles);
        }

        if (pageBuilder != null && pageBuilder.links != null) {
            out.write(pageBuilder.links);
        }
    }

    /**
     * Declares global variables for the scripts loaded after them (query2.js, dynamic.js).
     * secureOperationURL is SqlUtil.toSecureUrl(baseUrl) followed by "no" for guests or "o"
     * otherwise. Double quotes in view and table names are escaped with a backslash, and the
     * selected variable goes through escapeJsString. columnSettings.js is added only for the table
     * named "columnSettings".
     */
    protected void writeScripts() throws IOException {
        out.write("<script language=\"Javascript1.1\">\r\n"
            + "<!--\r\n"
            + "var isHttpUnit = "
            + requestParams.isHttpUnit()
            + ";"
            + NEWLINE
            + "var contextPrefix = \""
            + baseUrl
            + "\";"
            + NEWLINE
            + "var secureOperationURL = \""
            + SqlUtil.toSecureUrl(baseUrl)
            + (user.isGuest() ? "n" : "")
            + "o\";"
            + NEWLINE
            + "var operationsNo = 0;"
            + NEWLINE
            + "var arrOperations = new Array();"
            + NEWLINE
            + "var mySelVar = \""
            + SqlUtil.escapeJsString(selectedVar)
            + "\";"
            + NEWLINE
            + "var mySelVarGeneric = "
            + ("true".equals(selectedGeneric) ? "true" : "false")
            + ";"
            + NEWLINE
            + "var queryName = \""
            + SqlUtil.replace(queryDefinition.getViewName(), "\"", "\\\"")
            + "\";"
            + NEWLINE
            + "var tableName = \""
            + SqlUtil.replace(queryDefinition.getTableName(), "\"", "\\\"")
            + "\";"
            + NEWLINE
            + "var M_THIS_OPERATION = \""
            + SqlUtil.getMessage(messages, "this operation")
            + "\";"
            + NEWLINE
            + "var M_AT_LEAST_ONE_RECORD = \""
            + SqlUtil.getMessage(messages, "Please select at least one record for")
            + "\";"
            + NEWLINE
            + "var M_EXACTLY_ONE_RECORD = \""
            + SqlUtil.getMessage(messages, "Please select exactly one record for")
            + "\";"
            + NEWLINE
            + "var M_ARE_YOU_SURE_EXECUTE = \""
            + SqlUtil.getMessage(messages, "Are you sure you want to execute")
            + "\";"
            + NEWLINE
            + "var M_CLEAR_SELECTION_MESSAGE = \"" 
            + SqlUtil.getMessage(messages, "None") 
            + "\";"
            + NEWLINE
            + "var M_PROCESSING_MESSAGE = \"" 
            + SqlUtil.getMessage(messages, "Processing") 
            + "\";"
            + NEWLINE
            + "//-->"
            + NEWLINE
            + "</script>"
            + NEWLINE
            + "<script type=\"text/javascript\" src=\"query2.js\"></script>"
            + NEWLINE
            + "<script type=\"text/javascript\" src=\"dynamic.js\"></script>"
            + NEWLINE
            + ("columnSettings".equals(queryDefinition.getTableName())
                ? "<script type=\"text/javascript\" src=\"columnSettings.js\"></script>\r\n" : ""));

        // Template scripts come after the built-in scripts and before any calendar scripts.
        if (pageBuilder != null && pageBuilder.scripts != null) {
            out.write(pageBuilder.scripts);
        }

        // Calendar scripts are written only when the query context is a UrlMangler that reports it
        // uses a calendar.
        if (queryContext instanceof UrlMangler
            && ((UrlMangler) queryContext).usesCalendar()) {
            FormEmitter.writeCalendarScripts(out, user,
                charset);
        }
    }

    /**
     * Writes the body with the theme background, then fragments either through the template or in
     * list order.
     */
    protected void writeBody() throws IOException, Exception {
        out.write("<body bgcolor=\"#"
            + theme.getString("queryBackground")
            + "\">"
            + NEWLINE
        );

        String body = null;
        if (pageBuilder != null) {
            body = pageBuilder.body;
        }

        Map fragmentMap = getFragmentMap();
        List fragmentList = getFragmentList();

        if (body != null) {
            // The template body alternates literal text and "table:name" references split on "@".
            // For "A@orders:Open@B" it writes "A", renders the fragment keyed (orders, Open), then
            // writes "B". StringTokenizer drops empty tokens, so "@@" does not give an empty
            // reference and text and references must alternate.
            StringTokenizer st = new StringTokenizer(body, "@");
            while (st.hasMoreTokens()) {
                String bodyString = st.nextToken();
                out.write(bodyString);

                if (st.hasMoreTokens()) {
                    String fragmentName = st.nextToken();
                    if (fragmentName != null) {
                        fragmentName = fragmentName.trim();
                    }
                    // A reference without a colon produces an inline error and is skipped; the
                    // next token is then treated as text.
                    int colonIndex = fragmentName.indexOf(":");
                    if (colonIndex < 0) {
                        writeErrorMessage("Template parse error: "
                            + queryDefinition.getTableName() + ", "
                            + queryDefinition.getViewName());
                        continue;
                    }

                    // Built with the two-argument constructor, so index is null; this still
                    // matches the keys from loadFragments because FragmentKey compares only table
                    // and fragment name.
                    FragmentKey fragmentKey = new FragmentKey(fragmentName.substring(0, colonIndex),
                        fragmentName.substring(colonIndex + 1, fragmentName.length()));

                    FragmentBuilder fragmentBuilder = (FragmentBuilder) fragmentMap.get(fragmentKey);
                    // A missing fragment gives an inline error in place of it and rendering goes
                    // on with the remaining template.
                    if (fragmentBuilder == null) {
                        writeErrorMessage("Cannot find fragment builder: "
                            + fragmentKey.tableName + ", "
                            + fragmentKey.fragmentName);
                        continue;
                    }
                    writeFragment(fragmentBuilder);
                } else {
                    break;
                }
            }
        } else {
            // Without a template each fragment is rendered in the order it was loaded.
            for (Iterator it = fragmentList.iterator(); it.hasNext();) {
                FragmentBuilder fragmentBuilder = (FragmentBuilder) it.next();
                writeFragment(fragmentBuilder);
            }
        }

        out.write("</body>");
    }

    /**
     * Keeps a failure inside one fragment: the error handler is notified, an inline block with the
     * escaped stack trace and a Back link is written, and the other fragments still render.
     */
    protected void writeFragment(FragmentBuilder fragmentBuilder)
        throws IOException {
        try {
            fragmentBuilder.render(servletContext, request, response, session, out);
        } catch (Exception ex) {

            if (errorHandler != null) {
                errorHandler.handle(ex);
            }
            out.write("<br>\n");
            out.write("<h3>" + SqlUtil.getMessage(messages, "Page caused an exception") + ":</h3>\n");
            out.write("<span class=\"errorDetail\">");
            out.write("<pre>\n");
            out.write(escapeAttribute(stackTraceOf(ex)));
            out.write("</pre></span>\n");
            // The Referer header is escaped; a missing header becomes the text "null" through
            // escapeAttribute.
            out.write("<br><a href=\"" + escapeAttribute(request.getHeader("Referer"))
                + "\">" + SqlUtil.getMessage(messages, "Back") + "</a>\n");
            Logger.error(logger, "", ex);
        }
    }

    /**
     * Same inline layout as a failed fragment, but the message is written as given and logged
     * without a stack trace.
     */
    protected void writeErrorMessage(String message) throws IOException {
        out.write("<br>\n");
        out.write("<h3>" + SqlUtil.getMessage(messages, "Page caused an exception") + ":</h3>\n");
        out.write("<span class=\"errorDetail\">");
        out.write("<pre>\n");
        out.write(message);
        out.write("</pre></span>\n");
        out.write("<br><a href=\"" + escapeAttribute(request.getHeader("Referer"))
            + "\">" + SqlUtil.getMessage(messages, "Back") + "</a>\n");
        Logger.error(logger, message);
    }

    /**
     * Prints the full stack trace into a string so it can be escaped and placed in the page.
     */
    protected static String stackTraceOf(Throwable th) {
        StringWriter sw = new StringWriter();
        th.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    // Escapes a value for use inside a double-quoted HTML attribute.
    private static String escapeAttribute(String value) {
        // String.valueOf turns null into "null"; "&" is replaced first so the entities added
        // afterwards are not escaped again, e.g. a"<b becomes a&quot;&lt;b.
        return String.valueOf(value).replace("&", "&amp;").replace("\"", "&quot;")
            .replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * render, writeHead, writeStyles and writeBody reach the fragments only through these getters,
     * so subclasses can supply their own collections.
     */
    protected Map getFragmentMap() {
        return fragmentMap;
    }

    protected List getFragmentList() {
        return fragmentList;
    }

    /**
     * Hook called with the compositePages rows of each container before fragments are built from
     * them; it does nothing here, and subclasses can change the array in place.
     */
    protected void prepareRows(Object[] resultArray) {
    }

    /**
     * Chooses query IDs from "_oq_" when it has values, else "_q_", else a lookup by "_t_" and
     * "_qn_". Control parameters are removed from the shared parameters before fragments are
     * built, so clones do not carry them. With no IDs a single default fragment is added.
     */
    private void loadFragments() throws SQLException {
        String[] skipParameters = requestParams.getValues("_sp_");
        requestParams.removeParameter("_sp_");

        // Insert parameter dispatcher
        RequestValueStore paramDispatcher = new RequestValueStore(request);
        // The dispatcher is stored in the session under "paramDispatcher" each time a page loads,
        // replacing any earlier one.
        session.setAttribute("paramDispatcher", paramDispatcher);

        // Selected query, try open queries first
        String[] openQuery = requestParams.getValues("_oq_");
        String[] queryIDs;
        if (openQuery != null && openQuery.length > 0) {
            queryIDs = openQuery;
        } else {
            queryIDs = requestParams.getValues("_q_");
            if (queryIDs == null) {
                queryIDs = findQueryIds(requestParams.getValues("_t_"), requestParams.getValues("_qn_"));
            }
        }
        requestParams.removeParameter("_oq_");

        // Parameters for fragments
        String[] hideFragments = requestParams.getValues("_fehide_");
        String[] hideQueries = requestParams.getValues("_fqhide_");
        String[] hideItems = requestParams.getValues("_fihide_");

        requestParams.removeParameter("_fehide_");
        requestParams.removeParameter("_fqhide_");
        requestParams.removeParameter("_fihide_");

        if (queryIDs == null || queryIDs.length == 0) {
            addDefaultFragment();
            return;
        }

        // Decides whether the IN list is written as numbers or quoted text.
        boolean numericId = SqlUtil.isNumericColumn(database, "queries", "ID");

        Map queriesMap = SqlUtil.selectMap(database,
            "SELECT ID, type FROM queries WHERE ID IN "
            + SqlUtil.toInList(queryIDs, numericId),
            null);

        for (Iterator it = queriesMap.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            Object currentQueryID = entry.getKey();

            String currentType = (String) entry.getValue();

            // Any chosen query that is not a container adds the default fragment and stops;
            // fragments already added for earlier container entries stay.
            if (!"container".equalsIgnoreCase(currentType)) {
                addDefaultFragment();
                return;
            }

            // Each row is a part of the container, in c.ID order; the LEFT JOIN keeps rows whose
            // query is missing, and their columns then become the text "null".
            String query = "SELECT c.queryID, q.table_name, q.name, q.type "
                + "FROM "
                + "compositePages c "
                + "LEFT JOIN queries q ON q.ID=c.queryID "
                + "WHERE c.ownerID=" + currentQueryID
                + " ORDER BY c.ID";

            Object[] fragmentsSet = SqlUtil.selectRows(database, query, null);
            prepareRows(fragmentsSet);

            for (int i = 0; i < fragmentsSet.length; i++) {
                Object[] row = (Object[]) fragmentsSet[i];

                // Concatenation with "" turns each column, null included, into text so it can be
                // compared with the hide lists.
                String qID = row[0] + "";
                String fTableName = row[1] + "";
                String fQueryName = row[2] + "";
                String type = row[3] + "";

                // The row's position within this container, stored in the key.
                long counter = i;

                // Rows are skipped when their table name is in "_fehide_", their query name in
                // "_fqhide_" or their ID in "_fihide_".
                if (hideFragments != null && Arrays.asList(hideFragments).contains(fTableName)) {
                    continue;
                }

                if (hideQueries != null && Arrays.asList(hideQueries).contains(fQueryName)) {
                    continue;
                }

                if (hideItems != null && Arrays.asList(hideItems).contains(qID)) {
                    continue;
                }

                RequestParams currParams = null;

                try {
                    String rootQueryId = requestParams.get("_q_");

                    // The root query's own fragment shares requestParams; every other fragment
                    // gets a clone with all parameters removed except those named in "_sp_". With
                    // a=1, b=2 and _sp_=a the clone keeps only a.
                    if (qID.equalsIgnoreCase(rootQueryId)) {
                        currParams = requestParams;
                    } else {
                        currParams = (RequestParams) requestParams.clone();

                        for (Iterator it2 = currParams.getAll().keySet().iterator(); it2.hasNext();) {
                            String key = (String) it2.next();
                            if (skipParameters != null
                                && Arrays.asList(skipParameters).contains(key)) {
                                continue;
                            }

                            currParams.removeParameter(key);
                        }
                    }

                    FragmentBuilderBase fragment = null;

                    // A "static" row gets a JSP include with its parameters unchanged; others get
                    // "_t_" and "_q_" set to the row's table and ID, which for the root query
                    // writes into the shared requestParams itself.
                    if ("static".equals(type)) {
                        fragment
                            = new JspIncludeFragmentBuilder(request,
                                response, session, pageContext, servletContext, "q",
                                SqlUtil.getContextPrefix(request),
                                requestParams.getPlatform(),
                                currParams,
                                qID, queryIDs[0]
                            );
                    } else {
                        currParams.putParameterValues("_t_", new String[]{fTableName});
                        currParams.putParameterValues("_q_", new String[]{qID});

                        fragment
                            = createFragment(request,
                                response, session, pageContext, servletContext, operationBar,
                                "q", SqlUtil.getContextPrefix(request),
                                requestParams.getPlatform(),
                                currParams, selectedVar,
                                selectedGeneric, qID, queryIDs[0]
                            );
                    }

                    // The map ignores the index when comparing keys, so a later row with the same
                    // table and query name replaces the earlier map entry while the list keeps
                    // both.
                    fragmentMap.put(new FragmentKey(fTableName,
                        fQueryName, counter), fragment);
                    fragmentList.add(fragment);
                } catch (Exception ex) {
                    Logger.error(logger, "", ex);
                }
            }
        }
    }

    /**
     * Returns a tabular fragment whose createDelegate reuses this page's query context when it has
     * neither styleQueryId nor fragmentKey, instead of building a new one.
     */
    protected TabularFragmentBuilder createFragment(HttpServletRequest request,
        HttpServletResponse response, HttpSession session, PageContext pageContext,
        ServletContext servletContext, PageCustomizer operationBar,
        String pageName, String contextPrefix,
        String platform, 
        RequestParams requestParams, String selectedVar,
        String selectedGeneric, String queryID, String parentQueryID) throws Exception {
        return new TabularFragmentBuilder(request,
            response, session, pageContext, servletContext, operationBar,
            "q", SqlUtil.getContextPrefix(request),
            requestParams.getPlatform(),
            requestParams, selectedVar, selectedGeneric,
            queryID, parentQueryID) {

            protected QueryContext createDelegate() throws Exception {
                if (styleQueryId == null && fragmentKey == null) {
                    return QueryPageBase.this.queryContext;
                }
                return super.createDelegate();
            }
        };
    }

    /**
     * Adds one tabular fragment over the full request parameters with no query IDs, under the key
     * ("", ""); if creation throws, it is logged and no fragment is added.
     */
    private void addDefaultFragment() {
        try {
            TabularFragmentBuilder fragment = createFragment(request,
                response, session, pageContext, servletContext, operationBar,
                "q", SqlUtil.getContextPrefix(request), requestParams.getPlatform(),
                requestParams, selectedVar,
                selectedGeneric, null, null);

            fragmentMap.put(new FragmentKey("", ""), fragment);
            fragmentList.add(fragment);
        } catch (Exception ex) {
            Logger.error(logger, "", ex);
        }
    }

    /**
     * Looks a query up by name with LIKE after escaping it through SqlUtil.escapeSql, returning
     * the ID as text; when no record is found it throws an Exception whose message holds the SQL.
     */
    public static String findQueryId(String queryName, DatabaseSession database) throws Exception {
        String sql = "SELECT ID AS \"ID\" FROM queries "
            + "WHERE name LIKE '" + SqlUtil.escapeSql(database, queryName) + "'";
        try {
            QueryRecordAdapter rec = new QueryRecordAdapter(database, sql);
            return rec.getValue("ID") + "";
        } catch (QueryRecordAdapter.NoRecordException ex) {
            throw new Exception("No query found: " + sql);
        }
    }

    /**
     * Returns null when either array is null or empty. Otherwise both IN lists apply together, so
     * tables [a, b] with names [x, y] match any of the four pairs. An SQLException is logged and
     * the IDs read so far are returned, empty if none.
     */
    protected String[] findQueryIds(String[] tableName, String[] queryNames) {
        if (tableName == null || queryNames == null
            || tableName.length < 1 || queryNames.length < 1) {
            return null;
        }

        String sqlQuery = "SELECT ID FROM queries WHERE table_name IN "
            + SqlUtil.toSqlList(tableName) + " AND name IN "
            + SqlUtil.toSqlList(queryNames);

        ResultSet rsQueryIds = null;
        ArrayList queryIDs = new ArrayList();
        try {
            rsQueryIds = database.executeQuery(sqlQuery);
            while (rsQueryIds.next()) {
                String qID = rsQueryIds.getString(1);
                queryIDs.add(qID);
            }
        } catch (SQLException ex) {
            Logger.error(logger, sqlQuery, ex);
        } finally {
            // The result set is closed in every case; closeResultSet receives null when
            // executeQuery threw.
            database.closeResultSet(rsQueryIds);
        }

        return (String[]) queryIDs.toArray(new String[0]);
    }

    /**
     * Key for fragments: equals and hashCode use only tableName and fragmentName, null-safely, and
     * ignore index, so template lookups built without an index find entries stored with one.
     */
    protected static class FragmentKey {

        public String tableName;
        public String fragmentName;
        public Long index;

        public FragmentKey(String tableName, String fragmentName) {
            this.tableName = tableName;
            this.fragmentName = fragmentName;
        }

        public FragmentKey(String tableName, String fragmentName, long index) {
            this.tableName = tableName;
            this.fragmentName = fragmentName;
            // The index is kept boxed so the two-argument constructor can leave it null.
            this.index = new Long(index);
        }

        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (other == null || getClass() != other.getClass()) {
                return false;
            }

            FragmentKey fragmentKey = (FragmentKey) other;

            if (tableName != null
                ? !tableName.equals(fragmentKey.tableName)
                : fragmentKey.tableName != null) {
                return false;
            }

            if (fragmentName != null
                ? !fragmentName.equals(fragmentKey.fragmentName)
                : fragmentKey.fragmentName != null) {
                return false;
            }

            return true;
        }

        public int hashCode() {
            int result;
            result = (tableName != null ? tableName.hashCode() : 0);
            result = 31 * result + (fragmentName != null
                ? fragmentName.hashCode() : 0);
            return result;
        }
    }
}
