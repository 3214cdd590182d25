/*
 * Wraps a bean as the root model of a UI component, with a descriptor built from the BeanInfo's
 * bean descriptor and auto-load switched on. The display name and description come from that bean
 * descriptor, while an optional Property can supply the label instead. String tags can be added to
 * a lazily created list and queried.
 */
package com.solravio.model;

import com.solravio.beans.PropertyDescriptorEx;

import java.beans.BeanInfo;
import java.beans.PropertyChangeEvent;
import java.util.Vector;

/**
 * Base model for high level UI components, built from a bean and its BeanInfo.
 * 
 */
public class ComponentModel extends BeanProperty {

    /**
     * When set and holding a non-null value, that value's toString is the label in place of the
     * bean display name.
     */
    protected Property property;

    /**
     * Stays null until the first addTag, so hasTags tells whether any tag was ever added;
     * duplicates are kept.
     */
    private Vector tags = null;

    protected ComponentModel(Object target, BeanInfo beanInfo) {
        super(null, target, ComponentFactory.createDescriptor(beanInfo.getBeanDescriptor(), null, false), beanInfo);
        // All root models get loaded right away
        setAutoLoad(true);
    }

    public Object getValue() {
        return (value);
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public String toString() {
        return (getBeanDisplayName());
    }

    public void propertyChange(PropertyChangeEvent evt) {
        super.propertyChange(evt);
    }

    public Class getModelClass() {
        return (bean.getClass());
    }

    public String getBeanDisplayName() {
        return (beanInfo.getBeanDescriptor().getDisplayName());
    }

    public String getDescription() {
        return (beanInfo.getBeanDescriptor().getShortDescription());
    }

    public String getLabel() {
        String val = (property != null && property.getValue() != null ? property.getValue().toString() : null);
        return (val == null ? getBeanDisplayName() : val);
    }

    public boolean isReadOnly() {
        return (getBooleanAttribute(PropertyDescriptorEx.READ_ONLY));
    }

    public boolean hasTags() {
        return (this.tags != null);
    }

    public void addTag(String tag) {
        if (this.tags == null) {
            this.tags = new Vector();
        }
        this.tags.add(tag);
    }

    public String[] getTags() {
        // Always returns a new array, which is empty when no tags exist.
        return (this.tags == null ? new String[0] : (String[]) this.tags.toArray(new String[0]));
    }

    public boolean hasTag(String tag) {
        String[] tags = getTags();
        for (int i = 0; i < tags.length; i++) {
            // A null tag throws NullPointerException once any tag exists; with no tags it returns
            // false.
            if (tag.equals(tags[i])) {
                return (true);
            }
        }
        return (false);
    }
}
