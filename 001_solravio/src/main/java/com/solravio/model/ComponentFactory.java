package com.solravio.model;

import com.solravio.beans.DynamicProperty;
import com.solravio.beans.DynamicPropertySet;
import com.solravio.beans.PropertyDescriptorEx;

import java.beans.BeanInfo;
import java.beans.EventSetDescriptor;
import java.beans.FeatureDescriptor;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.MethodDescriptor;
import java.beans.PropertyDescriptor;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.WeakHashMap;

/**
 * Builds the property trees (ComponentModel) of JavaBeans, described by their BeanInfo, and of
 * DynamicPropertySets, described by the descriptors of their properties.
 */
public class ComponentFactory {

    /** bean to WeakReferences of that very bean and its model, so neither is kept alive by the cache */
    private static final Map models = Collections.synchronizedMap(new WeakHashMap());

    private ComponentFactory() {
    }

    public static ComponentModel getModel(Object bean) {
        return getModel(bean, false);
    }

    /**
     * @param recreate false to get the model made before for this very bean, if any
     */
    public static ComponentModel getModel(Object bean, boolean recreate) {
        Reference[] cached = recreate ? null : (Reference[]) models.get(bean);
        ComponentModel model = cached == null || cached[0].get() != bean ? null : (ComponentModel) cached[1].get();
        if (model == null) {
            model = new ComponentModel(bean, getBeanInfo(bean.getClass()));
            models.put(bean, new Reference[] {new WeakReference(bean), new WeakReference(model)});
        }
        return model;
    }

    static BeanInfo getBeanInfo(Class type) {
        try {
            return Introspector.getBeanInfo(type);
        } catch (IntrospectionException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    /**
     * Adds to out one property per property of the bean: for a DynamicPropertySet per
     * DynamicProperty, else per descriptor of the BeanInfo. A bean property without a setter is
     * marked read-only.
     */
    public static void collectProperties(Object bean, Class type, BeanInfo beanInfo, Property parent, Vector out) {
        if (bean instanceof DynamicPropertySet) {
            for (Iterator i = ((DynamicPropertySet) bean).propertyIterator(); i.hasNext();) {
                DynamicProperty property = (DynamicProperty) i.next();
                out.add(createProperty(parent, property.getValue(), property.getDescriptor(), property.getType()));
            }
            return;
        }
        PropertyDescriptor[] descriptors = beanInfo.getPropertyDescriptors();
        for (int i = 0; i < descriptors.length; i++) {
            if (descriptors[i].getWriteMethod() == null && descriptors[i].getValue(PropertyDescriptorEx.READ_ONLY) == null) {
                descriptors[i].setValue(PropertyDescriptorEx.READ_ONLY, Boolean.TRUE);
            }
            out.add(createProperty(parent, readValue(bean, descriptors[i]), descriptors[i], descriptors[i].getPropertyType()));
        }
    }

    /**
     * The value of the named property of a DynamicPropertySet, or what the getter returns; null
     * when there is no bean, no getter or the getter fails.
     */
    static Object readValue(Object bean, PropertyDescriptor descriptor) {
        if (bean instanceof DynamicPropertySet) {
            return ((DynamicPropertySet) bean).getValue(descriptor.getName());
        }
        try {
            return bean == null || descriptor.getReadMethod() == null ? null : descriptor.getReadMethod().invoke(bean);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Arrays give an ArrayProperty; primitives, java.* types, properties with their own editor or
     * with hidden children a SimpleProperty; other types a BeanProperty with children.
     */
    static Property createProperty(Property parent, Object value, PropertyDescriptor descriptor, Class type) {
        if (type != null && type.isArray()) {
            return new ArrayProperty(parent, value, descriptor);
        }
        if (type == null || type.isPrimitive() || type.getName().startsWith("java.")
                || descriptor.getPropertyEditorClass() != null
                || Boolean.TRUE.equals(descriptor.getValue(PropertyDescriptorEx.HIDE_CHILDREN))) {
            return new SimpleProperty(parent, value, descriptor);
        }
        return new BeanProperty(parent, value, descriptor, getBeanInfo(value != null ? value.getClass() : type));
    }

    /**
     * A PropertyDescriptor with the name, texts and attributes of the feature (e.g. a bean
     * descriptor) and the given getter.
     */
    public static PropertyDescriptor createDescriptor(FeatureDescriptor feature, Method readMethod, boolean readOnly) {
        try {
            PropertyDescriptor descriptor = new PropertyDescriptor(feature.getName(), readMethod, null);
            descriptor.setDisplayName(feature.getDisplayName());
            descriptor.setShortDescription(feature.getShortDescription());
            for (Enumeration e = feature.attributeNames(); e.hasMoreElements();) {
                String name = (String) e.nextElement();
                descriptor.setValue(name, feature.getValue(name));
            }
            if (readOnly) {
                descriptor.setValue(PropertyDescriptorEx.READ_ONLY, Boolean.TRUE);
            }
            return descriptor;
        } catch (IntrospectionException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    /**
     * Registers a listener proxy for the event set on the property's bean; null when the bean is
     * null or does not take the listener.
     */
    public static EventSetProxy createEventSetProxy(Property property, EventSetDescriptor descriptor) {
        Object bean = property.getValue();
        if (bean == null || descriptor.getAddListenerMethod() == null) {
            return null;
        }
        EventSetProxy handler = new EventSetProxy(property, descriptor);
        Class type = descriptor.getListenerType();
        try {
            descriptor.getAddListenerMethod().invoke(bean,
                    Proxy.newProxyInstance(type.getClassLoader(), new Class[] {type}, handler));
        } catch (Exception e) {
            return null;
        }
        return handler;
    }

    public static MethodAction createMethodAction(Object bean, MethodDescriptor descriptor) {
        return new MethodAction(bean, descriptor);
    }

    /**
     * Orders the model's child properties (all of them) by the comparator.
     */
    public static void sortProperties(ComponentModel model, Comparator comparator) {
        model.loadProperties();
        Collections.sort(model.properties, comparator);
    }
}
