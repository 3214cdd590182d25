/*
 * Adapts the shared database-analyzer layer to Microsoft Jet SQL. The outer class supplies dialect
 * pieces: bracket quoting, a TOP clause in place of LIMIT, joins with " & ", and LIKE-based text
 * matching. It returns null for last insert ID, encrypt, decrypt and explain. Its constructor
 * names four nested readers that build Jet-specific SQL over the metadata tables (queries,
 * entities, operations, categories, role and localized-message tables), run it through the
 * session, and leave results in inherited result-set fields or fields. All of them share private
 * helpers that double quotes in literals, force record IDs into numeric form and drop rows whose
 * comma-separated notSupported list names the current platform.
 */
package com.solravio.database;

import com.solravio.core.BaseQueryView;
import com.solravio.core.BaseViewList;
import com.solravio.core.CategoryHierarchy;
import com.solravio.core.DatabaseAnalyzer;
import com.solravio.core.DatabaseSession;
import com.solravio.core.ActionOutput;
import com.solravio.core.OperationRecordReader;
import com.solravio.core.QueryRecordAdapter;
import com.solravio.core.SqlUtil;
import com.solravio.core.UserContext;
import com.solravio.logging.Logger;
import com.solravio.logging.LoggingHandle;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

public class MSJetDatabaseAnalyzer extends DatabaseAnalyzer {
    private static LoggingHandle logger = Logger.getHandle("com.solravio.enterprise.analyzers.MSJetDatabaseAnalyzer");

    /**
     * Both getLastInsertId overloads return null, whatever the connection.
     */
    public String getLastInsertId() throws SQLException {
        return null;
    }

    public String getLastInsertId(Connection connection) throws SQLException {
        return null;
    }

    /**
     * Stores the four nested classes below in class fields inherited from DatabaseAnalyzer, so the
     * views, operations, query-info and category readers used with this analyzer are these Jet
     * versions.
     */
    public MSJetDatabaseAnalyzer(DatabaseSession session) {
        super(session);
        viewsListClass = AccessibleViewsList.class;
        operationsListClass = AccessibleOperationsList.class;
        queryInfoClass = QueryInfo.class;
        categoryListClass = CategoryNavigationList.class;
    }

    /**
     * Wraps the conditions in parentheses joined by " & ". For example, {"a","b"} gives "( a & b
     * )", one entry gives "( a )" and an empty array gives "(  )". A null array throws
     * NullPointerException at conditions.length.
     */
    public String concatExpressions(String[] conditions) {
        StringBuffer condition = new StringBuffer("( ");
        for (int i = 0; i < conditions.length; i++) {
            if (i > 0) {
                condition.append(" & ");
            }
            condition.append(conditions[i]);
        }
        condition.append(" )");
        return condition.toString();
    }

    /**
     * encrypt, decrypt and explain return null for any arguments.
     */
    public String encrypt(String tableAlias, String filterTableName) {
        return null;
    }

    public String decrypt(String tableAlias, String filterColumnName) {
        return null;
    }

    public ResultSet explain(String sql) {
        return null;
    }

    /**
     * Builds one statement over table_refs, left-joined to queries so that references without a
     * selection view still come back, with null query columns. It then hands the statement,
     * requestKey and usr to the inherited queryReferences.
     */
    public Map lookupReferences(String requestKey, UserContext usr, String table, String columns) throws SQLException {
        String sql = new StringBuffer()
                .append("SELECT t.columnsFrom AS \"columnsFrom\", t.tableTo AS \"tableTo\", t.columnsTo AS \"columnsTo\", q.query AS \"query\", q.ID AS \"ID\", q.name AS \"qname\" ")
                .append(" FROM table_refs t ").toString();
        sql = new StringBuffer().append(sql).append(" LEFT JOIN queries q ON t.selectionViewID = q.ID ").toString();
        // Only table is escaped; columns follows IN exactly as passed, so the caller must supply a
        // complete parenthesized list such as ('a','b').
        sql = new StringBuffer().append(sql).append("WHERE t.tableFrom = '").append(escapeLiteral(table)).append("' ").toString();
        sql = new StringBuffer().append(sql).append("     AND t.columnsFrom IN ").append(columns).append(" AND t.tableTo IS NOT NULL ").toString();
        return queryReferences(requestKey, usr, sql.toString());
    }

    /**
     * Returns sql unchanged; no category condition is added whatever the other arguments are.
     */
    public String categoryLink(String sql, String entity, String primaryKey, String categoryId, boolean uncategorized, String classificationsTable) {
        return sql;
    }

