package com.solravio.web;

import com.solravio.model.Property;

import java.util.Iterator;

/**
 * Base of the tabular renderers: the rows (beans) to show and the show mode of their properties.
 */
public class WebTabularPropertyInspector {
    protected Iterator beanIterator;

    /**
     * @param rows the beans to show, one per row; null forgets the rows
     */
    public void explore(Iterator rows) {
        beanIterator = rows;
    }

    public int getPropertyShowMode() {
        return Property.SHOW_USUAL;
    }
}
