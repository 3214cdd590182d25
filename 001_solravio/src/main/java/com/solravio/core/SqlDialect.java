package com.solravio.core;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

/**
 * The SQL of one database product, as returned by DatabaseSession.getDialect().
 */
public interface SqlDialect {
    /**
     * Limits sql to count rows from first; returns 0 when the query was left unchanged.
     */
    int applyLimit(StringBuffer sql, long first, long count);

    String quoteIdentifier(String identifier);

    String concatExpressions(String[] expressions);

    String currentTimestamp();

    String currentDate();

    /**
     * "INSERT INTO table( " plus the id column where the database draws ids from a sequence.
     */
    String insertInto(String table, String idColumn);

    /**
     * " VALUES( " plus the next sequence value where insertInto named the id column.
     */
    String valuesClause();

    String getLastInsertId(Connection connection) throws SQLException;

    String getLastInsertId(Connection connection, String table, String idColumn) throws SQLException;

    /**
     * Restricts sql to the records of entity in one category, or to the uncategorized ones.
     */
    String categoryLink(String sql, String entity, String primaryKey, String categoryId,
            boolean uncategorized, String classificationsTable);

    Map lookupReferences(String requestKey, UserContext user, String table, String columnsInList) throws SQLException;

    BaseViewList createViewList(UserContext user, String context, String platform) throws SQLException;

    BaseQueryView createQueryView(UserContext user, String context, String platform, String queryId,
            String entity, String queryName, Map params) throws SQLException;

    OperationRecordReader createOperationsList(UserContext user, String context, String platform,
            String table, String queryId) throws SQLException;

    CategoryHierarchy loadHierarchy(UserContext user, String categoryId, String entity) throws SQLException;

    /**
     * column as the database stores an unquoted name (upper or lower case).
     */
    String resolveColumnName(String column);
}
