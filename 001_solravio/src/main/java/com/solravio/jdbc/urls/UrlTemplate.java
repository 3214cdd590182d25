package com.solravio.jdbc.urls;

import com.solravio.core.DatabaseSession;

import java.util.Properties;

/**
 * Creates the database session of a test from the test environment properties.
 */
public interface UrlTemplate {
  DatabaseSession connect(Properties properties);
}
