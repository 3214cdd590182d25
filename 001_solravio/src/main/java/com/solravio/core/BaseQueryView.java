/*
 * Holds one query's definition as plain strings taken from a single result row. populateFromQuery
 * runs the SQL and hands the open result to populateFromRow, which copies each alias through read,
 * so an alias the SQL lacks leaves only that field null. When no query text was read,
 * resolveDisplayColumn falls back to buildSelectSql, which fills in a definition that selects
 * every record of the table. The flag methods derive the view's kind and behaviour from these
 * strings, and querySql is separate state that callers set themselves.
 */
package com.solravio.core;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

/**
 * The definition and the user's settings of one query, read by a dialect's query info from the
 * queries, entities and querySettings tables.
 */
public class BaseQueryView {
    /**
     * isNamed is true only when this is non-null; buildSelectSql leaves it untouched, so a
     * fallback definition stays unnamed unless a row was read first.
     */
    protected String fetchedQueryId;
    protected String mergeToID;
    protected String query;
    protected String viewName;
    protected String viewDisplayName;
    protected String viewType;
    protected String tableName;
    protected String isSecure;
    protected String isSlow;
    protected String isCacheable;
    protected String isReplicated;
    protected String messageWhenEmpty;
    protected String primaryKeyColumn;
    protected String entityName;
    protected String entityType;
    protected String maxRecordsPerPage;
    protected String maxRecordsPerPrintPage;
    protected String maxRecordsInDropDown;
    protected String autoRefresh;
    protected String colorSchemeId;
    protected String beautifier;
    protected String querySettingsRecId;
    protected String querySettingsOperationId;
    protected String hasQuickFilter;
    protected String rootCategoryId;
    protected String columnSettingsOperationId;
    protected String interfaceCommentsOperationId;

    /**
     * Reads the first row of sql into the fields, by the aliases of the dialects' query info SQL.
     */
    protected void populateFromQuery(DatabaseSession session, String sql, UserContext user, String context,
            String platform, Map params) throws QueryRecordAdapter.NoRecordException, SQLException {
        ResultSet rs = session.executeQuery(sql);
        try {
            // The finally block closes the result even when populateFromRow throws
            // NoRecordException for an empty result.
            populateFromRow(rs, sql);
        } finally {
            session.closeResultSet(rs);
        }
    }

    /**
     * Reads the first row of rs (the result of sql) into the fields.
     */
    protected void populateFromRow(ResultSet rs, String sql) throws QueryRecordAdapter.NoRecordException, SQLException {
        // Only the first row is read and any further rows are ignored; an empty result throws
        // instead of leaving every field null.
        if (!rs.next()) {
            throw new QueryRecordAdapter.NoRecordException("No query definition, sql query is " + sql);
        }
        // Each alias is read independently, so a dialect's SQL that omits some aliases still fills
        // the others, and the omitted ones become null.
        fetchedQueryId = read(rs, "fetchedQueryId");
        mergeToID = read(rs, "mergeToID");
        query = read(rs, "query");
        viewName = read(rs, "viewName");
        viewDisplayName = read(rs, "viewDisplayName");
        viewType = read(rs, "viewType");
        tableName = read(rs, "tableName");
        isSecure = read(rs, "isSecure");
        isSlow = read(rs, "isSlow");
        isCacheable = read(rs, "isCacheable");
        isReplicated = read(rs, "isReplicated");
        messageWhenEmpty = read(rs, "messageWhenEmpty");
        primaryKeyColumn = read(rs, "primaryKeyColumn");
        entityName = read(rs, "entityName");
        entityType = read(rs, "entityType");
        maxRecordsPerPage = read(rs, "maxRecordsPerPage");
        maxRecordsPerPrintPage = read(rs, "maxRecordsPerPrintPage");
        // The field name and the alias differ here, so renaming either side must keep this
        // mapping.
        maxRecordsInDropDown = read(rs, "maxRecordsInDynamicDropDown");
        autoRefresh = read(rs, "autoRefresh");
        colorSchemeId = read(rs, "colorSchemeId");
        beautifier = read(rs, "beautifier");
        querySettingsRecId = read(rs, "querySettingsRecId");
        querySettingsOperationId = read(rs, "querySettingsOperationId");
        hasQuickFilter = read(rs, "hasQuickFilter");
        rootCategoryId = read(rs, "rootCategoryId");
        columnSettingsOperationId = read(rs, "columnSettingsOperationId");
        interfaceCommentsOperationId = read(rs, "interfaceCommentsOperationId");
    }

