/*
 * Built once per request. The constructor resolves the view, loads the page's labels, prepares a
 * LinkProcessor for the view's table and reads the paging offset. createRoot then builds the SQL,
 * runs it and keeps the row iterator in rows. writeFooterLinks and formatTotal read rows, so they
 * give nothing until createRoot has run. columnDescriptors and the row limit feed createRoot, so
 * they need setting before it. The many getters that return view or labels share those same
 * objects.
 */
package com.solravio.query;

import com.solravio.beans.DynamicProperty;
import com.solravio.beans.DynamicPropertySet;
import com.solravio.core.BaseQueryView;
import com.solravio.core.DatabaseSession;
import com.solravio.core.LinkProcessor;
import com.solravio.core.OperationRecordReader;
import com.solravio.core.QueryContext;
import com.solravio.core.QueryRecordAdapter;
import com.solravio.core.RequestParams;
import com.solravio.core.SqlUtil;
import com.solravio.core.UserContext;
import com.solravio.core.execution.ErrorHandler;
import com.solravio.web.html.TableRenderer;

import java.beans.FeatureDescriptor;
import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.io.Writer;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpSession;

/**
 * The QueryContext of a query page or fragment: resolves the view from _q_ (or _t_ and _qn_),
 * runs its SQL with the request's parameters (filling its placeholders, else narrowing it by
 * the columns of its table they name), category (_cat_), sorting (_asc_/_desc_ column
 * number), paging (_off_) and query-result cache (_cache_), and formats and links its rows.
 */
public class UrlMangler implements QueryContext {
    protected String pageName;
    protected HttpSession session;
    protected String contextKey;
    protected UserContext user;
    protected String charset;
    protected RequestParams params;
    protected DatabaseSession connection;
    protected String platform;
    protected String styleQueryId;
    protected String fragmentKey;

    protected BaseQueryView view;
    protected Map labels;
    /**
     * Receives the errors that formatCell and writeHeader catch, so one failing cell query or
     * navigator does not end the page.
     */
    protected ErrorHandler errorHandler = new ErrorHandler();
    protected PropertyDescriptor[] columnDescriptors;
    protected TableRenderer renderer;
    protected ResultSet resultSet;
    /**
     * Null until createRoot runs.
     */
    protected RowIterator rows;
    protected long offset;
    protected long rowLimit = 20;
    protected LinkProcessor links;

    public UrlMangler(String pageName, HttpSession session, String contextKey, UserContext user, String charset,
            RequestParams params, DatabaseSession connection, String platform, String styleQueryId,
            String fragmentKey) throws SQLException {
        this.pageName = pageName;
        this.session = session;
        this.contextKey = contextKey;
        this.user = user;
        this.charset = charset;
        this.params = params;
        this.connection = connection;
        this.platform = platform;
        this.styleQueryId = styleQueryId;
        this.fragmentKey = fragmentKey;
        // The dialect gets the raw _q_, _t_ and _qn_ settings together with all request values and
        // picks the view from them.
        view = connection.getDialect().createQueryView(user, contextKey, platform, params.getSetting("_q_"),
                params.getSetting("_t_"), params.getSetting("_qn_"), params.getAll());
        labels = SqlUtil.loadMessages(connection, user.getLanguage(), "query.jsp", "page");
        // Every link the processor builds for this view's table goes through SqlUtil.encodeUrl
        // with this request's user.
        links = new LinkProcessor(connection, view.getTableName(), "q", "HTML") {
            public String resolveUrl(String s) {
                return SqlUtil.encodeUrl(s, UrlMangler.this.user);
            }
        };
        try {
            // Long.parseLong also throws NumberFormatException for a null, so a missing or
            // non-numeric _off_ starts at row 0.
            offset = Long.parseLong(params.getSetting("_off_"));
        } catch (NumberFormatException e) {
            offset = 0;
        }
    }

