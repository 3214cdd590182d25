package com.solravio.replication;

import com.solravio.core.DatabaseSession;

/**
 * This interface is used in replication by the ReplicatedIteratorFactory . Different
 * JDBC handlers should implement the method so that the handle method returns an
 * appropriate JDBC connector
 */
public interface ConnectorHandler {

  /**
   * This method is used to return a JDBC connector that is appropriate for the JDBC
   * handler.
   *
   * @param connection A default JDBC connector
   * @return A connector for which a query should be ran
   */
  public DatabaseSession handle(DatabaseSession connection);
}
