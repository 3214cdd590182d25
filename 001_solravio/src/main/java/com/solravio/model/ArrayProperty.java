package com.solravio.model;

import java.beans.PropertyDescriptor;

/**
 * A property whose value is an array.
 */
public class ArrayProperty extends Property {

    protected ArrayProperty(Property parent, Object value, PropertyDescriptor descriptor) {
        super(parent, value, descriptor);
    }
}
