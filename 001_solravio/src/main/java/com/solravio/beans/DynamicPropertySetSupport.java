package com.solravio.beans;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * DynamicPropertySet over a map of the properties by name.
 */
public class DynamicPropertySetSupport implements DynamicPropertySet {

    protected LinkedHashMap properties = new LinkedHashMap();

    /**
     * A property with the same name as one present replaces it in its place.
     */
    public void add(DynamicProperty property) {
        properties.put(property.getName(), property);
    }

    public DynamicProperty getProperty(String name) {
        return (DynamicProperty) properties.get(name);
    }

    /**
     * Null when there is no such property.
     */
    public Object getValue(String name) {
        DynamicProperty property = getProperty(name);
        return property == null ? null : property.getValue();
    }

    /**
     * A name not present is added as a new property of the value's class.
     */
    public void setValue(String name, Object value) {
        DynamicProperty property = getProperty(name);
        if (property == null) {
            add(new DynamicProperty(name, value == null ? Object.class : value.getClass(), value));
        } else {
            property.setValue(value);
        }
    }

    public boolean replaceWith(String name, DynamicProperty property) {
        if (!properties.containsKey(name)) {
            return false;
        }
        ArrayList list = new ArrayList(properties.values());
        list.set(new ArrayList(properties.keySet()).indexOf(name), property);
        properties.clear();
        for (Iterator i = list.iterator(); i.hasNext();) {
            add((DynamicProperty) i.next());
        }
        return true;
    }

    public DynamicProperty remove(String name) {
        return (DynamicProperty) properties.remove(name);
    }

    public int size() {
        return properties.size();
    }

    public Iterator nameIterator() {
        return properties.keySet().iterator();
    }

    public Iterator propertyIterator() {
        return properties.values().iterator();
    }

    public Map asMap() {
        Map map = new LinkedHashMap();
        for (Iterator i = propertyIterator(); i.hasNext();) {
            DynamicProperty property = (DynamicProperty) i.next();
            map.put(property.getName(), property.getValue());
        }
        return map;
    }
}
