/*
 * Stores request-style parameters as strings or string arrays keyed by name, and serves them as
 * single values, arrays or hashtable snapshots. The map constructor normalizes arbitrary values:
 * nulls are dropped, strings and string arrays are kept as they are, and other arrays and objects
 * become string arrays or strings through SqlUtil.toStringValue. For example, an Integer array of
 * 1 and 2 is stored as a two-element string array.
 */
package com.solravio.core;

import java.lang.reflect.Array;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

public class ParameterMap implements SettingsStore {
    private Map parameters = new HashMap();
    Hashtable cache = null;

    public ParameterMap() {}

    public ParameterMap(Map params) {
        if(params == null) return;
        for(Iterator i=params.entrySet().iterator();i.hasNext();) {
            Map.Entry e = (Map.Entry)i.next();
            Object key = e.getKey();
            Object value = e.getValue();
            if(value == null) continue;
            if(value instanceof String || value instanceof String[]) {
                parameters.put(key, value);
            } else if(value.getClass().isArray()) {
                String array[] = new String[Array.getLength(value)];
                for(int j=0;j<array.length;j++) {
                    Object el = Array.get(value, j);
                    array[j] = SqlUtil.toStringValue(el);
                }
                parameters.put(key, array);
            } else {
                parameters.put(key, SqlUtil.toStringValue(value));
            }
        }
    }

    public void remove(String key) {
        parameters.remove(key);
    }

    /**
     * Returns the first value of a multi-valued key; getValues wraps a single string in a
     * one-element array, so both stored shapes read the same.
     */
    public String get(String key) {
        String []values = getValues(key);
        if(values == null) return null;
        return values[0];
    }

    /**
     * Values that SqlUtil.isEmpty treats as empty come back as null, so callers only see absent or
     * non-empty settings.
     */
    public String getSetting(String name) {
        String o = get(name);
        return SqlUtil.isEmpty(o) ? null : o;
    }

    public String []getValues(String key) {
        Object o = parameters.get(key);
        if(o == null) return null;
        else if(!(o instanceof String[])) {
            o = new String[] { (String)o };
        }
        return (String[])o;
    }

    public void put(String key, String value) {
        parameters.put(key, value);
    }

    public void putValues(String key, String []value) {
        parameters.put(key, value);
    }

    /**
     * A new table on each call, holding the stored values as they are, so multi-valued keys stay
     * arrays.
     */
    public Hashtable getAll() {
        return new Hashtable(parameters);       
    }

    /**
     * Built once and returned on every later call, so later put, putValues or remove calls do not
     * show up in it. Internal parameters are left out, and each key keeps its first value only.
     */
    public Hashtable getAllRaw() {
        if(cache != null) return cache;
        cache = new Hashtable();
        for(Iterator i=parameters.keySet().iterator();i.hasNext();) {
            String key = (String) i.next();
            if(RequestParams.isInternalParameter(key)) continue;
            String value = get(key);
            cache.put(key, value);
        }
        return cache;
    }
}
