package com.solravio.query;

import com.solravio.core.DatabaseSession;
import com.solravio.core.SettingsStore;
import com.solravio.core.UserContext;
import com.solravio.beans.DynamicProperty;
import com.solravio.beans.DynamicPropertySet;

import java.util.HashMap;
import java.util.Iterator;

/**
 *  Merges rows of update sets into base rows with the same value
 *  of the first property
 */
public class MergedPropertySet extends LazyRowIterator {

    // members
    //--------------------------------------------------------------------------------------------------------------------
    /**
     *  Rows which updates properties or join fragments of rows
     */
    protected RowIterator updateSets;

    /**
     *  Rows with target content
     */
    protected RowIterator baseSets;

    /**
     *  Rows indexed by primary key
     */
    protected HashMap setsByKey = new HashMap();

    // implementation
    //--------------------------------------------------------------------------------------------------------------------
    /**
     *  Creates table iterator
     *
     *  @param updateSets sets with updates of given template
     *  @param baseSets base sets of given template
     */
    public MergedPropertySet(RowIterator updateSets, RowIterator baseSets, UserContext user, SettingsStore input, DatabaseSession session, long start, long end) {
        super(user, input, session, start, end);

        this.updateSets = updateSets;
        this.baseSets = baseSets;
    }


    /**
     *  Loads rows from all given set and merge them first by
     *  primary key and then just by property name.
     *  Properties of update rows override properties of base rows.
     */
    protected void load() {

        RowIterator.RangeList list = new RowIterator.RangeList(100);

        //
        //  load all base rows indexed by primary key value
        //
        while (baseSets.hasNext()) {
            DynamicPropertySet binding = (DynamicPropertySet) baseSets.next();
            // The first property is the key, so every base row needs at least one property. With
            // duplicate keys the map keeps the last row, but the list keeps all of them.
            Object key = ((DynamicProperty) binding.propertyIterator().next()).getValue();
            setsByKey.put(key, binding);

            list.add(binding);
        }

        //
        //  first updated row, used as template for all base rows
        //
        DynamicPropertySet template = null;

        //
        //  apply update sets by key
        //
        while (updateSets.hasNext()) {
            DynamicPropertySet binding = (DynamicPropertySet) updateSets.next();

            Iterator it = binding.propertyIterator();
            it.hasNext();
            // The hasNext() result is ignored, so every update row must have at least one
            // property.
            DynamicProperty key = (DynamicProperty) it.next();
            Object value = key.getValue();

            // Keys match by equals and hashCode, so the key types must agree in both sets; Integer
            // 1 does not match Long 1.
            DynamicPropertySet dsh = (DynamicPropertySet) setsByKey.get(value);

            //
            //  skip record which is out of base set
            //
            if (dsh == null) {
                continue;
            }


            //
            //  replace properties of the base row or add missing ones
            //
            while (it.hasNext()) {
                DynamicProperty property = (DynamicProperty) it.next();
                String name = property.getName();

                // Update properties override base ones with the same name. When replaceWith
                // reports no such property, the update property is appended.
                if (!dsh.replaceWith(name, property)) {
                    dsh.add(property);
                }
            }

            if (template == null) {
                // The first base row that got an update defines the full column set used for
                // padding below.
                template = dsh;
            }
        }

        //
        //  paranoja: no update sets or no updates
        //
        if (template != null) {

            //
            //  add empty properties to all base rows
            //
            int size = list.size();
            // Padding runs only when at least one update matched, so unmatched base rows gain the
            // template's columns.
            for (int idx = 0; idx < size; idx++) {
                DynamicPropertySet curr = (DynamicPropertySet) list.get(idx);

                Iterator it = template.propertyIterator();
                while (it.hasNext()) {
                    DynamicProperty property = (DynamicProperty) it.next();
                    String name = property.getName();

                    if (curr.getProperty(name) != null) {
                        continue;
                    }

                    Class type = property.getType();
                    // Each stub keeps the template's descriptor and type but no value.
                    DynamicProperty stub = new DynamicProperty(property.getDescriptor(), type);
                    curr.add(stub);
                }
            }
        }


        //
        //  commits
        //
        count = list.size();

        list.trim();
        iterator = list.iterator();
    }
    
    /**
     *  Sets limit of the current query
     *  
     *  @param limit new limit
     */
    public void setLimit(long limit) {
        // The limit is passed to both source iterators, so the merged row count depends on how
        // many base rows they return.
        updateSets.setLimit(limit);
        baseSets.setLimit(limit);
    }
}
