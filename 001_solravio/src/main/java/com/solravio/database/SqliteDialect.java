/*
 * Adapts the framework's database analysis to SQLite: the SQL for the current time and date, the
 * last generated row ID, paging, and the list classes the base analyzer uses. The two nested
 * classes build their SELECT as text with a ? for each value and collect the values in a list in
 * the same order. parameters() adds the role names to both the SQL and that list. query() binds
 * the list and runs the statement on the session's connection. SUPPORTED limits by platform both
 * the view list and the lookup of a query by name.
 */
package com.solravio.database;

import com.solravio.core.BaseQueryView;
import com.solravio.core.BaseViewList;
import com.solravio.core.DatabaseAnalyzer;
import com.solravio.core.DatabaseSession;
import com.solravio.core.QueryRecordAdapter;
import com.solravio.core.UserContext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * SQL of SQLite (jdbc:sqlite: URLs).
 */
public class SqliteDialect extends DatabaseAnalyzer {

    public SqliteDialect(DatabaseSession session) {
        super(session);
        // These Class fields of DatabaseAnalyzer are set to the nested classes below for the view
        // list and the query details.
        viewsListClass = ViewsList.class;
        queryInfoClass = QueryInfo.class;
        // PostgreSQL's category list is plain SQL (LEFT JOINs) that SQLite runs as it is
        categoryListClass = PostgreSQLDatabaseAnalyzer.PostgreSQLCategoryNavigationList.class;
        // MS Jet's operations list is plain SQL too (LIKE for the notSupported list, no functions)
        operationsListClass = MSJetDatabaseAnalyzer.AccessibleOperationsList.class;
    }

    /**
     * Returns SQL text, not a value: the expression goes into statements, and SQLite evaluates it
     * in UTC when the statement runs.
     */
    public String currentTimestamp() {
        return "datetime('now')";
    }

    public String currentDate() {
        return "date('now')";
    }

    /**
     * last_insert_rowid() is kept per connection, so this must run on the connection that did the
     * INSERT, before another insert on it. It returns null when the query gives no row.
     */
    public String getLastInsertId(Connection connection) throws SQLException {
        Statement st = connection.createStatement();
        try {
            ResultSet rs = st.executeQuery("SELECT last_insert_rowid()");
            return rs.next() ? rs.getString(1) : null;
        } finally {
            st.close();
        }
    }

    /**
     * Appends LIMIT count OFFSET first to a SELECT that has none.
     */
    public int applyLimit(StringBuffer sql, long first, long count) {
        // The checks run on a trimmed copy, but the clause is appended to the caller's buffer.
        // Both the SELECT test and the LIMIT test ignore case, and the LIMIT test needs the word
        // between spaces. A count of Integer.MAX_VALUE or more counts as no limit.
        String query = sql.toString().trim();
        if (!query.regionMatches(true, 0, "SELECT", 0, 6) || query.toUpperCase().indexOf(" LIMIT ") >= 0
                || count >= Integer.MAX_VALUE) {
            // 0 tells the caller that nothing was appended and the SQL is unchanged.
            return 0;
        }
        // For example, "SELECT * FROM t" with first 20 and count 10 becomes "SELECT * FROM t LIMIT
        // 10 OFFSET 20". SQLite's LIMIT takes the row count first and the offset after it.
        sql.append(" LIMIT ").append(count).append(" OFFSET ").append(first);
        return 3;
    }

    /**
     * "( ?, ?, ... )" with one parameter per value, the values added to args.
     */
    private static String parameters(List values, List args) {
        // A ? is written for each value as it is added, so args keeps each value at the index of
        // its placeholder. Roles [a, b] give "( ?, ? ) " and add a and b to args; an empty list
        // gives "( ) " and adds nothing.
        StringBuffer sb = new StringBuffer("( ");
        for (Iterator i = values.iterator(); i.hasNext();) {
            args.add(i.next());
            sb.append(i.hasNext() ? "?, " : "? ");
        }
        return sb.append(") ").toString();
    }

    private static ResultSet query(DatabaseSession session, String sql, List args) throws SQLException {
        // Values are bound by position, from 1, in list order. Every caller must therefore add to
        // args in the order its ?s appear in the SQL.
        PreparedStatement ps = session.getConnection().prepareStatement(sql);
        for (int i = 0; i < args.size(); i++) {
            ps.setObject(i + 1, args.get(i));
        }
        return ps.executeQuery();
    }

    /** The platform is not in the comma list notSupported of q. */
    private static final String SUPPORTED = "instr( ',' || COALESCE( q.notSupported, '' ) || ',', ',' || ? || ',' ) = 0 ";

