package com.solravio.model;

import java.beans.PropertyDescriptor;

/**
 * A leaf: a value edited as a whole (a primitive, a java.* object, or one with its own editor).
 */
public class SimpleProperty extends Property {

    protected SimpleProperty(Property parent, Object value, PropertyDescriptor descriptor) {
        super(parent, value, descriptor);
    }
}
