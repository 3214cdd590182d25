package com.solravio.beans;

import java.util.Iterator;
import java.util.Map;

/**
 * A bean whose properties are added and removed at run time, kept in the order they were added.
 */
public interface DynamicPropertySet {

    void add(DynamicProperty property);

    DynamicProperty getProperty(String name);

    Object getValue(String name);

    void setValue(String name, Object value);

    /**
     * Puts the property in the place of the one named; false when there is none.
     */
    boolean replaceWith(String name, DynamicProperty property);

    DynamicProperty remove(String name);

    int size();

    Iterator nameIterator();

    Iterator propertyIterator();

    /**
     * The names and values, in order, as a map.
     */
    Map asMap();
}
