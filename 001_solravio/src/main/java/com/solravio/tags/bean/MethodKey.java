/*
 * Cache key that identifies a method by property name, target class and optional argument class;
 * equal keys always carry equal hash values.
 */
package com.solravio.tags.bean;

public class MethodKey { 

    String name;
    Class targetClass;
    Class argClass;

    int hash;

    public MethodKey(String name, Class targetClass, Class argClass) {
        this.name = name;
        this.targetClass = targetClass;
        this.argClass = argClass;
        // The hash is computed once, at construction. A null argClass adds 0, while name and
        // targetClass must be non-null.
        hash = name.hashCode() + targetClass.hashCode() + (null != argClass ? argClass.hashCode() : 0);
    }

    public boolean equals(Object obj) {
        if (obj instanceof MethodKey) {
            MethodKey mk = (MethodKey)obj;
            if (! name.equals(mk.name)) {
                return false;
            }
            if (! targetClass.equals(mk.targetClass)) {
                return false;
            }
            // Two keys whose argClass is null are equal when their name and class match.
            if (null == argClass) {
                if (null != mk.argClass) {
                    return false;
                }
                return true;
            }
            if (! argClass.equals(mk.argClass)) {
                return false;
            }
            return true;
        }
        return false;
    }

    public int hashCode() {
        return hash;
    }
}
