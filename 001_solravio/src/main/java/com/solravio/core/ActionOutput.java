package com.solravio.core;

/**
 * Marker interface.
 */
public interface ActionOutput {
}