    // Jet has no LIMIT clause, so a TOP clause is inserted right after SELECT
    public int applyLimit(StringBuffer sql, long start, long length) {
        // Returns 0 and leaves sql untouched in these cases: null or blank input, a length of
        // Integer.MAX_VALUE or more (treated as no limit), text that does not start with SELECT,
        // and SELECT with nothing after it.
        if (sql == null) {
            return 0;
        }
        if (length >= Integer.MAX_VALUE) {
            return 0;
        }
        String worksql = sql.toString();
        worksql = worksql.trim();
        if (SqlUtil.isEmpty(worksql)) {
            return 0;
        }
        StringTokenizer tokens = new StringTokenizer(worksql);
        // nextToken with an explicit delimiter set splits on space, CR, LF, tab and form feed;
        // SELECT is matched ignoring case.
        if (!tokens.hasMoreTokens() || !tokens.nextToken(" \r\n\t\f").equalsIgnoreCase("SELECT")) {
            return 0;
        }
        if (!tokens.hasMoreTokens()) {
            return 0;
        }
        String word = tokens.nextToken(" \r\n\t\f");
        // A second word of ALL, DISTINCT, DISTINCTROW or TOP makes the method give up and return
        // 0, so a TOP is never placed in front of these keywords.
        if (word.equalsIgnoreCase("ALL") || word.equalsIgnoreCase("DISTINCT") || word.equalsIgnoreCase("DISTINCTROW") || word.equalsIgnoreCase("TOP")) {
            return 0;
        }
        // TOP counts from the first row, so the cap is start + length. Example: "SELECT name FROM
        // t" with start 20 and length 10 finds word "name" and becomes "SELECT  TOP 30 name FROM
        // t". indexOf runs on the untrimmed buffer and takes the first match of the word. The
        // method returns 2 once the insert is made.
        sql.insert(sql.toString().indexOf(word), new StringBuffer().append(" TOP ").append(start + length).append(' ').toString());
        return 2;
    }

    public String quoteIdentifier(String identifier) {
        // Example: Order Date becomes [Order Date]; the text inside the brackets is not altered.
        return new StringBuffer().append("[").append(identifier).append("]").toString();
    }

    // True when the comma-separated list in the column is empty or does not contain the value
    private static String buildExcludeCondition(String columnName, String value) {
        // Example for column q.notSupported and value web: a list of web, web,x, x,web or x,web,y
        // fails the condition; a null list, webx or x,webx passes. Items must be separated by bare
        // commas: in "x, web" the item carries a leading space and none of the patterns match it.
        String literal = escapeLiteral(value);
        StringBuffer buf = new StringBuffer();
        buf.append(new StringBuffer().append(" ( ").append(columnName).append(" IS NULL OR NOT ( ").toString());
        buf.append(columnName).append(" = '").append(literal).append("' OR ");
        buf.append(columnName).append(" LIKE '").append(literal).append(",%' OR ");
        buf.append(columnName).append(" LIKE '%,").append(literal).append("' OR ");
        buf.append(columnName).append(" LIKE '%,").append(literal).append(",%' ");
        buf.append(" ) ) ");
        return buf.toString();
    }

    // Text placed inside a quoted Jet string literal
    private static String escapeLiteral(String value) {
        // String.valueOf turns null into the text null, so a null value yields the literal 'null'
        // instead of an error. Each single quote is doubled, so O'Brien becomes O''Brien.
        return String.valueOf(value).replace("'", "''");
    }

    // Record IDs are numeric and go into the statement without quotes
    private static String numericId(String value) throws SQLException {
        // Parsing and reprinting normalizes the text: " 0042 " becomes "42" and "-7" stays "-7".
        // Null, letters, decimals and values outside the long range all end in the SQLException
        // below.
        if (value != null) {
            try {
                return String.valueOf(Long.parseLong(value.trim()));
            } catch (NumberFormatException e) {
                // handled below
            }
        }
        throw new SQLException("Invalid record ID: " + value);
    }

    public String fullTextMatch(String columnName, String value) {
        // Substring match: value web gives "columnName LIKE '%web%'", with any single quotes in
        // the value doubled.
        return new StringBuffer().append(columnName).append(" LIKE '%").append(escapeLiteral(value)).append("%'").toString();
    }

    public boolean isLimitSupported() {
        return false;
    }



    /**
     * Loads category rows for one entity, each row carrying a category and up to seven ancestor
     * levels through chained self-joins of categories. It leaves the rows in currentResultSet and
     * sets the loaded flag.
     */
    public static class CategoryNavigationList extends CategoryHierarchy {

        public CategoryNavigationList(DatabaseSession session, UserContext user, String entity, String categoryId) {
            super(session, user, entity, categoryId);
        }

        public void load() throws SQLException {
            // buildSelectQuery supplies the start of the statement, which must already introduce
            // alias c1, since the joins and the WHERE below refer to it.
            StringBuffer query = buildSelectQuery();
            // The two loops nest seven LEFT JOINs in Jet's parenthesized form. The first loop
            // opens c2 through c8; the second closes them innermost first, giving "... LEFT JOIN (
            // categories c8 ) ON c7.parentID = c8.ID ) ... ON c1.parentID = c2.ID". Each c(i+1) is
            // thus the parent of c(i), so a row holds c1 and its ancestors up to c8, with nulls
            // above the root.
            for (int i = 1; i <= 7; i++) {
                query.append(" LEFT JOIN ( categories c").append(i + 1);
            }
            for (int i = 7; i >= 1; i--) {
                query.append(" ) ON c").append(i).append(".parentID = c").append(i + 1).append(".ID ");
            }
            query.append(new StringBuffer().append("WHERE c1.entity = '").append(escapeLiteral(entity)).append("' ").toString());
            // Converting the ID before any query runs means a non-numeric categoryId throws
            // SQLException before the session is used.
            String id = numericId(categoryId);
            loaded = false;
            // The first run asks for the children of the category.
            currentResultSet = session.executeQuery(new StringBuffer().append(query.toString()).append("AND c1.parentID = ").append(id).toString());
            // next() moves the cursor onto the first row. So when children exist, that result is
            // closed and the same query is run again, leaving currentResultSet before its first
            // row; loaded stays false.
            if (currentResultSet.next()) {
                session.closeResultSet(currentResultSet);
                currentResultSet = session.executeQuery(new StringBuffer().append(query.toString()).append("AND c1.parentID = ").append(id).toString());
            } else {
                // With no children, the query is run for the category itself by ID, and loaded
                // becomes true.
                session.closeResultSet(currentResultSet);
                loaded = true;
                currentResultSet = session.executeQuery(new StringBuffer().append(query.toString()).append("AND c1.ID = ").append(id).toString());
            }
        }
    }

