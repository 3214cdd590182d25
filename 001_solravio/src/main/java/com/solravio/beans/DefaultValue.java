package com.solravio.beans;

/**
 * A template bean put in a descriptor's "defaultValue" attribute; each use gets a copy.
 */
public class DefaultValue implements Cloneable {

    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e.toString());
        }
    }
}
