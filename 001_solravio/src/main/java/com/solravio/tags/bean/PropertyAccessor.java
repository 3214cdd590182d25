package com.solravio.tags.bean;

/**
 * Reads named properties from a target supplied beforehand through setTarget.
 */
public interface PropertyAccessor {

    /** A target object or target class for whose methods will be invoked. */
    public void setTarget(Object target) throws IllegalArgumentException;

    /**
     * Returns the value of a property of the target.
     */
    public Object getProperty(String property) throws IllegalAccessException;
}
