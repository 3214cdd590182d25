package com.solravio.core;

import com.solravio.beans.DynamicProperty;
import com.solravio.beans.JDBCRecordAdapter;

import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * The record over a row that the query iterators and QueryRecordAdapter extend.
 */
public class PropertyHolder2 extends JDBCRecordAdapter {
    public PropertyHolder2() {
    }

    /**
     * Gives the properties of a metadata record their column names as display names where they
     * have none.
     */
    public static void populateProperties(DatabaseSession session, Vector properties, Map propHash) {
        for (Iterator i = properties.iterator(); i.hasNext();) {
            DynamicProperty property = (DynamicProperty) i.next();
            if (property.getDisplayName() == null) {
                property.setDisplayName(property.getName());
            }
        }
    }
}
