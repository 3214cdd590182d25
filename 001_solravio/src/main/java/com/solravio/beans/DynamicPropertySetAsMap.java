package com.solravio.beans;

/**
 * The plain DynamicPropertySet, its properties kept in a map by name.
 */
public class DynamicPropertySetAsMap extends DynamicPropertySetSupport {
}
