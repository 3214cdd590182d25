/*
 * Routes query sessions to a replica connector when the Replication/Mode setting is "Simple". The
 * first createHandler or createIterator call for a user reads the mode and, for Simple, the slave
 * connector names. It then caches a JndiConnectorHandler for the first name, or else a
 * PassThroughHandler. Later calls for that user reuse the cached handler without querying again.
 * The handler's result is the session returned to the caller or given to the new
 * PagedQueryIterator.
 */
package com.solravio.replication;

import com.solravio.core.BaseQueryView;
import com.solravio.core.DatabaseSession;
import com.solravio.core.SettingsStore;
import com.solravio.core.SqlUtil;
import com.solravio.core.UserContext;
import com.solravio.query.PagedQueryIterator;
import com.solravio.logging.Logger;
import com.solravio.logging.LoggingHandle;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

public class ReplicatedIteratorFactory extends IteratorFactory {
  private static LoggingHandle log = Logger.getHandle("com.solravio.enterprise.query.replicatedqi.ReplicatedQueryIteratorFactory");
  protected Map handlers = Collections.synchronizedMap(new WeakHashMap<Object, ConnectorHandler>());

  DatabaseSession createHandler(UserContext ctx, DatabaseSession session) {
    Logger.debug(log, new StringBuffer("user:").append(ctx.getUserName())
                      .toString());

    ConnectorHandler handler = null;
    // Locale is null here but ctx.getLocale() in createIterator. CacheKey compares only the user
    // name, so both methods share one cached handler per user.
    CacheKey key = new CacheKey(ctx.getUserName(), (Locale)null, null);

    if (this.handlers.containsKey(key)) {
      handler = (ConnectorHandler)this.handlers.get(key);
    } else {
      if ("Simple".equalsIgnoreCase(getReplicationMode(session))) {
        // Only the first slave name is used. An empty table, or a failed query that returns null,
        // leaves handler null and falls through to the pass-through handler.
        String[] slaveNames = loadSlaveNames(session);

        if ((slaveNames != null) && (slaveNames.length > 0)) {
          handler = new JndiConnectorHandler(slaveNames[0]);
        }
      }

      if (handler == null) {
        handler = new PassThroughHandler();
      }

      this.handlers.put(key, handler);
    }

    if (handler != null) {
      return handler.handle(session);
    }

    return session;
  }

  PagedQueryIterator createIterator(BaseQueryView view, UserContext ctx, ResultSet rs,
                                    SettingsStore settings, DatabaseSession session,
                                    long skipRows, long maxRows, int options, long countLimit)
      throws Exception {
    ConnectorHandler handler          = null;
    DatabaseSession  iteratorSession   = session;

    // For views that are not replicated, no handler is looked up and the iterator keeps the
    // caller's session.
    if (view.isReplicated()) {
      CacheKey key = new CacheKey(ctx.getUserName(), ctx.getLocale(), null);

      if (this.handlers.containsKey(key)) {
        handler = (ConnectorHandler)this.handlers.get(key);
      } else {
        if ("Simple".equalsIgnoreCase(getReplicationMode(session))) {
          String[] slaveNames = loadSlaveNames(session);

          if ((slaveNames != null) && (slaveNames.length > 0)) {
            handler = new JndiConnectorHandler(slaveNames[0]);
          }
        }

        if (handler == null) {
          handler = new PassThroughHandler();
        }

        this.handlers.put(key, handler);
      }
    }

    if (handler != null) {
      iteratorSession = handler.handle(session);
    }

    return new PagedQueryIterator(rs, ctx, settings, iteratorSession, skipRows, maxRows, options,
                                  countLimit);
  }

  /**
   * Collects column 1 of each slaveConnectors row in query order; the loop body is empty because
   * the update clause adds each row. On any exception it logs and returns null rather than an
   * empty array, and the result set is closed in every case.
   */
  protected String[] loadSlaveNames(DatabaseSession session) {
    String statement = "SELECT slaveName FROM slaveConnectors";
    ResultSet slaveRS = null;
    ArrayList slaves = new ArrayList();

    try {
      for (slaveRS = session.executeQuery(statement);
             slaveRS.next(); slaves.add(slaveRS.getString(1))) {
        ;
      }

      return (String[])slaves.toArray(new String[] {});
    } catch (Exception ex) {
      Logger.error(log, "", ex);
    } finally {
      session.closeResultSet(slaveRS);
    }

    return null;
  }

  /**
   * Falls back to "NotReplicated" when the setting is absent; the callers treat that like any
   * other mode that is not Simple.
   */
  protected String getReplicationMode(DatabaseSession session) {
    return SqlUtil.getSettingWithDefault(session,
                                               "Replication", "Mode", "NotReplicated");
  }

  /**
   * Lets subclasses preinstall a handler, so later lookups find it and skip the mode query. The
   * entry is matched by user only.
   */
  protected void registerHandler(String user, Locale locale, String connectorName,
                                 ConnectorHandler handler) {
    CacheKey key = new CacheKey(user, locale, connectorName);
    this.handlers.put(key, handler);
  }

  /**
   * Equality and hash depend only on user. Two keys match when their user strings are equal or
   * both null, whatever locale and connector name were passed.
   */
  protected static class CacheKey {
    public String user;

    public CacheKey(String user, Locale locale, String connectorName) {
      this.user     = user;
    }

    public boolean equals(Object otherObject) {
      if (this == otherObject) {
        return true;
      }

      if (!(otherObject instanceof CacheKey)) {
        return false;
      }

      CacheKey other = (CacheKey)otherObject;

      if ((this.user != null) ? (!this.user.equals(other.user)) : (other.user != null)) {
        return false;
      }

      return true;
    }

    @Override
    public int hashCode() {
      return (this.user != null) ? this.user.hashCode() : 0;
    }
  }
}