    /**
     * Lists the views of one category for the current user, context and platform, leaving the rows
     * in the inherited resultSet.
     */
    public static class ViewsList extends BaseViewList {
        public ViewsList(DatabaseSession session, UserContext user, String context, String platform) {
            super(session, user, context, platform);
        }

        /**
         * The visible views granted to one of the user's roles or to the user: for "table" those of table
         * entities outside categories, for "dictionary" and "metadata" the "All records" views of such
         * entities, for "default" the default views outside categories, else those of the category with
         * that ID.
         */
        public void selectCategory(String category) throws SQLException {
            // The grants are tested in the ON clauses of the two LEFT JOINs and then required by
            // the WHERE, so a view shows when either the role join or the user join found a row.
            // DISTINCT folds the duplicate rows that several matching roles give.
            List args = new ArrayList();
            StringBuffer sql = new StringBuffer("SELECT DISTINCT q.ID AS \"Id\", q.table_name AS \"Table\", ")
                    .append("COALESCE( e.displayName, e.name ) AS \"Entity\", q.name AS \"View\", ")
                    .append("COALESCE( q.menuName, q.name ) AS \"viewName\", q.isSecure AS \"isSecure\", q.isSlow AS \"isSlow\", ")
                    .append("q.isCacheable AS \"isCacheable\", q.isReplicated AS \"isReplicated\", ")
                    .append("CASE WHEN q.type = 'static' THEN q.query END AS \"staticLink\", ")
                    .append("COALESCE( q.shortDescription, q.name ) AS \"shortDescription\" ")
                    .append("FROM queries q LEFT JOIN entities e ON e.name = q.table_name ")
                    .append("LEFT JOIN contexts ctx ON q.contextID = ctx.ID ")
                    .append("LEFT JOIN queries_per_role qpr ON qpr.queryID = q.ID AND qpr.role_name IN ")
                    .append(parameters(user.getRoles(), args))
                    .append("LEFT JOIN queries_per_user qpu ON qpu.queryID = q.ID AND qpu.user_name = ? ")
                    .append("WHERE ( q.isInvisible IS NULL OR q.isInvisible = 'no' ) AND ( ctx.ID IS NULL OR ctx.name = ? ) AND ")
                    .append(SUPPORTED)
                    .append("AND ( qpr.queryID IS NOT NULL OR qpu.queryID IS NOT NULL ) ");
            // The role names are already in args from parameters(). These follow in the order of
            // their ?s: the user join, the context, then the platform for SUPPORTED.
            args.add(user.getUserName());
            args.add(context);
            args.add(platform);
            // "default" accepts the default flag from either grant. "dictionary" or "metadata"
            // adds one more ? for e.type, bound to that word. Any other text is taken as a
            // category ID.
            if ("default".equals(category)) {
                sql.append("AND q.categoryID IS NULL AND ( qpr.isDefault = 'yes' OR qpu.isDefault = 'yes' ) ");
            } else if ("dictionary".equals(category) || "metadata".equals(category)) {
                sql.append("AND e.type = ? AND q.name = 'All records' ");
                args.add(category);
            } else if ("table".equals(category)) {
                sql.append("AND e.type = 'table' AND q.categoryID IS NULL ");
            } else {
                sql.append("AND e.type = 'table' AND q.categoryID = ? ");
                args.add(category);
            }
            // ORDER BY uses the column aliases, so rows sort by entity display name (or name),
            // then by view ID.
            resultSet = query(session, sql.append("ORDER BY \"Entity\", \"Id\"").toString(), args);
        }
    }

