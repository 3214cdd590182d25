/*
 * Finds and calls JavaBeans getter and setter methods by property name through reflection, caching
 * each method it finds. invokeProperty gets a getter from findGetter and calls it either with no
 * argument or with the single value given, which serves as an index. findGetter and findSetter
 * each check their own static cache, keyed by property, bean class and argument class. On a miss
 * they consult the Introspector's property descriptors and store the method they find.
 */
package com.solravio.tags.bean;

import java.beans.BeanInfo;
import java.beans.IndexedPropertyDescriptor;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Hashtable;

/**
 *
 * Reflective access to Java objects' getter and setter methods.
 *
 */
public class PropertyMethods {

    public static final Object[] NO_ARGS = new Object[]{};

    /**
     * Getter and setter entries live in separate tables because a setter key always has a null
     * argument class and would otherwise match a no-argument getter key.
     */
    public static Hashtable getterCache = new Hashtable(100);
    public static Hashtable setterCache = new Hashtable(100);

    /** Get the value of a property. */
    public static Object invokeProperty(
            Object bean, String property, Object value)
            throws InvocationTargetException, IllegalAccessException,
            IntrospectionException, NoSuchMethodException {

        // valueClass is the runtime class of value. It must match an indexed getter's parameter
        // type exactly, or be Integer for a primitive int parameter.
        Class valueClass = (null == value ? null : value.getClass());
        // Example: invokeProperty(bean, "item", Integer 3) resolves an indexed getter such as
        // getItem(int) and calls getItem(3). With a null value it resolves getItem() and calls it
        // with no arguments.
        Method m = findGetter(bean, property, valueClass);
        if (null == value) {
            return m.invoke(bean, NO_ARGS);
        }
        else {
            return m.invoke(bean, new Object[]{value});
        }
    }

    /** Find the getter method for a specified property name. */
    public static Method findGetter(Object bean, String property, Class valueClass)
    throws IntrospectionException, NoSuchMethodException {

        Class beanClass = bean.getClass();
        MethodKey mk = new MethodKey(property, beanClass, valueClass);

        Method m = (Method)getterCache.get(mk);
        if (m != null) {
            return m;
        }

        BeanInfo bi = Introspector.getBeanInfo(beanClass);
        PropertyDescriptor pds[] = bi.getPropertyDescriptors();

        // With no value class, only plain descriptors with a matching name are taken. With a value
        // class, only indexed descriptors are taken, and their indexed read method must have
        // exactly one matching parameter. The first match stops the scan.
        if (null != pds) {
            for (int i=0; i<pds.length; i++) {
                if (pds[i] instanceof IndexedPropertyDescriptor) {
                    if (null == valueClass) {
                        continue;
                    }
                    if (! property.equals(pds[i].getName())) {
                        continue;
                    }

                    Method m2 = ((IndexedPropertyDescriptor)pds[i]).getIndexedReadMethod();
                    if (null == m2) {
                        continue;
                    }
                    Class args[] = m2.getParameterTypes();
                    // Exact class equality, except that Integer also matches a primitive int:
                    // a subclass of the parameter type does not match.
                    if (1 == args.length && (args[0].equals(valueClass)
                            || (int.class == args[0] && Integer.class == valueClass))) {
                        m = m2;
                        break;
                    }
                }
                else {
                    if (null != valueClass) {
                        continue;
                    }
                    if (property.equals(pds[i].getName())) {
                        // A write-only property has no read method, which leaves m null so the
                        // name-based fallback below runs.
                        m = pds[i].getReadMethod();
                        break;
                    }
                }
            }
        }
        // Fallback: property "firstName" becomes getFirstName, looked up as a public method with
        // no parameters or with exactly valueClass. Class.getMethod throws NoSuchMethodException
        // when no such method exists, and an empty property name fails in substring.
        if (null == m) {
            // use defaults
            StringBuffer buf = new StringBuffer();
            buf.append("get");
            buf.append(property.substring(0,1).toUpperCase());
            buf.append(property.substring(1));
            if (null == valueClass) {
                m = beanClass.getMethod(buf.toString());
            }
            else {
                m = beanClass.getMethod(buf.toString(), new Class[]{valueClass});
            }
        }
        if (null == m) {
            throw new NoSuchMethodException();
        }
        // Only successful lookups are cached; a failure throws before this point, so the next call
        // with the same key searches again.
        getterCache.put(mk, m);
        return m;
    }


    /** Find the setter method for a specified property name. */
    public static Method findSetter(Object bean, String property)
    throws IntrospectionException, NoSuchMethodException {

        Method m = null;

        Class beanClass = bean.getClass();
        MethodKey mk = new MethodKey(property, beanClass, null);

        m = (Method)setterCache.get(mk);
        if (m != null) {
            return m;
        }

        BeanInfo bi = Introspector.getBeanInfo(beanClass);
        PropertyDescriptor pds[] = bi.getPropertyDescriptors();

        // Takes the first non-indexed descriptor with the property's name whose write method has
        // exactly one parameter. Unlike findGetter there is no name-based fallback, so a miss
        // throws NoSuchMethodException.
        if (null != pds) {
            for (int i=0; i<pds.length; i++) {
                if (! property.equals(pds[i].getName())) {
                    continue;
                }
                if (pds[i] instanceof IndexedPropertyDescriptor) {
                    continue;
                }

                Method m2 = pds[i].getWriteMethod();
                if (null != m2 && 1 == m2.getParameterTypes().length) {
                    m = m2;
                    break;
                }
            }
        }
        if (null == m) {
            throw new NoSuchMethodException();
        }
        setterCache.put(mk, m);
        return m;
    }
}