    /**
     * url with the session id as its ;jsessionid path parameter, for clients without cookies.
     */
    public static String mangle(String sessionId, String url, boolean rewrite) {
        // The URL is returned unchanged when rewriting is off, there is no session id, or it
        // already carries one.
        if (!rewrite || SqlUtil.isEmpty(sessionId) || url.indexOf(";jsessionid=") >= 0) {
            return url;
        }
        // The parameter goes before the query string: session "ABC" and "query.jsp?_q_=5" give
        // "query.jsp;jsessionid=ABC?_q_=5", and without a '?' it is appended at the end.
        int q = url.indexOf('?');
        return q < 0 ? url + ";jsessionid=" + sessionId
                : url.substring(0, q) + ";jsessionid=" + sessionId + url.substring(q);
    }

    /**
     * The display text of a cell value: "" for null, dates in the locale's form, HTML-escaped
     * when escape is set.
     */
    public static Object formatValue(Object value, FeatureDescriptor descriptor, Locale locale, boolean escape) {
        if (value == null) {
            return "";
        }
        if (value instanceof java.util.Date) {
            // java.sql.Date values show only the date, and every other Date, a Timestamp included,
            // shows date and time, both in MEDIUM style.
            value = (value instanceof java.sql.Date ? DateFormat.getDateInstance(DateFormat.MEDIUM, locale)
                    : DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, locale)).format(value);
        }
        // Values other than dates keep their own type unless escape is set, which turns them into
        // escaped strings.
        return escape ? SqlUtil.escapeHtml(value.toString()) : value;
    }

    public Object formatValue(Object value, FeatureDescriptor descriptor, DynamicPropertySet row) {
        // Cells are formatted in the user's locale and never escaped here.
        return formatValue(value, descriptor, user.getLocale(), false);
    }

    public String formatText(String text, FeatureDescriptor descriptor) {
        return text;
    }

    /**
     * A cell whose property-info-list holds sql shows the first row of that query, its
     * &lt;var:name /&gt; filled from the row, without the hidden ___ columns (blank when it gives no
     * row); a cell with link attributes becomes a link (LinkProcessor).
     */
    public Object formatCell(DynamicPropertySet row, Object value, FeatureDescriptor descriptor) {
        Map info = descriptor == null ? null : (Map) descriptor.getValue("property-info-list");
        if (row != null && info != null && info.get("sql") != null) {
            value = "";
            try {
                // The cell's own value is the SQL text, and its placeholders are filled from the
                // row's values.
                String sql = SqlUtil.prepareQuery(connection, String.valueOf(row.getValue(descriptor.getName())), row.asMap(), null);
                // Visible columns are joined by single spaces: a=1, ___id=7, b=x gives "1 x".
                for (Iterator i = new QueryRecordAdapter(connection, sql).propertyIterator(); i.hasNext();) {
                    DynamicProperty column = (DynamicProperty) i.next();
                    if (!column.getName().startsWith("___")) {
                        value = value + ("".equals(value) ? "" : " ") + formatValue(column.getValue(), descriptor, row);
                    }
                }
            } catch (QueryRecordAdapter.NoRecordException e) {
                // no row: the cell stays blank
            } catch (SQLException e) {
                // The SQL error goes to the handler and the cell stays blank.
                errorHandler.handle(e);
            }
        }
        // Every cell, computed or not, passes through the LinkProcessor.
        return links.formatProperty(row, value, descriptor, null);
    }

    public String wrapText(String text) {
        return text;
    }

    // ---- the view and its settings

    public BaseQueryView getQueryView() {
        // getQueryView, getQueryDefinition, getQuerySettings and getViewSettings all return this
        // one object, so createRoot's setQuerySql shows through each of them.
        return view;
    }

    public BaseQueryView getQueryDefinition() {
        return view;
    }

    public BaseQueryView getQuerySettings() {
        return view;
    }

    public BaseQueryView getViewSettings() {
        return view;
    }

    public Map getLabels() {
        return labels;
    }

    public Map getMessages() {
        // getLabels, getMessages and getResultParams share the one map loaded in the constructor.
        return labels;
    }

    public Map getResultParams() {
        return labels;
    }

    public ErrorHandler getErrorHandler() {
        return errorHandler;
    }

    public UserContext getUserContext() {
        return user;
    }

    public String getPageName() {
        return pageName;
    }

    public String getBaseUrl() {
        return pageName;
    }

    public RequestParams getRequestParams() {
        return params;
    }

    public Map getQueryParams() {
        // Unlike getSetting, which the other accessors use, these are the raw request values.
        return params.getAllRaw();
    }

    public boolean usesCalendar() {
        return false;
    }

    public boolean isSearchable() {
        // Search needs a primary key column on the view.
        return view.getPrimaryKeyColumn() != null;
    }

    public boolean isFiltered() {
        // Only the exact value "true" counts.
        return "true".equals(params.getSetting("_search_"));
    }

    public String getCurrentCategory() {
        return params.getSetting("_cat_");
    }

    public CategorySelector getCategorySelector() {
        return new CategorySelector() {
            public boolean isEnabled() {
                // Enabled when the view has a non-empty root category id.
                return !SqlUtil.isEmpty(view.getRootCategoryId());
            }
        };
    }

    /**
     * The filter of a searched view as "name=value, ...", or null.
     */
    public String describeAccess(boolean full) {
        // Null unless full is asked, the view is filtered and at least one of its parameters is
        // present.
        if (!full || !isFiltered() || !hasOperationParams()) {
            return null;
        }
        String text = getOperationParams().toString();
        // Strips the map's braces: {a=1, b=2} gives "a=1, b=2".
        return text.substring(1, text.length() - 1);
    }

    // ---- URLs

    public String makeUrl(String url) {
        return rewriteUrl(url);
    }

    /**
     * Links keep their form: the container's session cookie carries the session.
     */
    public String rewriteUrl(String url) {
        return url;
    }

    public String getRefreshUrl() {
        // Repeats the whole request, so the page reloads with the same view, offset and sorting.
        return pageName + "?" + params.toQueryString();
    }

    /**
     * The view's parameters given in the request as "name=value&...".
     */
    public String getSessionParams() {
        StringBuffer sb = new StringBuffer();
        // Pairs come in the order of getOperationParams and are joined by "&", e.g. "a=1&b=2".
        for (Iterator i = getOperationParams().entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            sb.append(sb.length() == 0 ? "" : "&").append(e.getKey()).append('=')
                    .append(RequestParams.urlEncodeQuietly((String) e.getValue()));
        }
        return sb.toString();
    }

    /**
     * The request's values of the parameters (&lt;var:name /&gt;) of the view's SQL; operations
     * of the view receive them.
     */
    public Map getOperationParams() {
        Map result = new LinkedHashMap();
        // A custom view's query runs as it is (see createRoot), so it has no parameters to pass
        // on.
        if (view.isCustom()) {
            return result;
        }
        // The LinkedHashMap keeps the order in which the query names its parameters. Absent ones
        // are left out, but an empty value is kept.
        for (Iterator i = SqlUtil.getQueryParameters(view.getQuery()).nameIterator(); i.hasNext();) {
            String name = (String) i.next();
            if (params.getSetting(name) != null) {
                result.put(name, params.getSetting(name));
            }
        }
        return result;
    }

    public boolean hasOperationParams() {
        return !getOperationParams().isEmpty();
    }

    // ---- header, filters, footer

    /**
     * The category navigator of a categorized view.
     */
    public void writeHeader(Writer out) throws IOException {
        if (!getCategorySelector().isEnabled()) {
            return;
        }
        try {
            // Without _cat_ the navigator starts at the view's root category.
            String category = SqlUtil.isEmpty(getCurrentCategory()) ? view.getRootCategoryId() : getCurrentCategory();
            CategoryNavigator navigator = CategoryNavigatorFactory.createNavigator(connection, category, view, user);
            // The navigator's links keep the request's other parameters but drop the old category
            // and offset, so a new category opens at offset 0.
            navigator.setCategoryPrefix(pageName + "?" + params.buildQueryExcluding(new String[] {"_cat_", "_off_"}));
            navigator.writeNavigation(connection, out, user, false);
        } catch (IOException e) {
            // Writer failures pass through, and all other errors go to the handler.
            throw e;
        } catch (Exception e) {
            errorHandler.handle(e);
        }
    }

    /**
     * One quick filter per quickFilterOptions row of the view: the values of view view_name of
     * table table_name, set as parameter filterParam.
     */
    public void writeFilters(RequestParams requestParams, Writer out, String queryId) throws Exception {
        // One filter per row, in ID order; the query id is bound as a parameter, not pasted into
        // the SQL.
        Object[] rows = SqlUtil.selectRows(connection,
                "SELECT label, table_name, view_name, filterParam FROM quickFilterOptions WHERE queryID = ? ORDER BY ID",
                new Object[] {queryId});
        for (int i = 0; i < rows.length; i++) {
            Object[] row = (Object[]) rows[i];
            // The row's columns are passed by position in the SELECT's order.
            new QuickFilter(connection, requestParams, (String) row[0], (String) row[1], null, (String) row[2],
                    (String) row[3], this, labels, out).render();
        }
    }

    /**
     * The page navigator, when the rows do not fit one page; the total beyond ten pages is
     * counted later through AjaxDivServlet.
     */
    public boolean writeFooterLinks(Writer out) throws IOException {
        // Before createRoot there is nothing to page.
        if (rows == null) {
            return false;
        }
        long total = rows.getCount();
        // With offset 0, limit 20 and 15 rows there is no navigator, while any offset above 0
        // always shows one.
        if (offset == 0 && total <= rowLimit) {
            return false;
        }
        // The shown range ends at the smaller of a full page and the total: offset 40, limit 20
        // and total 50 give rows 40 to 50. The last argument is true once total reaches
        // countLimit.
        PageNavigator navigator = new PageNavigator(offset, Math.min(offset + rowLimit, total), rowLimit, total, this,
                connection, platform, total >= countLimit());
        navigator.setBaseUrl(pageName + "?" + params.buildQueryExcluding(new String[] {"_off_"}));
        // Captions are translated through the page's labels.
        navigator.setLabels(SqlUtil.translate(labels, "Result Pages"), SqlUtil.translate(labels, "First"),
                SqlUtil.translate(labels, "Prev"), SqlUtil.translate(labels, "Next"), SqlUtil.translate(labels, "Last"),
                SqlUtil.translate(labels, "Total records"));
        navigator.writeNavigation(out);
        return true;
    }

    // ---- operations

    public OperationRecordReader readOperations(String[] types) throws SQLException {
        OperationRecordReader reader = connection.getDialect().createOperationsList(user, contextKey, platform,
                view.getTableName(), view.getFetchedQueryId());
        reader.setAllowedTypes(types);
        // The list here is tried against the current category, while readMultiOperations resets it
        // for the view's table.
        reader.tryOperation(getCurrentCategory());
        return reader;
    }

    public OperationRecordReader readMultiOperations(String[] types) throws SQLException {
        OperationRecordReader reader = connection.getDialect().createOperationsList(user, contextKey, platform,
                view.getTableName(), view.getFetchedQueryId());
        reader.setAllowedTypes(types);
        reader.reset(view.getTableName());
        return reader;
    }

    // ---- execution

    public void setColumnDescriptors(PropertyDescriptor[] descriptors) {
        columnDescriptors = descriptors;
    }

    /**
     * Both setters write rowLimit, so the one called last wins.
     */
    public void setRowLimit(int limit) {
        rowLimit = limit;
    }

    public void setPageSize(long size) {
        rowLimit = size;
    }

    public void setRenderer(TableRenderer renderer) {
        this.renderer = renderer;
    }

    public long getRowOffset() {
        return offset;
    }

    public void registerResultSet(ResultSet rs) {
        resultSet = rs;
    }

    public ResultSet getResultSet() {
        return resultSet;
    }

    /**
     * The number of rows counted while paging: ten pages beyond the offset.
     */
    private long countLimit() {
        // Offset 40 with limit 20 gives 241.
        return 1 + offset + 10 * rowLimit;
    }

    public RowIterator execute(DatabaseSession session) throws Exception {
        return createRoot(session);
    }

    public RowIterator createRoot(DatabaseSession session) throws Exception {
        // The cache is given rows offset to offset + rowLimit as the page to keep.
        QueryCache cache = new QueryCache(user, params, session, offset, offset + rowLimit, rowLimit, 0, view, this);
        if (view.isCustom()) {
            // Custom views skip request parameters, column filters, category and sorting.
            rows = cache.createQueryIterator(view.getQuery().trim());
        } else {
            // Text references are resolved first, and then the SQL's placeholders are filled from
            // the raw request values.
            String sql = SqlUtil.prepareQuery(session, SqlUtil.resolveText(session, view.getQuery(), user), params.getAllRaw(), null);
            // Parameters that name a column of the view's table (record links, quick filters, .redir) narrow it.
            Map filter = SqlUtil.columnValues(session, view.getTableName(), params.getAllRaw(), null);
            // Parameters the query already uses as placeholders are dropped, so they do not narrow
            // the result a second time as column filters.
            for (Iterator i = SqlUtil.getQueryParameters(view.getQuery()).propertyIterator(); i.hasNext();) {
                filter.remove(((DynamicProperty) i.next()).getName());
            }
            sql = SqlUtil.substituteParams(session, sql, view.getTableName(), null, filter, false, user);
            if (!SqlUtil.isEmpty(getCurrentCategory())) {
                CategoryNavigator navigator = CategoryNavigatorFactory.createNavigator(session, getCurrentCategory(), view, user);
                // The category narrows the result through the view's primary key column.
                sql = navigator.linkFor(session, sql, view.getPrimaryKeyColumn(), getCurrentCategory());
            }
            // _asc_ takes precedence when both are given.
            String sort = params.getSetting("_asc_") != null ? params.getSetting("_asc_") : params.getSetting("_desc_");
            if (sort != null) {
                // The setting is a column position: _desc_=3 gives "SELECT * FROM (...) sorted
                // ORDER BY 3 DESC". parseInt lets only an integer into the SQL and throws
                // NumberFormatException on anything else.
                sql = "SELECT * FROM (" + sql + ") sorted ORDER BY " + Integer.parseInt(sort)
                        + (params.getSetting("_asc_") != null ? "" : " DESC");
            }
            // The view keeps the final SQL text.
            view.setQuerySql(sql);
            // A missing or empty _cache_ runs a fresh query iterator, and any other value goes
            // through openQuery.
            rows = SqlUtil.isEmpty(params.get("_cache_")) ? cache.createQueryIterator(sql) : cache.openQuery(sql, null);
        }
        // Lazy iterators, such as feeds, get no aggregator, and formatTotal skips them too.
        if (!(rows instanceof LazyRowIterator)) {
            rows.setAggregator(new Aggregates(columnDescriptors));
        }
        return rows;
    }

    /**
     * The totals row of the column aggregates, or null when the view has none.
     */
    public String formatTotal(boolean isTotal, int span, String label) {
        // Aggregates is null before createRoot, for lazy rows and without an aggregator.
        Aggregate[] aggregates = rows == null || rows instanceof LazyRowIterator || rows.getAggregator() == null
                ? null : rows.getAggregator().getAggregates();
        if (!isTotal || aggregates == null || aggregates.length == 0) {
            return null;
        }
        StringBuffer sb = new StringBuffer("<tr class=\"totalRow\"><td>" + label + "</td>");
        // After the label cell, each of the span columns gets one cell holding the labels of all
        // aggregates on that index: span 3 with one aggregate on column 1 gives an empty, a filled
        // and an empty cell.
        for (int col = 0; col < span; col++) {
            sb.append("<td>");
            for (int i = 0; i < aggregates.length; i++) {
                if (aggregates[i].getColumnIndex() == col) {
                    sb.append(aggregates[i].getLabel());
                }
            }
            sb.append("</td>");
        }
        return sb.append("</tr>\n").toString();
    }
}