    /**
     * Loads the settings of one stored query for a user, locale and platform into inherited
     * fields. It then layers on localized names, per-user paging and refresh settings, the table's
     * root category and the settings-operation ID.
     */
    public static class QueryInfo extends BaseQueryView implements ActionOutput {

        public QueryInfo(DatabaseSession session, UserContext user, String context, String platform, String queryId, String entity, String queryName,
                         Map params) throws SQLException {
            // This is the main statement: the query row joined to its entity. The NULL columns are
            // filled, where data exists, by the follow-up lookups below.
            String sql = new StringBuffer().append("SELECT ").append("      q.ID AS \"fetchedQueryId\", ").toString();
            sql = new StringBuffer().append(sql).append("      q.mergeToID AS \"mergeToID\", ").toString();
            sql = new StringBuffer().append(sql).append("      q.query AS \"query\", ").toString();
            sql = new StringBuffer().append(sql).append("      q.name AS \"viewName\", ").toString();
            sql = new StringBuffer().append(sql).append("      q.name AS \"viewDisplayName\", ").toString();
            sql = new StringBuffer().append(sql).append("      q.type AS \"viewType\", ").toString();
            sql = new StringBuffer().append(sql).append("      q.isSecure AS \"isSecure\", ").toString();
            sql = new StringBuffer().append(sql).append("      q.isSlow AS \"isSlow\", ").toString();
            sql = new StringBuffer().append(sql).append("      q.isCacheable AS \"isCacheable\", ").toString();
            sql = new StringBuffer().append(sql).append("      q.table_name AS \"tableName\", ").toString();
            sql = new StringBuffer().append(sql).append("      q.messageWhenEmpty AS \"messageWhenEmpty\", ").toString();
            sql = new StringBuffer().append(sql).append("      e.primaryKeyColumn AS \"primaryKeyColumn\", ").toString();
            sql = new StringBuffer().append(sql).append("      e.displayName AS \"entityName\", ").toString();
            sql = new StringBuffer().append(sql).append("      e.type AS \"entityType\", ").toString();
            sql = new StringBuffer().append(sql).append("      NULL AS \"maxRecordsPerPage\", ").toString();
            sql = new StringBuffer().append(sql).append("      NULL AS \"maxRecordsPerPrintPage\", ").toString();
            sql = new StringBuffer().append(sql).append("      NULL AS \"maxRecordsInDynamicDropDown\", ").toString();
            sql = new StringBuffer().append(sql).append("      NULL AS \"autoRefresh\", ").toString();
            sql = new StringBuffer().append(sql).append("      NULL AS \"colorSchemeId\", ").toString();
            sql = new StringBuffer().append(sql).append("      NULL AS \"querySettingsRecId\", ").toString();
            sql = new StringBuffer().append(sql).append("      NULL AS \"querySettingsOperationId\", ").toString();
            sql = new StringBuffer().append(sql).append("      NULL AS \"rootCategoryId\" ").toString();
            sql = new StringBuffer().append(sql).append("FROM queries q ").toString();
            sql = new StringBuffer().append(sql).append("   , entities e ").toString();
            sql = new StringBuffer().append(sql).append("WHERE e.name = q.table_name ").toString();
            // An explicit queryId selects by numeric ID alone. Otherwise the name is matched (All
            // records when none is given), and queries whose q.notSupported list names the
            // platform are excluded; that platform filter applies only in this by-name case.
            if (queryId != null) {
                sql = new StringBuffer().append(sql).append(" AND q.ID = ").append(numericId(queryId)).toString();
            } else {
                if (queryName == null) {
                    queryName = "All records";
                }
                sql = new StringBuffer().append(sql).append(" AND q.name = '").append(escapeLiteral(queryName)).append("'").toString();
                sql = new StringBuffer().append(sql).append(" AND ").append(buildExcludeCondition("q.notSupported", platform)).toString();
            }
            // entity narrows either case to one entity name.
            if (entity != null) {
                sql = new StringBuffer().append(sql).append(" AND e.name = '").append(escapeLiteral(entity)).append("'").toString();
            }
            try {
                // populateFromQuery runs the main statement. Every later lookup appends
                // getFetchedQueryId unquoted into its WHERE clause.
                populateFromQuery(session, sql, user, context, platform, params);
                // The next three lookups all write viewDisplayName, and later ones win: first the
                // localized view name, then q.titleName when not null, then the localized title.
                // Example: with titleName Sales and a viewTitleName message in the user's
                // language, the message is kept; without that message, Sales is kept. Messages
                // match on Locale.getLanguage(), such as en.
                sql = new StringBuffer().append("SELECT ").append("      lmq.message AS \"viewDisplayName\" ").toString();
                sql = new StringBuffer().append(sql).append(" FROM localizedMessages lmq, queries q ").toString();
                ResultSet rs = session.executeQuery(
                        new StringBuffer().append(sql).append(" WHERE q.ID = ").append(getFetchedQueryId()).append(" AND lmq.langCode = '").append(user.getLocale().getLanguage())
                                .append("' AND q.table_name = lmq.entity AND lmq.topic = '").append("viewName").append("' AND lmq.messageKey = q.name ")
                                .toString());
                if (rs.next()) {
                    viewDisplayName = rs.getString("viewDisplayName");
                }
                session.closeResultSet(rs);

                sql = new StringBuffer().append("SELECT ").append("      q.titleName AS \"titleName\" ").toString();
                sql = new StringBuffer().append(sql).append(" FROM queries q ").toString();
                rs = session.executeQuery(new StringBuffer().append(sql).append(" WHERE q.ID = ").append(getFetchedQueryId()).toString());
                if (rs.next() && rs.getString("titleName") != null) {
                    viewDisplayName = rs.getString("titleName");
                }
                session.closeResultSet(rs);

                sql = new StringBuffer().append("SELECT ").append("      lmq.message AS \"viewDisplayName\" ").toString();
                sql = new StringBuffer().append(sql).append(" FROM localizedMessages lmq, queries q ").toString();
                rs = session.executeQuery(
                        new StringBuffer().append(sql).append(" WHERE q.ID = ").append(getFetchedQueryId()).append(" AND lmq.langCode = '").append(user.getLocale().getLanguage())
                                .append("' AND q.table_name = lmq.entity AND lmq.topic = '").append("viewTitleName").append("' AND lmq.messageKey = q.titleName ")
                                .toString());
                if (rs.next()) {
                    viewDisplayName = rs.getString("viewDisplayName");
                }
                session.closeResultSet(rs);

                // Replaces entityName with the message keyed by the entity's displayName, when one
                // exists for the user's language.
                sql = new StringBuffer().append("SELECT ").append("      lme.message AS \"entityName\" ").toString();
                sql = new StringBuffer().append(sql).append(" FROM localizedMessages lme, queries q, entities e ").toString();
                rs = session.executeQuery(new StringBuffer().append(sql).append(" WHERE e.name = q.table_name AND q.ID = ").append(getFetchedQueryId()).append(" AND lme.langCode = '")
                        .append(user.getLocale().getLanguage()).append("' AND e.name = lme.entity ")
                        .append("AND lme.topic = '").append("displayName").append("' AND lme.messageKey = e.displayName ").toString());
                if (rs.next()) {
                    entityName = rs.getString("entityName");
                }
                session.closeResultSet(rs);

                // The per-user settings fields are set only when the user has a querySettings row
                // for this query; otherwise they are left unchanged. The user name is escaped
                // through SqlUtil.escapeString with the session.
                sql = new StringBuffer().append("SELECT ").append("      qs.maxRecordsPerPage AS \"maxRecordsPerPage\", ").toString();
                sql = new StringBuffer().append(sql).append("      qs.maxRecordsPerPrintPage AS \"maxRecordsPerPrintPage\", ").toString();
                sql = new StringBuffer().append(sql).append("      qs.maxRecordsInDynamicDropDown AS \"maxRecordsInDynamicDropDown\", ").toString();
                sql = new StringBuffer().append(sql).append("      qs.colorSchemeID AS \"colorSchemeId\", ").toString();
                sql = new StringBuffer().append(sql).append("      qs.autoRefresh AS \"autoRefresh\", ").toString();
                sql = new StringBuffer().append(sql).append("      qs.ID AS \"querySettingsRecId\" ").toString();
                sql = new StringBuffer().append(sql).append(" FROM querySettings qs ").toString();
                rs = session.executeQuery(new StringBuffer().append(sql).append(" WHERE qs.queryID = ").append(getFetchedQueryId()).append(" AND qs.user_name = '")
                        .append(SqlUtil.escapeString(session, user.getUserName())).append("' ").toString());
                if (rs.next()) {
                    maxRecordsPerPage = rs.getString("maxRecordsPerPage");
                    maxRecordsPerPrintPage = rs.getString("maxRecordsPerPrintPage");
                    maxRecordsInDropDown = rs.getString("maxRecordsInDynamicDropDown");
                    autoRefresh = rs.getString("autoRefresh");
                    colorSchemeId = rs.getString("colorSchemeId");
                    querySettingsRecId = rs.getString("querySettingsRecId");
                }
                session.closeResultSet(rs);

                // Takes the first top-level category (parentID 0 or null) of the query's table.
                // With no ORDER BY, which one comes first among several is up to the database.
                sql = new StringBuffer().append("SELECT ").append("      c.ID AS \"rootCategoryId\" ").toString();
                sql = new StringBuffer().append(sql).append(" FROM queries q, categories c ").toString();
                rs = session.executeQuery(new StringBuffer().append(sql).append(" WHERE q.ID = ").append(getFetchedQueryId())
                        .append(" AND c.entity = q.table_name AND ( c.parentID = 0 OR c.parentID IS NULL ) ").toString());
                if (rs.next()) {
                    rootCategoryId = rs.getString("rootCategoryId");
                }
                session.closeResultSet(rs);

                // Cross-joins the Insert and Edit operations of the querySettings table into one
                // row. Insert is chosen while querySettingsRecId is empty, meaning no settings row
                // was found for the user; Edit is chosen once one exists.
                sql = new StringBuffer().append("SELECT ").append("      o1.ID AS \"Ins\", ").toString();
                sql = new StringBuffer().append(sql).append("      o2.ID AS \"Edit\" ").toString();
                sql = new StringBuffer().append(sql).append(" FROM operations o1, operations o2 ").toString();
                sql = new StringBuffer().append(sql).append(" WHERE o1.table_name = 'querySettings' AND o1.name = 'Insert' ").toString();
                rs = session.executeQuery(new StringBuffer().append(sql).append("   AND o2.table_name = 'querySettings' AND o2.name = 'Edit' ").toString());
                rs.next();
                if (SqlUtil.isEmpty(querySettingsRecId)) {
                    querySettingsOperationId = rs.getString("Ins");
                } else {
                    querySettingsOperationId = rs.getString("Edit");
                }
                session.closeResultSet(rs);
            } catch (QueryRecordAdapter.NoRecordException e) {
                if (queryId != null) {
                    throw new SQLException(
                            new StringBuffer().append("Cannot fetch query data: tableId = ").append(entity).append(", queryId = ").append(queryId).append(", queryName = ")
                                    .append(queryName).toString());
                }
                buildSelectSql(session, user, platform, entity, params);
            }
        }

    }