    /**
     * Any SQLException yields null, so a missing alias and a failed read of a present column look
     * the same to callers.
     */
    private static String read(ResultSet rs, String alias) {
        try {
            return rs.getString(alias);
        } catch (SQLException e) {
            return null;
        }
    }

    /**
     * Takes the default definition of table when no stored query was found.
     */
    public void resolveDisplayColumn(DatabaseSession session, String entity, String queryName, String table, Map params) {
        // Only table is used for the fallback; entity, queryName and params are ignored, and a
        // query that was already read is kept.
        if (query == null) {
            buildSelectSql(session, null, null, table, params);
        }
    }

    /**
     * The default definition where the entity has no stored query: all records of its table.
     */
    protected void buildSelectSql(DatabaseSession session, UserContext user, String platform, String entity, Map params) {
        // Overwrites only the names and the query text, leaving flags, page sizes and
        // primaryKeyColumn as they were; for entity "orders" the query becomes "SELECT * FROM
        // orders", with the name inserted unquoted.
        viewName = "All records";
        viewDisplayName = viewName;
        tableName = entity;
        entityName = entity;
        query = "SELECT * FROM " + entity;
    }

    public String getFetchedQueryId() { return fetchedQueryId; }
    public String getQuery() { return query; }
    public String getViewName() { return viewName; }
    public String getViewDisplayName() { return viewDisplayName; }
    public String getTableName() { return tableName; }
    public String getMessageWhenEmpty() { return messageWhenEmpty; }
    public String getPrimaryKeyColumn() { return primaryKeyColumn; }
    public String getEntityName() { return entityName; }
    public String getMaxRecordsPerPage() { return maxRecordsPerPage; }
    public String getAutoRefresh() { return autoRefresh; }
    public String getColorSchemeId() { return colorSchemeId; }
    public String getBeautifier() { return beautifier; }
    public String getQuerySettingsRecId() { return querySettingsRecId; }
    public String getQuerySettingsOperationId() { return querySettingsOperationId; }
    public String getRootCategoryId() { return rootCategoryId; }
    public String getColumnSettingsOperationId() { return columnSettingsOperationId; }
    public String getInterfaceCommentsOperationId() { return interfaceCommentsOperationId; }
    /**
     * Any non-null value counts as having a quick filter, including "no" or an empty string.
     */
    public boolean hasQuickFilter() { return hasQuickFilter != null; }
    /**
     * These flags match lowercase "yes" exactly, so "Yes" or "YES" reads as false.
     */
    public boolean isSlow() { return "yes".equals(isSlow); }
    public boolean isReplicated() { return "yes".equals(isReplicated); }
    public boolean isCustom() { return "custom".equals(viewType); }

    // members for the query page
    protected String querySql;
    public String getQuerySql() { return querySql; }
    public void setQuerySql(String sql) { querySql = sql; }
    /**
     * Counting is skipped exactly when the view is marked slow.
     */
    public boolean skipsCounting() { return isSlow(); }
    public boolean isNamed() { return fetchedQueryId != null; }
    public boolean isTwoDimensional() { return "2D".equalsIgnoreCase(viewType); }
    /**
     * Classification by viewType: null is unknown, "custom" (exact case) is custom, "2D" in any
     * case is two-dimensional, and any other non-null value such as "list" is one-dimensional.
     */
    public boolean isOneDimensionalUnknown() { return viewType == null; }
    public boolean isOneDimensional() { return viewType != null && !isCustom() && !isTwoDimensional(); }
}
