/*
 * Constant string keys gathered in one interface so classes can share them by name.
 */
package com.solravio.model;

public interface DescriptorKeys {
    public static final String beanDescriptorKey = "bean descriptor";
    public static final String propertyDescriptorKey = "property descriptor";
    public static final String beanEditorClassKey = "bean-editor-class";
	public static final String childIndexKey = "childIndex";
}
