/*
 * Maps beautifier names to class names behind one lock; load merges rows into the map without
 * clearing it first, so clear must be called to drop old entries.
 */
package com.solravio.core.cache;

import java.util.HashMap;
import java.util.Map;

/**
 * Beautifier names and their class names (rows of queryBeautifiers).
 */
public class BeautifierCache {
    private final Map classes = new HashMap();

    public synchronized Object get(String name) {
        return classes.get(name);
    }

    public synchronized void put(String name, String className) {
        classes.put(name, className);
    }

    /**
     * rows: Object[] {name, class name} each.
     */
    public synchronized void load(Object[] rows) {
        for (int i = 0; i < rows.length; i++) {
            Object[] row = (Object[]) rows[i];
            // A null class name is kept as null, which get cannot tell from an unknown name.
            classes.put(String.valueOf(row[0]), row[1] == null ? null : String.valueOf(row[1]));
        }
    }

    public synchronized void clear() {
        classes.clear();
    }
}
