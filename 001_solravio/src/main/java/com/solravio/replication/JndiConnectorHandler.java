package com.solravio.replication;

import com.solravio.core.DatabaseSession;
import com.solravio.core.JndiConnection;
import com.solravio.logging.Logger;
import com.solravio.logging.LoggingHandle;

/**
 * This class implements simple JNDI connector based replication
 */
public class JndiConnectorHandler implements ConnectorHandler {

  private static LoggingHandle log = Logger.getHandle("com.solravio.enterprise.query.replicatedqi.SimpleReplication");
  protected String jndiName = null;
  protected String label = null;
  protected String tag = null;

  /**
   * This handler is used to get a new connector for the query iterator.
   *
   * @param connector the default JDBC connector
   * @return a new connector which is used to fetch data from the DB
   */
  public DatabaseSession handle(DatabaseSession connector) {
    // The given connector is not used; each call opens a new connector, which is always marked
    // read-only.
    DatabaseSession newConnector = createConnector();

    newConnector.setReadOnly(true);

    return newConnector;
  }

  JndiConnectorHandler(String jndiName) {
    this.jndiName = jndiName;
  }

  /**
   * Returns null when no JNDI name was given.
   */
  protected DatabaseSession createConnector() {
    DatabaseSession newConnector = null;
    String message = "Creating new connector.";

    if (jndiName != null) {
      newConnector = new JndiConnection();
      // The JNDI name names the connector's data source.
      newConnector.setConnectString(jndiName);
      Logger.debug(log, message + " (JNDI)");
    }

    return newConnector;
  }
}