    /**
     * Lists the operations of one table that the user's roles may run in the current context and
     * on the current platform, optionally limited to one query and one category. Results land in
     * the inherited resultSet, ordered by o.ID.
     */
    public static class AccessibleOperationsList extends OperationRecordReader {
        private static final String orderByClause = " ORDER BY o.ID ";

        public AccessibleOperationsList(DatabaseSession session, UserContext user, String context, String platform, String table, String queryId) {
            super(session, user, context, platform, table, queryId);
        }

        public void tryOperation(String categoryId) throws SQLException {
            // Resolves the context name to its ID first. When no context matches, contextID stays
            // null and the context filter is left out, so operations of every context qualify.
            ResultSet contextResultSet = connection.executeQuery(new StringBuffer().append("SELECT ID AS \"CID\" FROM contexts ctx WHERE ctx.name = '").append(escapeLiteral(context)).append("'")
                    .toString());
            String contextID = null;
            if (contextResultSet.next()) {
                contextID = contextResultSet.getString("CID");
            }
            connection.closeResultSet(contextResultSet);
            // The two branches differ only in the category filter. Without a categoryId, only
            // uncategorized operations qualify; with one, operations of that category qualify as
            // well.
            if (SqlUtil.isEmpty(categoryId)) {
                // When anyQuery is true, operations_per_query and its join are omitted and
                // numericId(queryId) is never evaluated, so queryId may then be null.
                // user.getRoleList() follows IN unchanged and must be a parenthesized list.
                resultSet = connection.executeQuery(new StringBuffer().append(" SELECT DISTINCT o.ID AS \"id\", o.type AS \"type\", o.code AS \"code\", o.name AS \"name\", ")
                        .append("o.requiredRecordSetSize AS \"requiredRecordSetSize\", o.isSecure AS \"isSecure\", o.isConfirm AS \"isConfirm\"  FROM operations o ")
                        .append(anyQuery ? ", operations_per_role opr" : ", operations_per_role opr, operations_per_query opq").append(" WHERE o.table_name = '").append(escapeLiteral(table))
                        .append("' ").append("AND o.categoryID IS NULL ").append(contextID == null ? "" : new StringBuffer()
                                .append(" AND ( o.contextID = 0 OR o.contextID IS NULL OR o.contextID = ").append(contextID).append(" )").toString())
                        .append("AND ").append(buildExcludeCondition("o.notSupported", platform)).append(anyQuery ? ""
                                : new StringBuffer().append("AND o.ID = opq.operID AND opq.queryID = ").append(numericId(queryId)).append(" ").toString())
                        .append("AND o.ID = opr.operID AND opr.role_name in ").append(user.getRoleList()).append(" ORDER BY o.ID ").toString());
            } else {
                // categoryId must parse as a number; numericId throws SQLException otherwise,
                // before the statement runs.
                resultSet = connection.executeQuery(new StringBuffer().append(" SELECT DISTINCT o.ID AS \"id\", o.type AS \"type\", o.code AS \"code\", o.name AS \"name\", ")
                        .append("o.requiredRecordSetSize AS \"requiredRecordSetSize\", o.isSecure AS \"isSecure\", o.isConfirm AS \"isConfirm\"  FROM operations o ")
                        .append(anyQuery ? ", operations_per_role opr" : ", operations_per_role opr, operations_per_query opq").append(" WHERE o.table_name = '").append(escapeLiteral(table))
                        .append("' ").append("AND ( o.categoryID IS NULL OR o.categoryID = ").append(numericId(categoryId)).append(" ) ").append(contextID == null ? "" : new StringBuffer()
                                .append(" AND ( o.contextID = 0 OR o.contextID IS NULL OR o.contextID = ").append(contextID).append(" )").toString())
                        .append("AND ").append(buildExcludeCondition("o.notSupported", platform)).append(anyQuery ? ""
                                : new StringBuffer().append("AND o.ID = opq.operID AND opq.queryID = ").append(numericId(queryId)).append(" ").toString())
                        .append("AND o.ID = opr.operID AND opr.role_name in ").append(user.getRoleList()).append(" ORDER BY o.ID ").toString());
            }
        }
    }


