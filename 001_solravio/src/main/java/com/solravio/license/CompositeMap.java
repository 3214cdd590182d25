package com.solravio.license;

import java.util.AbstractMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Read-only view over several maps: a key is looked up in the maps in the given order and the
 * first map that has it wins.
 */
public class CompositeMap extends AbstractMap {

    private final Map[] maps;

    public CompositeMap(Map... maps) {
        this.maps = maps;
    }

    public boolean containsKey(Object key) {
        for (int i = 0; i < maps.length; i++) {
            if (maps[i] != null && maps[i].containsKey(key)) {
                return true;
            }
        }
        return false;
    }

    public Object get(Object key) {
        for (int i = 0; i < maps.length; i++) {
            if (maps[i] != null && maps[i].containsKey(key)) {
                return maps[i].get(key);
            }
        }
        return null;
    }

    public Set entrySet() {
        Map all = new LinkedHashMap();
        for (int i = maps.length - 1; i >= 0; i--) {
            if (maps[i] != null) {
                all.putAll(maps[i]);
            }
        }
        return all.entrySet();
    }

}
