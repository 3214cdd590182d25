package com.solravio.replication;

import com.solravio.core.DatabaseSession;

/**
 * This handler does nothing
 */
public class PassThroughHandler implements ConnectorHandler {

  /**
   * Returns the same connector back unchanged
   *
   * @param connection the JDBC connector
   * @return the same connector
   */
  public DatabaseSession handle(DatabaseSession connection) {
    // Used when no replica is configured, so queries keep the session.
    return connection;
  }
}