    /**
     * Lists the views the user may open for a menu category. selectCategory runs the matching
     * statement into the inherited resultSet and, for the table category, also fills three lookup
     * maps. next() copies optional per-row columns into fields, which the getters read.
     */
    public static class AccessibleViewsList extends BaseViewList {
        /**
         * These per-row values are set by next(); each is null when the current row's statement
         * lacks the column.
         */
        private String displayName;
        private String staticLink;
        private String queryType;
        private String categorizedOnly;
        /**
         * These lookup maps are keyed by query ID or table name. They are built only by the table
         * branch of selectCategory and dropped when next() runs past the last row.
         */
        private HashMap paramOperationIds;
        private HashMap insertOperations;
        private HashMap rootCategoryIds;

        public AccessibleViewsList(DatabaseSession session, UserContext user, String context, String platform) {
            super(session, user, context, platform);
        }

        public String getDisplayName() {
            // The ___displayName column of the current row wins when it is non-empty; otherwise
            // the base class answer is used.
            if (!SqlUtil.isEmpty(displayName)) {
                return displayName;
            }
            return super.getDisplayName();
        }

        public String getTitle() {
            // Falls back to the base default title when the title is empty.
            String titleName = super.getTitle();
            if (!SqlUtil.isEmpty(titleName)) {
                return titleName;
            }
            return super.getDefaultTitle();
        }

