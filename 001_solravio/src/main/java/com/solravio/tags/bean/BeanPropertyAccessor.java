/*
 * Reads named properties of a target object by calling PropertyMethods with no index value, so
 * only no-argument getters are used. setTarget must be called before getProperty.
 */
package com.solravio.tags.bean;

import java.beans.IntrospectionException;
import java.lang.reflect.InvocationTargetException;

public class BeanPropertyAccessor implements PropertyAccessor {

    /** A target object or target class for whose methods will be invoked. */
    protected Object target;

    public void setTarget(Object target) throws IllegalArgumentException {
        this.target = target;
    }

    public Object getProperty(String property) throws IllegalAccessException {
        // Each of the four checked failures from the lookup and the call becomes a new
        // IllegalAccessException with no message or cause.
        try {
            return PropertyMethods.invokeProperty(target, property, null);
        }
        catch (InvocationTargetException ex) {
            throw new IllegalAccessException();
        }
        catch (IllegalAccessException ex) {
            throw new IllegalAccessException();
        }
        catch (IntrospectionException ex) {
            throw new IllegalAccessException();
        }
        catch (NoSuchMethodException ex) {
            throw new IllegalAccessException();
        }
    }
}
