package com.solravio.core;

import java.util.Hashtable;
import java.util.Map;

import javax.sql.DataSource;

/**
 * Sessions over data sources (pools) that the program registers under a name itself, found
 * without JNDI. A daemon whose data source name is registered here uses it; any other name is a
 * JNDI name (JndiConnection).
 */
public class DataSourceFactory extends JndiConnection {
    private static final Map sources = new Hashtable();

    public static void register(String name, DataSource source) {
        sources.put(name, source);
    }

    public static boolean supports(String name) {
        return sources.containsKey(name);
    }

    protected DataSource lookup(String name) {
        return (DataSource) sources.get(name);
    }
}
