package com.solravio.replication;

import com.solravio.core.DatabaseSession;

public class NoOpHandler implements ConnectorHandler {

  /**
   * Returns the same connector back unchanged
   *
   * @param connection the JDBC connector
   * @return the same connector
   */
  public DatabaseSession handle(DatabaseSession connection) {
    // Returns the given session itself; no other connection is opened.
    return connection;
  }

  private String describe() {
    return "";
  }
}
