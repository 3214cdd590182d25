/*
 * Runs the query through the QueryRecordAdapter constructor, which can throw NoRecordException or
 * SQLException.
 */
package com.solravio.core;

import java.sql.SQLException;

public class SimpleQuery extends QueryRecordAdapter {
    public SimpleQuery(DatabaseSession connector, String queryString) throws NoRecordException, SQLException {
        super(connector, queryString);
    }
}
