package com.solravio.beans;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;

/**
 * PropertyDescriptor with the framework's attributes: can-be-null, read-only (a Boolean, or a
 * no-argument boolean method called on the bean) and hide-children.
 */
public class PropertyDescriptorEx extends PropertyDescriptor {

    public static final String READ_ONLY = "read-only";
    public static final String CAN_BE_NULL = "can-be-null";
    public static final String HIDE_CHILDREN = "hide-children";

    public PropertyDescriptorEx(String propertyName, Class beanClass) throws IntrospectionException {
        super(propertyName, beanClass);
    }

    /**
     * A null setter makes the property read-only.
     */
    public PropertyDescriptorEx(String propertyName, Class beanClass, String readMethodName, String writeMethodName)
            throws IntrospectionException {
        super(propertyName, beanClass, readMethodName, writeMethodName);
    }

    public void setCanBeNull(boolean canBeNull) {
        setValue(CAN_BE_NULL, Boolean.valueOf(canBeNull));
    }

    public void setReadOnly(Method readOnly) {
        setValue(READ_ONLY, readOnly);
    }

    public void setHideChildren(boolean hideChildren) {
        setValue(HIDE_CHILDREN, Boolean.valueOf(hideChildren));
    }
}
