/*
 * Supplies plain ANSI-style SQL fragments and null or no-op answers for features a database lacks,
 * which the dialects may override. The four class fields pick what the factory methods build: each
 * call passes the shared session and the caller's arguments, in a fixed order, to that class's
 * constructor by reflection. These fields must be set before any factory method runs.
 */
package com.solravio.core;

import java.lang.reflect.InvocationTargetException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * Base of the dialects in com.solravio.database. Each dialect sets the four classes that the
 * factories build: views list, operations list, query info and category navigation list.
 */
public abstract class DatabaseAnalyzer implements SqlDialect {
    /**
     * Shared with every object the factories build; it also serves the metadata lookups and
     * getLastInsertId().
     */
    protected DatabaseSession session;
    protected Class viewsListClass;
    protected Class operationsListClass;
    protected Class queryInfoClass;
    protected Class categoryListClass;

    protected DatabaseAnalyzer(DatabaseSession session) {
        this.session = session;
    }

    /**
     * Leaves sql untouched and reports 0 because the base has no limit syntax, in keeping with
     * isLimitSupported() returning false.
     */
    public int applyLimit(StringBuffer sql, long first, long count) {
        return 0;
    }

    public String quoteIdentifier(String identifier) {
        return "\"" + identifier + "\"";
    }

    public String concatExpressions(String[] expressions) {
        // For example, {"a", "b"} gives "a || b".
        return String.join(" || ", expressions);
    }

    public String currentTimestamp() {
        return "CURRENT_TIMESTAMP";
    }

    public String currentDate() {
        return "CURRENT_DATE";
    }

    public String coalesceToText(String expression) {
        return "COALESCE( " + expression + ", '' )";
    }

    public String nvlChain(String[] expressions) {
        // For example, {"a", "b"} gives "COALESCE( a, b )".
        return "COALESCE( " + String.join(", ", expressions) + " )";
    }

    /**
     * Null where the database has no such function.
     */
    public String encrypt(String value, String key) {
        return null;
    }

    public String decrypt(String value, String key) {
        return null;
    }

    public String blobLength(String column) {
        return "LENGTH( " + column + " )";
    }

    public String fullTextMatch(String column, String text) {
        return null;
    }

    public boolean isLimitSupported() {
        return false;
    }

    public boolean isSimpleIdentifier(String name) {
        // The name must start with a letter or underscore, followed by letters, digits or
        // underscores. "_x1" passes; "1x", "a-b" and null fail.
        return name != null && name.matches("[A-Za-z_][A-Za-z_0-9]*");
    }

    public String insertInto(String table, String idColumn) {
        // The base names no id column, so valuesClause() adds no sequence value to match.
        return "INSERT INTO " + table + "( ";
    }

    public String valuesClause() {
        return " VALUES( ";
    }

    public String getLastInsertId(Connection connection) throws SQLException {
        return null;
    }

    /**
     * The base ignores table and idColumn and relies on the connection alone.
     */
    public String getLastInsertId(Connection connection, String table, String idColumn) throws SQLException {
        return getLastInsertId(connection);
    }

    public String getLastInsertId() throws SQLException {
        return getLastInsertId(session.getConnection());
    }

    /**
     * The query plan of query, or null where the database cannot explain.
     */
    public ResultSet explain(String query) throws SQLException {
        return null;
    }

    public String categoryLink(String sql, String entity, String primaryKey, String categoryId,
            boolean uncategorized, String classificationsTable) {
        return sql;
    }

    public Map lookupReferences(String requestKey, UserContext user, String table, String columnsInList) throws SQLException {
        return new HashMap();
    }

    /**
     * Runs a table_refs query with the aliases columnsFrom, tableTo, columnsTo, query, ID, qname
     * and maps each columnsFrom to the row's values in that order.
     */
    protected Map queryReferences(String requestKey, UserContext user, String sql) throws SQLException {
        // Each row's six columns are read as text in the alias order and keyed by columnsFrom.
        // When two rows share a columnsFrom, the later row wins.
        Map result = new HashMap();
        ResultSet rs = session.executeQuery(sql);
        try {
            while (rs.next()) {
                String[] row = new String[6];
                for (int i = 0; i < row.length; i++) {
                    row[i] = rs.getString(i + 1);
                }
                result.put(row[0], row);
            }
        } finally {
            // Closed through the session even when reading a row throws.
            session.closeResultSet(rs);
        }
        return result;
    }

    public String resolveColumnName(String column) {
        try {
            java.sql.DatabaseMetaData meta = session.getConnection().getMetaData();
            // The upper-case check comes first. A database that reports neither case keeps the
            // name as given, e.g. "Name" stays "Name".
            return meta.storesUpperCaseIdentifiers() ? column.toUpperCase()
                    : meta.storesLowerCaseIdentifiers() ? column.toLowerCase() : column;
        } catch (SQLException e) {
            // When the metadata cannot be read, the name is returned unchanged rather than failing
            // the caller.
            return column;
        }
    }

    public BaseViewList createViewList(UserContext user, String context, String platform) throws SQLException {
        return (BaseViewList) create(viewsListClass, new Object[] {session, user, context, platform});
    }

    public BaseQueryView createQueryView(UserContext user, String context, String platform, String queryId,
            String entity, String queryName, Map params) throws SQLException {
        return (BaseQueryView) create(queryInfoClass,
                new Object[] {session, user, context, platform, queryId, entity, queryName, params});
    }

    public OperationRecordReader createOperationsList(UserContext user, String context, String platform,
            String table, String queryId) throws SQLException {
        return (OperationRecordReader) create(operationsListClass,
                new Object[] {session, user, context, platform, table, queryId});
    }

    public CategoryHierarchy loadHierarchy(UserContext user, String categoryId, String entity) throws SQLException {
        return (CategoryHierarchy) create(categoryListClass, new Object[] {session, user, entity, categoryId});
    }

    private static Object create(Class type, Object[] args) throws SQLException {
        try {
            // The first public constructor is taken. getConstructors() returns them in no set
            // order, so each built class needs exactly one, with parameters matching args in
            // order.
            return type.getConstructors()[0].newInstance(args);
        } catch (InvocationTargetException e) {
            // A SQLException thrown inside the constructor reaches the caller as itself. Any other
            // cause is wrapped.
            if (e.getCause() instanceof SQLException) {
                throw (SQLException) e.getCause();
            }
            throw new SQLException(e.getCause());
        } catch (ReflectiveOperationException e) {
            // Covers classes that cannot be instantiated or accessed, and wrong argument types.
            throw new SQLException(e);
        }
    }
}