        public String getStaticLink() {
            // The link is the q.query text read as ___staticLink. It is returned only for rows
            // whose queryType is exactly static.
            if ("static".equals(queryType)) {
                return staticLink;
            }
            return null;
        }

        public String getInsertOperationId() {
            // Entries are {operation ID, operation name} arrays keyed by table name, so index 0 is
            // the ID here and index 1 is the name in getInsertOperationName.
            String[] insertOp = (String[]) insertOperations.get(getTableName());
            if (insertOp != null) {
                return insertOp[0];
            }
            return null;
        }

        public String getInsertOperationName() {
            String[] insertOp = (String[]) insertOperations.get(getTableName());
            if (insertOp != null) {
                return insertOp[1];
            }
            return null;
        }

        public String getParamOperationId() {
            // Returns null before a table selection or after the rows run out. Otherwise it
            // returns the parameter operation mapped to the current query ID, or null when the
            // query has none.
            if (paramOperationIds == null) {
                return null;
            }
            return (String) paramOperationIds.get(getQueryId());
        }

        public String getRootCategoryId() {
            if (rootCategoryIds == null) {
                return null;
            }
            // Only rows flagged isCategorizedOnly = yes (case ignored) get the table's root
            // category; all others get null.
            if (!"yes".equalsIgnoreCase(categorizedOnly)) {
                return null;
            }
            return (String) rootCategoryIds.get(getTableName());
        }

        public boolean next() throws SQLException {
            // The per-row fields are cleared before advancing so that a value from the previous
            // row cannot carry over.
            displayName = null;
            staticLink = null;
            queryType = null;
            categorizedOnly = null;
            boolean ok = super.next();
            // At the end of the rows, the lookup maps are dropped too.
            if (!ok) {
                paramOperationIds = null;
                insertOperations = null;
                rootCategoryIds = null;
            } else {
                // Each column is read in its own try because the statements differ by category.
                // The default statement has queryType and ___staticLink but not ___displayName or
                // isCategorizedOnly, and the dictionary statement has none of them. A missing
                // column throws SQLException, which leaves that field null.
                try {
                    displayName = resultSet.getString("___displayName");
                }
                catch (SQLException ex) {
                    // ignore
                }
                try {
                    staticLink = resultSet.getString("___staticLink");
                }
                catch (SQLException ex) {
                    // ignore
                }
                try {
                    queryType = resultSet.getString("queryType");
                }
                catch (SQLException ex) {
                    // ignore
                }
                try {
                    categorizedOnly = resultSet.getString("isCategorizedOnly");
                }
                catch (SQLException ex) {
                    // ignore
                }
            }
            return ok;
        }

