package com.solravio.beans;

import java.beans.BeanDescriptor;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;
import java.util.ArrayList;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * BeanInfo whose properties come from initProperties(), called on the first request, with
 * display names and descriptions looked up in a resource bundle.
 */
public class BeanInfoEx extends SimpleBeanInfo {

    protected Class beanClass;
    protected BeanDescriptor beanDescriptor;
    private ResourceBundle bundle;
    private ArrayList properties;

    /**
     * @param messageBundle class name of the resource bundle, or null for none
     */
    public BeanInfoEx(Class beanClass, String messageBundle) {
        this.beanClass = beanClass;
        beanDescriptor = new BeanDescriptor(beanClass);
        if (messageBundle != null) {
            bundle = ResourceBundle.getBundle(messageBundle, java.util.Locale.getDefault(), beanClass.getClassLoader());
        }
    }

    /**
     * The bundle's string for the key, or the key itself when there is none.
     */
    public String getResourceString(String key) {
        try {
            return bundle == null ? key : bundle.getString(key);
        } catch (MissingResourceException e) {
            return key;
        }
    }

    public void initProperties() throws Exception {
    }

    public void add(PropertyDescriptor descriptor, String displayName, String shortDescription) {
        descriptor.setDisplayName(displayName);
        descriptor.setShortDescription(shortDescription);
        properties.add(descriptor);
    }

    public void add(PropertyDescriptor descriptor, Class editorClass, String displayName, String shortDescription) {
        descriptor.setPropertyEditorClass(editorClass);
        add(descriptor, displayName, shortDescription);
    }

    public BeanDescriptor getBeanDescriptor() {
        return beanDescriptor;
    }

    /**
     * Null (the Introspector then reflects the bean) when initProperties fails.
     */
    public PropertyDescriptor[] getPropertyDescriptors() {
        if (properties == null) {
            properties = new ArrayList();
            try {
                initProperties();
            } catch (Exception e) {
                properties = null;
                return null;
            }
        }
        return (PropertyDescriptor[]) properties.toArray(new PropertyDescriptor[properties.size()]);
    }
}
