package com.solravio.license;

import java.util.AbstractMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * View over several maps: a key is looked up in the maps in the given order and the first map that
 * has it wins; put goes to the first map.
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

    public Object put(Object key, Object value) {
        return maps[0].put(key, value);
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