        public void selectCategory(String category) throws SQLException {
            // category picks the statement: table; dictionary or metadata; default; and any other
            // value, which is read as a numeric category ID.
            String sql = null;
            if ("table".equals(category)) {
                // Maps query ID to parameter-operation ID for queries on table entities whose
                // paramOperID names an operation of the same table.
                sql = new StringBuffer()
                        .append("SELECT DISTINCT q.ID AS \"qid\", par.ID AS \"pid\" ")
                        .append("FROM entities e, queries q, operations par ")
                        .toString();
                sql = new StringBuffer().append(sql).append("WHERE e.type = 'table' AND e.name = q.table_name AND ").toString();
                sql = new StringBuffer().append(sql).append("    q.table_name = par.table_name AND q.paramOperID = par.ID ").toString();
                paramOperationIds = new HashMap();
                ResultSet rs = session.executeQuery(sql);
                while (rs.next()) {
                    paramOperationIds.put(rs.getString("qid"), rs.getString("pid"));
                }
                session.closeResultSet(rs);

                // Collects the Insert operations of each table that any of the user's roles may
                // run. If a table has more than one, the last row read replaces the earlier ones
                // in the map.
                sql = new StringBuffer().append("SELECT DISTINCT e.name AS \"table\", o.ID AS \"oid\", o.name AS \"oname\" ").append("FROM entities e, operations o, operations_per_role opr ").toString();
                sql = new StringBuffer().append(sql).append("WHERE e.type = 'table' AND  ").toString();
                sql = new StringBuffer().append(sql).append("  e.name = o.table_name AND o.name = 'Insert' AND ").toString();
                sql = new StringBuffer().append(sql).append("  o.ID = opr.operID AND opr.role_name IN ").append(user.getRoleList()).toString();
                insertOperations = new HashMap();
                rs = session.executeQuery(sql);
                while (rs.next()) {
                    insertOperations.put(rs.getString("table"), new String[]{rs.getString("oid"), rs.getString("oname")});
                }
                session.closeResultSet(rs);

                // Collects the top-level categories of each table (parentID 0 or null); with
                // several for one table, the last row read is kept.
                sql = new StringBuffer().append("SELECT DISTINCT e.name AS \"table\", cat.ID AS \"cid\" ").append("FROM entities e, categories cat ").toString();
                sql = new StringBuffer().append(sql).append("WHERE e.type = 'table' AND ").toString();
                sql = new StringBuffer().append(sql).append("    e.name = cat.entity AND ( cat.parentID = 0 OR cat.parentID IS NULL )  ").toString();
                rootCategoryIds = new HashMap();
                rs = session.executeQuery(sql);
                while (rs.next()) {
                    rootCategoryIds.put(rs.getString("table"), rs.getString("cid"));
                }
                session.closeResultSet(rs);

                // Selects the visible uncategorized views of table entities for the user's roles,
                // minus those marked unsupported on this platform, ordered by entity display name
                // and then query ID. The insert and parameter operation columns are NULL here;
                // getInsertOperationId and getParamOperationId answer from the maps instead.
                sql = new StringBuffer().append("SELECT DISTINCT ").append("   q.ID AS \"Id\", ").toString();
                sql = new StringBuffer().append(sql).append("   e.name AS \"Entity\", ").toString();
                sql = new StringBuffer().append(sql).append("   e.displayName AS \"___displayName\", ").toString();
                sql = new StringBuffer().append(sql).append("   e.name AS \"Table\", ").toString();
                sql = new StringBuffer().append(sql).append("   q.name AS \"viewName\", ").toString();
                sql = new StringBuffer().append(sql).append("   q.menuName AS \"menuName\", ").toString();
                sql = new StringBuffer().append(sql).append("   q.name AS \"View\", ").toString();
                sql = new StringBuffer().append(sql).append("   q.newDataCheckQuery AS \"newDataCheckQuery\", ").toString();
                sql = new StringBuffer().append(sql).append("   q.isSecure AS \"isSecure\", ").toString();
                sql = new StringBuffer().append(sql).append("   q.isSlow AS \"isSlow\", ").toString();
                sql = new StringBuffer().append(sql).append("   q.isCacheable AS \"isCacheable\", ").toString();
                sql = new StringBuffer().append(sql).append("   qpr.isCategorizedOnly AS \"isCategorizedOnly\", ").toString();
                sql = new StringBuffer().append(sql).append("   q.type AS \"queryType\", ").toString();
                sql = new StringBuffer().append(sql).append("   q.query AS \"___staticLink\", ").toString();
                sql = new StringBuffer().append(sql).append("   NULL AS \"staticLink\", ").toString();
                sql = new StringBuffer().append(sql).append("   q.shortDescription AS \"shortDescription\", ").toString();
                sql = new StringBuffer().append(sql).append("   NULL AS \"insertOpId\", ").toString();
                sql = new StringBuffer().append(sql).append("   NULL AS \"insertOpName\", ").toString();
                sql = new StringBuffer().append(sql).append("   NULL AS \"paramOpId\", ").toString();
                sql = new StringBuffer().append(sql).append("   NULL AS \"paramOpCode\" ").toString();
                sql = new StringBuffer().append(sql).append(" FROM entities e ").toString();
                sql = new StringBuffer().append(sql).append(", queries q ").toString();
                sql = new StringBuffer().append(sql).append(", queries_per_role qpr ").toString();
                sql = new StringBuffer().append(sql).append(" WHERE e.name = q.table_name AND e.type IN ( 'table' ) ").toString();
                sql = new StringBuffer().append(sql).append("    AND ( q.isInvisible IS NULL OR q.isInvisible = 'no' ) ").toString();
                sql = new StringBuffer().append(sql).append("    AND q.categoryID IS NULL ").toString();
                sql = new StringBuffer().append(sql).append("    AND ").append(buildExcludeCondition("q.notSupported", platform)).toString();
                sql = new StringBuffer().append(sql).append("    AND qpr.queryID = q.ID AND qpr.role_name in ").append(user.getRoleList()).toString();
                sql = new StringBuffer().append(sql).append(" ORDER BY e.displayName, q.ID").toString();
                resultSet = session.executeQuery(sql);
            } else if ("dictionary".equals(category) || "metadata".equals(category)) {
                // category can only be dictionary or metadata in this branch, so it goes into the
                // literal as is. Only each entity's All records query is listed.
                sql = new StringBuffer().append("SELECT DISTINCT q.ID AS \"Id\", e.displayName AS \"Entity\", ").append("   q.isSecure AS \"isSecure\", ").toString();
                sql = new StringBuffer().append(sql).append("   q.isSlow AS \"isSlow\", ").toString();
                sql = new StringBuffer().append(sql).append("   q.isCacheable AS \"isCacheable\" ").toString();
                sql = new StringBuffer().append(sql).append("FROM entities e, queries q, queries_per_role qr ").toString();
                sql = new StringBuffer().append(sql).append("WHERE e.type = '").append(category).append("' AND q.table_name = e.name AND qr.queryID = q.ID ").toString();
                sql = new StringBuffer().append(sql).append("    AND ( q.isInvisible IS NULL OR q.isInvisible = 'no' ) ").toString();
                sql = new StringBuffer().append(sql).append("    AND ").append(buildExcludeCondition("q.notSupported", platform)).toString();
                sql = new StringBuffer().append(sql).append("    AND qr.role_name in ").append(user.getRoleList()).append(" AND q.name = '").append("All records").append("'").toString();
                sql = new StringBuffer().append(sql).append(" ORDER BY e.displayName, q.ID").toString();
                resultSet = session.executeQuery(sql);
            } else if ("default".equals(category)) {
                // Selects views flagged isDefault = yes for one of the user's roles and having no
                // category. They are joined in Jet's nested-parentheses form to their parameter
                // operation, so paramOpId and paramOpCode come back null when there is none. No
                // entity type filter or ORDER BY applies here.
                sql = new StringBuffer().append("SELECT DISTINCT ").append("   q.ID AS \"Id\", ").toString();
                sql = new StringBuffer().append(sql).append("   q.table_name AS \"Table\", ").toString();
                sql = new StringBuffer().append(sql).append("   q.type AS \"queryType\", ").toString();
                sql = new StringBuffer().append(sql).append("   q.query AS \"___staticLink\", ").toString();
                sql = new StringBuffer().append(sql).append("   q.isSecure AS \"isSecure\", ").toString();
                sql = new StringBuffer().append(sql).append("   q.isSlow AS \"isSlow\", ").toString();
                sql = new StringBuffer().append(sql).append("   q.isCacheable AS \"isCacheable\", ").toString();
                sql = new StringBuffer().append(sql).append("   NULL AS \"staticLink\", ").toString();
                sql = new StringBuffer().append(sql).append("   par.ID AS \"paramOpId\", ").toString();
                sql = new StringBuffer().append(sql).append("   par.code AS \"paramOpCode\" ").toString();
                sql = new StringBuffer().append(sql).append(" FROM queries_per_role qpr ").toString();
                sql = new StringBuffer().append(sql).append("     INNER JOIN ( queries q ").toString();
                sql = new StringBuffer().append(sql)
                        .append("        LEFT JOIN ( operations par ) ON q.table_name = par.table_name AND q.paramOperID = par.ID ")
                        .toString();
                sql = new StringBuffer().append(sql).append("     ) ON qpr.queryID = q.ID ").toString();
                sql = new StringBuffer().append(sql).append(" WHERE q.categoryID IS NULL AND qpr.isDefault = 'yes' ").toString();
                sql = new StringBuffer().append(sql).append("    AND ( q.isInvisible IS NULL OR q.isInvisible = 'no' ) ").toString();
                sql = new StringBuffer().append(sql).append("    AND ").append(buildExcludeCondition("q.notSupported", platform)).toString();
                sql = new StringBuffer().append(sql).append("    AND qpr.role_name in ").append(user.getRoleList()).toString();
                resultSet = session.executeQuery(sql);
            } else {
                // Any other category string is taken as a category ID, and numericId throws
                // SQLException for non-numeric input before the query runs. The parameter
                // operation is left-joined so that views without one still appear, ordered as in
                // the table branch.
                sql = new StringBuffer().append("SELECT DISTINCT ").append("   q.ID AS \"Id\", ").toString();
                sql = new StringBuffer().append(sql).append("   e.name AS \"Entity\", ").toString();
                sql = new StringBuffer().append(sql).append("   e.displayName AS \"___displayName\", ").toString();
                sql = new StringBuffer().append(sql).append("   e.name AS \"Table\", ").toString();
                sql = new StringBuffer().append(sql).append("   q.name AS \"View\", ").toString();
                sql = new StringBuffer().append(sql).append("   q.name AS \"viewName\", ").toString();
                sql = new StringBuffer().append(sql).append("   q.menuName AS \"menuName\", ").toString();
                sql = new StringBuffer().append(sql).append("   q.isSecure AS \"isSecure\", ").toString();
                sql = new StringBuffer().append(sql).append("   q.isSlow AS \"isSlow\", ").toString();
                sql = new StringBuffer().append(sql).append("   q.isCacheable AS \"isCacheable\", ").toString();
                sql = new StringBuffer().append(sql).append("   q.shortDescription AS \"shortDescription\", ").toString();
                sql = new StringBuffer().append(sql).append("   par.ID AS \"paramOpId\", ").toString();
                sql = new StringBuffer().append(sql).append("   par.code AS \"paramOpCode\" ").toString();
                sql = new StringBuffer().append(sql).append(" FROM entities e ").toString();
                sql = new StringBuffer().append(sql).append(", queries q ").toString();
                sql = new StringBuffer().append(sql)
                        .append("     LEFT JOIN operations par ON e.name = par.table_name AND q.paramOperID = par.ID ")
                        .toString();
                sql = new StringBuffer().append(sql).append(", queries_per_role qpr ").toString();
                sql = new StringBuffer().append(sql).append(" WHERE e.name = q.table_name AND e.type IN ( 'table' ) ").toString();
                sql = new StringBuffer().append(sql).append("    AND ( q.isInvisible IS NULL OR q.isInvisible = 'no' ) ").toString();
                sql = new StringBuffer().append(sql).append("    AND q.categoryID = ").append(numericId(category)).toString();
                sql = new StringBuffer().append(sql).append("    AND ").append(buildExcludeCondition("q.notSupported", platform)).toString();
                sql = new StringBuffer().append(sql).append("    AND qpr.queryID = q.ID AND qpr.role_name in ").append(user.getRoleList()).toString();
                sql = new StringBuffer().append(sql).append(" ORDER BY e.displayName, q.ID").toString();
                resultSet = session.executeQuery(sql);
            }
        }

    }
}
