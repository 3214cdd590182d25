/*
 * Holds a named property whose name, display name, description and hidden and expert flags live in
 * a java.beans PropertyDescriptor, while its type and value sit in fields of this object. Every
 * name-based constructor funnels into the five-argument one, which builds an anonymous descriptor.
 * That descriptor's getPropertyType reads the type field at call time. Attributes are the
 * descriptor's named values, and the read-only and can-be-null flags are stored there as Booleans
 * under the PropertyDescriptorEx keys.
 */
package com.solravio.beans;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;

/**
 * A named, typed value whose descriptor carries the display name, the description, the hidden
 * and expert flags and any further attributes (descriptor values).
 */
public class DynamicProperty {

    private PropertyDescriptor descriptor;
    private Class type;
    private Object value;

    /**
     * Shares the given descriptor, so attributes set on one property show on the other.
     */
    public DynamicProperty(PropertyDescriptor descriptor, Class type) {
        // The given descriptor keeps its own getPropertyType, so setType here does not change what
        // the descriptor reports.
        this.descriptor = descriptor;
        this.type = type;
    }

    public DynamicProperty(String name, Class type) {
        this(name, name, null, type, null);
    }

    public DynamicProperty(String name, Class type, Object value) {
        this(name, name, null, type, value);
    }

    public DynamicProperty(String name, String displayName, String shortDescription, Class type) {
        this(name, displayName, shortDescription, type, null);
    }

    public DynamicProperty(String name, String displayName, Class type, Object value) {
        this(name, displayName, null, type, value);
    }

    public DynamicProperty(String name, String displayName, String shortDescription, Class type, Object value) {
        try {
            // No read or write method names are given, so the descriptor has no accessors; it
            // serves only as a holder of name, flags and attributes.
            descriptor = new PropertyDescriptor(name, null, null) {
                public Class getPropertyType() {
                    // Reads the outer field on every call, so a later setType shows through the
                    // descriptor.
                    return DynamicProperty.this.type;
                }
            };
        } catch (IntrospectionException e) {
            // The checked introspection failure, for example on an unusable name, leaves the
            // constructor as an unchecked exception with the same message.
            throw new IllegalArgumentException(e.getMessage());
        }
        descriptor.setDisplayName(displayName);
        descriptor.setShortDescription(shortDescription);
        this.type = type;
        this.value = value;
    }

    public PropertyDescriptor getDescriptor() {
        return descriptor;
    }

    public String getName() {
        return descriptor.getName();
    }

    public String getDisplayName() {
        return descriptor.getDisplayName();
    }

    public void setDisplayName(String displayName) {
        descriptor.setDisplayName(displayName);
    }

    public String getShortDescription() {
        return descriptor.getShortDescription();
    }

    public void setShortDescription(String shortDescription) {
        descriptor.setShortDescription(shortDescription);
    }

    public Class getType() {
        return type;
    }

    public void setType(Class type) {
        this.type = type;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    /**
     * These are the descriptor's named values, so any property sharing the descriptor sees the
     * same attributes.
     */
    public Object getAttribute(String name) {
        return descriptor.getValue(name);
    }

    public void setAttribute(String name, Object value) {
        descriptor.setValue(name, value);
    }

    public boolean isHidden() {
        return descriptor.isHidden();
    }

    public void setHidden(boolean hidden) {
        descriptor.setHidden(hidden);
    }

    public void setExpert(boolean expert) {
        descriptor.setExpert(expert);
    }

    /**
     * True only for Boolean.TRUE. A missing attribute, or a Method stored by
     * PropertyDescriptorEx.setReadOnly, gives false.
     */
    public boolean isReadOnly() {
        return Boolean.TRUE.equals(getAttribute(PropertyDescriptorEx.READ_ONLY));
    }

    public void setReadOnly(boolean readOnly) {
        setAttribute(PropertyDescriptorEx.READ_ONLY, Boolean.valueOf(readOnly));
    }

    /**
     * Missing or non-Boolean values read as false, so a property is not nullable unless set
     * explicitly.
     */
    public boolean isCanBeNull() {
        return Boolean.TRUE.equals(getAttribute(PropertyDescriptorEx.CAN_BE_NULL));
    }

    public void setCanBeNull(boolean canBeNull) {
        setAttribute(PropertyDescriptorEx.CAN_BE_NULL, Boolean.valueOf(canBeNull));
    }
}
