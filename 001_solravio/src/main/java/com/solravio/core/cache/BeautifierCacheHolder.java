package com.solravio.core.cache;

/**
 * The one BeautifierCache of the application.
 */
public class BeautifierCacheHolder {
    private static final BeautifierCache instance = new BeautifierCache();

    public static BeautifierCache getInstance() {
        return instance;
    }
}
