package com.solravio.model;

import com.solravio.beans.DynamicPropertySet;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;

/**
 * A node of the property tree of a bean: its descriptor, its value as read from the parent bean
 * and, for beans, its child properties filtered by a show mode. The attributes are the
 * descriptor's named values.
 */
public abstract class Property implements PropertyChangeListener {

    /** Show modes: the usual properties; also the expert ones; all, the hidden ones as well. */
    public static final int SHOW_USUAL = 0;
    public static final int SHOW_EXPERT = 1;
    public static final int SHOW_HIDDEN = 2;

    protected Property parent;
    protected Object value;
    protected PropertyDescriptor descriptor;
    private boolean leaf = true;

    protected Property(Property parent, Object value, PropertyDescriptor descriptor) {
        this.parent = parent;
        this.value = value;
        this.descriptor = descriptor;
    }

    public Object getValue() {
        return value;
    }

    /**
     * Writes the value into the parent bean (a DynamicPropertySet or a bean with a setter), which
     * then fires its own change event; errors of the setter are passed on.
     */
    public void setValue(Object value) throws Exception {
        Object bean = getParentBean();
        if (bean instanceof DynamicPropertySet) {
            ((DynamicPropertySet) bean).setValue(getName(), value);
        } else {
            descriptor.getWriteMethod().invoke(bean, value);
        }
        this.value = value;
    }

    public String getName() {
        return descriptor.getName();
    }

    public String getDisplayName() {
        return descriptor.getDisplayName();
    }

    public String getLabel() {
        return getDisplayName();
    }

    /**
     * The names from below the root down to this property, joined by "/".
     */
    public String getCompleteName() {
        return parent == null || parent.parent == null ? getName() : parent.getCompleteName() + "/" + getName();
    }

    public PropertyDescriptor getDescriptor() {
        return descriptor;
    }

    public Class getPropertyType() {
        return descriptor.getPropertyType();
    }

    /**
     * The class of the value, or the declared type while the value is null.
     */
    public Class getValueClass() {
        return value != null ? value.getClass() : getPropertyType();
    }

    public Object getParentBean() {
        return parent == null ? null : parent.getValue();
    }

    public Object getAttribute(String name) {
        return descriptor.getValue(name);
    }

    public void setAttribute(String name, Object value) {
        descriptor.setValue(name, value);
    }

    /**
     * True for a Boolean.TRUE or "true" attribute, or for a Method attribute that returns true
     * when called without arguments on the parent bean.
     */
    public boolean getBooleanAttribute(String name) {
        Object attribute = getAttribute(name);
        if (attribute instanceof Method) {
            try {
                attribute = ((Method) attribute).invoke(getParentBean());
            } catch (Exception e) {
                return false;
            }
        }
        return Boolean.TRUE.equals(attribute) || "true".equals(attribute);
    }

    public boolean hasOption(String name) {
        return getBooleanAttribute(name);
    }

    /**
     * Hidden properties show only in SHOW_HIDDEN, expert ones from SHOW_EXPERT on.
     */
    public boolean isVisible(int showMode) {
        if (descriptor.isHidden()) {
            return showMode >= SHOW_HIDDEN;
        }
        return !descriptor.isExpert() || showMode >= SHOW_EXPERT;
    }

    public boolean isInheritedValue() {
        return false;
    }

    public boolean isLeaf() {
        return leaf;
    }

    public void setLeaf(boolean leaf) {
        this.leaf = leaf;
    }

    /**
     * With true, the child properties are read at once instead of on first access.
     */
    public void setAutoLoad(boolean autoLoad) {
        if (autoLoad) {
            getPropertyCount(SHOW_HIDDEN);
        }
    }

    public int getPropertyCount(int showMode) {
        return 0;
    }

    public Property getPropertyAt(int i, int showMode) {
        throw new ArrayIndexOutOfBoundsException(i);
    }

    /**
     * A change of the bean: the values of the child properties are read again.
     */
    public void propertyChange(PropertyChangeEvent evt) {
        Object bean = getValue();
        for (int i = 0; i < getPropertyCount(SHOW_HIDDEN); i++) {
            Property child = getPropertyAt(i, SHOW_HIDDEN);
            child.value = ComponentFactory.readValue(bean, child.descriptor);
        }
    }
}
