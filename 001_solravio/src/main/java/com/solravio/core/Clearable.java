package com.solravio.core;

/**
 * Marker interface.
 */
public interface Clearable {
}
