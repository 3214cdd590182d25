package com.solravio.beans;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;

/**
 * Turns a DynamicPropertySet into an ordinary bean, so expression languages can read it.
 */
public class ELAdapter {

    private ELAdapter() {
    }

    /**
     * A new beanClass instance with each writable property set from the value of the same name;
     * values the set does not have stay as the constructor left them.
     */
    public static Object makeInstance(DynamicPropertySet set, Class beanClass) throws Exception {
        Object bean = beanClass.getDeclaredConstructor().newInstance();
        PropertyDescriptor[] descriptors = Introspector.getBeanInfo(beanClass).getPropertyDescriptors();
        for (int i = 0; i < descriptors.length; i++) {
            if (descriptors[i].getWriteMethod() != null && set.getProperty(descriptors[i].getName()) != null) {
                descriptors[i].getWriteMethod().invoke(bean, set.getValue(descriptors[i].getName()));
            }
        }
        return bean;
    }
}
