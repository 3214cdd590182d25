/*
 * Picks one IteratorFactory for the whole process and delegates iterator and session-handler
 * creation to it. The choice is made lazily on the first createIterator or createHandler call,
 * from the mode stored by loadMode. "Simple" in any case gives ReplicatedIteratorFactory; any
 * other value, or no earlier loadMode call, gives DefaultIteratorFactory. Once chosen, the factory
 * is never replaced, so loadMode must run before the first create call to take effect.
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

/**
 * This class is used to create the QueryIterator which is used to access the data
 */
public final class ReplicationFactory {

  private static LoggingHandle log = Logger.getHandle("com.solravio.enterprise.query.replicatedqi.QueryIteratorFactory");
  private static String mode = null;
  private static final Object lock = new Object();
  /**
   * Volatile, so the unsynchronized first check in ensureFactory sees a fully built factory that
   * was published inside the lock.
   */
  private static volatile IteratorFactory factory = null;

  public static PagedQueryIterator createIterator(BaseQueryView view, UserContext ctx, ResultSet rs,
                                                  SettingsStore settings, DatabaseSession session,
                                                  long skipRows, long maxRows, int options,
                                                  long countLimit)
      throws Exception {
    ensureFactory(session);

    return factory.createIterator(view, ctx, rs, settings, session, skipRows, maxRows, options,
                                  countLimit);
  }

  /**
   * Reads the setting with no default, so a missing setting leaves mode null and selects the
   * default factory.
   */
  public static void loadMode(DatabaseSession session) {
    ReplicationFactory.mode =
        SqlUtil.getSetting(session, "Replication", "Mode");
  }

  public static DatabaseSession createHandler(UserContext ctx, DatabaseSession session) {
    ensureFactory(session);

    return factory.createHandler(ctx, session);
  }

  private static void ensureFactory(DatabaseSession session) {
    if (factory == null) {
      synchronized (lock) {
        if (factory == null) {
          factory = selectFactory(session);
        }
      }
    }
  }

  private static IteratorFactory selectFactory(DatabaseSession session) {
    if ((mode != null) && ("Simple".equalsIgnoreCase(mode))) {
      return new ReplicatedIteratorFactory();
    }

    return new DefaultIteratorFactory();
  }
}
