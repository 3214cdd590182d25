/*
 * Collects a query's SQL text, a generated query and row insert statements, then stores them as a
 * cache entry. saveCachedQuery inserts the cachedQueries row, completes generatedQuery with a
 * filter on the new ID and recNo ordering, and updates that row. It then runs each collected
 * insert with the ID appended as its last value. setGeneratedQuery and all addInsertStatement
 * calls must come before saveCachedQuery; because saveCachedQuery rewrites generatedQuery, a
 * second call appends the filter again.
 */
package com.solravio.query;

import com.solravio.core.DatabaseSession;
import com.solravio.core.SqlUtil;
import com.solravio.core.UserContext;
import com.solravio.logging.Logger;
import com.solravio.logging.LoggingHandle;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class QueryCacheWriter {
    private static LoggingHandle log = Logger.getHandle("com.solravio.enterprise.query.CacheSqlStatements");
    private String sqlQuery;
    private String generatedQuery = null;
    /**
     * Each entry is an INSERT lacking its last value and closing parenthesis; for example, INSERT
     * ... VALUES (1,'x' becomes INSERT ... VALUES (1,'x',42) when the cache ID is 42.
     */
    private List insertStatements = new ArrayList();

    public QueryCacheWriter(String sqlQuery) {
        this.sqlQuery = sqlQuery;
    }

    public void setGeneratedQuery(String generatedQuery) {
        this.generatedQuery = generatedQuery;
    }

    public void addInsertStatement(String insertStatement) {
        insertStatements.add(insertStatement);
    }

    public String saveCachedQuery(
        DatabaseSession database,
        String tableName,
        String queryName,
        UserContext userContext,
        String tablePrefix
    ) throws SQLException {
        String cachedQueriesTable = tablePrefix + "cachedQueries";
        String idToInsert = buildCacheRow(database, cachedQueriesTable, tableName, queryName, userContext);
        // The ID is quoted as a string only when the ID column is not numeric.
        boolean quoteID = SqlUtil.isNumericColumn(database, cachedQueriesTable, "ID");
        String cachedQueryID = database.executeInsert(idToInsert);
        String idQuoted = SqlUtil.quote(database, cachedQueryID, !quoteID);
        // The filter is added after the row was inserted with the unfiltered text, since the ID it
        // needs exists only after the insert.
        generatedQuery = generatedQuery + " WHERE cachedQueryID = " + idQuoted + " ORDER BY recNo";
        String updateStatement = "UPDATE " + cachedQueriesTable + " SET generatedQuery = " + SqlUtil.quote(database, generatedQuery, true) + " WHERE ID = " + idQuoted;
        database.executeUpdate(updateStatement);
        Iterator iter = insertStatements.iterator();

        while (iter.hasNext()) {
            String entityToInsert = iter.next() + "," + cachedQueryID + ")";

            try {
                database.executeUpdate(entityToInsert);
            } catch (Exception ex) {
                Logger.debug(log, entityToInsert);
                Logger.error(log, "When inserting into cache tables", ex);
                // the partly written cache goes, else the next request finds and serves it
                QueryCache.deleteCache(database, tablePrefix, idQuoted);
                // SQL failures are rethrown as they are; other exceptions are wrapped with the
                // same message.
                throw ex instanceof SQLException ? (SQLException) ex : new SQLException("When inserting into cache tables", ex);
            }
        }

        return cachedQueryID;
    }

    /**
     * Builds the cachedQueries INSERT with the table name, query name, both query texts and the
     * user name quoted as strings, and with recordsFetched set to NULL.
     */
    private String buildCacheRow(
        DatabaseSession database,
        String cachedQueriesTable,
        String tableName,
        String queryName,
        UserContext userContext
    ) throws SQLException {
        return QueryCache.buildInsertSqlWithId(
            database,
            cachedQueriesTable,
            SqlUtil.toMap(
                new String[][] {
                    {
                        "table_name",
                        SqlUtil.quote(database, tableName, true)
                    },
                    {
                        "name",
                        SqlUtil.quote(database, queryName, true)
                    },
                    {
                        "recordsFetched",
                        "NULL"
                    },
                    {
                        "sqlQuery",
                        SqlUtil.quote(database, sqlQuery, true)
                    },
                    {
                        "generatedQuery",
                        SqlUtil.quote(database, generatedQuery, true)
                    },
                    {
                        "whoInserted___",
                        SqlUtil.quote(database, userContext.getUserName(), true)
                    }
                }
            ),
            false
        );
    }
}
