/*
 * On first use, turns each JVM system property into a two-column record named Property and Value,
 * both typed as String. The list is sized to the property count, count is set before trimming, and
 * rows follow the hash order of the property set, not key order. Any failure building a record is
 * rethrown as a RuntimeException carrying only the message.
 */
package com.solravio.query;

import com.solravio.core.DatabaseSession;
import com.solravio.core.SettingsStore;
import com.solravio.core.UserContext;
import com.solravio.beans.DynamicProperty;
import com.solravio.beans.DynamicPropertySet;
import com.solravio.beans.DynamicPropertySetSupport;

import java.beans.IntrospectionException;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

public class SystemPropertiesIterator extends LazyRowIterator {
    public SystemPropertiesIterator(
        UserContext bean,
        SettingsStore properties,
        DatabaseSession session,
        long start,
        long stop) {
        super(bean, properties, session, start, stop);
    }

    protected void load() {
        Properties pmap = System.getProperties();
        RowIterator.RangeList arrayList = new RowIterator.RangeList(pmap.size());
        for (Iterator i = pmap.entrySet().iterator(); i.hasNext();) {
            try {
                Map.Entry me = (Map.Entry) i.next();
                DynamicPropertySet rec = new DynamicPropertySetSupport();
                rec.add(
                    new DynamicProperty(
                        "Property",
                        String.class,
                        me.getKey()));
                rec.add(
                    new DynamicProperty(
                        "Value",
                        String.class,
                        me.getValue()));
                arrayList.add(rec);
            } catch (Exception ie) {
                throw new RuntimeException(ie.getMessage());
            }
        }
        count = arrayList.size();
        arrayList.trim();
        iterator = arrayList.iterator();
    }
}