    public static class QueryInfo extends BaseQueryView {
        /**
         * The query queryId, or else the one named queryName ("All records" by default) that the platform
         * supports, of the entity when one is given, with the user's (else the roles') query settings.
         * Without a stored query the entity's records are shown; a missing queryId is an error.
         */
        public QueryInfo(DatabaseSession session, UserContext user, String context, String platform, String queryId,
                String entity, String queryName, Map params) throws SQLException {
            // Query settings are joined twice, once for the user's own row and once for the roles'
            // rows. Each setting is COALESCEd so the user's value wins over the roles'.
            List args = new ArrayList();
            StringBuffer sql = new StringBuffer("SELECT q.ID AS \"fetchedQueryId\", q.mergeToID AS \"mergeToID\", ")
                    .append("LTRIM( q.query ) AS \"query\", q.name AS \"viewName\", COALESCE( q.titleName, q.name ) AS \"viewDisplayName\", ")
                    .append("q.type AS \"viewType\", q.isSecure AS \"isSecure\", q.isSlow AS \"isSlow\", q.isCacheable AS \"isCacheable\", ")
                    .append("q.isReplicated AS \"isReplicated\", q.table_name AS \"tableName\", q.messageWhenEmpty AS \"messageWhenEmpty\", ")
                    .append("e.primaryKeyColumn AS \"primaryKeyColumn\", e.displayName AS \"entityName\", e.type AS \"entityType\", ")
                    .append("COALESCE( qs_u.maxRecordsPerPage, qs_r.maxRecordsPerPage ) AS \"maxRecordsPerPage\", ")
                    .append("COALESCE( qs_u.maxRecordsPerPrintPage, qs_r.maxRecordsPerPrintPage ) AS \"maxRecordsPerPrintPage\", ")
                    .append("COALESCE( qs_u.maxRecordsInDynamicDropDown, qs_r.maxRecordsInDynamicDropDown ) AS \"maxRecordsInDynamicDropDown\", ")
                    .append("COALESCE( qs_u.autoRefresh, qs_r.autoRefresh ) AS \"autoRefresh\", ")
                    .append("COALESCE( qs_u.colorSchemeID, qs_r.colorSchemeID ) AS \"colorSchemeId\", ")
                    .append("COALESCE( qs_u.beautifier, qs_r.beautifier ) AS \"beautifier\", qs_u.ID AS \"querySettingsRecId\", ")
                    .append("qso.ID AS \"querySettingsOperationId\", qfo.ID AS \"hasQuickFilter\", c.ID AS \"rootCategoryId\", ")
                    .append("cso.ID AS \"columnSettingsOperationId\", ico.ID AS \"interfaceCommentsOperationId\" ")
                    .append("FROM queries q JOIN entities e ON e.name = q.table_name ")
                    .append("LEFT JOIN querySettings qs_u ON qs_u.queryID = q.ID AND qs_u.user_name = ? ")
                    .append("LEFT JOIN querySettings qs_r ON qs_r.queryID = q.ID AND qs_r.role_name IN ");
            // The user name must be added before the roles because the qs_u ? comes before the IN
            // list in the SQL.
            args.add(user.getUserName());
            sql.append(parameters(user.getRoles(), args))
                    .append("AND ( qs_r.user_name IS NULL OR qs_r.user_name = ? ) ")
                    .append("LEFT JOIN quickFilterOptions qfo ON qfo.queryID = q.ID ")
                    .append("LEFT JOIN categories c ON c.entity = e.name AND ( c.parentID = 0 OR c.parentID IS NULL ) ")
                    .append("LEFT JOIN operations qso ON qso.table_name = 'querySettings' ")
                    .append("AND qso.name = CASE WHEN qs_u.ID IS NULL THEN 'Insert' ELSE 'Edit' END ")
                    .append("LEFT JOIN operations cso ON cso.table_name = 'columnSettings' AND cso.name = 'ColumnSettings' ")
                    .append("LEFT JOIN operations ico ON ico.table_name = 'interfaceComments' AND ico.name = 'Insert' ");
            // Binds the ? of qs_r.user_name, which keeps role rows that have no user or belong to
            // this user.
            args.add(user.getUserName());
            // A queryId selects the query directly and skips the platform check. Without one, the
            // name (default "All records") and SUPPORTED pick it.
            if (queryId != null) {
                sql.append("WHERE q.ID = ? ");
                args.add(queryId);
            } else {
                sql.append("WHERE q.name = ? AND ").append(SUPPORTED);
                args.add(queryName == null ? "All records" : queryName);
                args.add(platform);
            }
            if (entity != null) {
                sql.append("AND e.name = ? ");
                args.add(entity);
            }
            // populateFromRow reads the fetched row into this view; when the SELECT found no row
            // it throws NoRecordException, handled below.
            ResultSet rs = query(session, sql.toString(), args);
            try {
                populateFromRow(rs, sql.toString());
            } catch (QueryRecordAdapter.NoRecordException e) {
                // A missing explicit queryId is an error. A name lookup that found nothing falls
                // back to buildSelectSql, which shows the entity's records using params.
                if (queryId != null) {
                    throw new SQLException("Cannot fetch query data: tableId = " + entity + ", queryId = " + queryId);
                }
                buildSelectSql(session, user, platform, entity, params);
            } finally {
                // The result set is closed on every path, including the error and fallback ones.
                session.closeResultSet(rs);
            }
        }
    }
}
