/*
 * Base for SQL dialects: each subclass keeps the session and user context passed to the
 * constructor and implements translateQuery.
 */
package com.solravio.core;

public abstract class AbstractDialect {    
    protected DatabaseSession connector;
    protected UserContext context;

    public AbstractDialect(DatabaseSession connector, UserContext context) {
        this.connector = connector;
        this.context = context;
    }

    public abstract String translateQuery(String sql);

}
