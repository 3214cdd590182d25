package com.solravio.replication;

import com.solravio.core.BaseQueryView;
import com.solravio.core.DatabaseSession;
import com.solravio.core.SettingsStore;
import com.solravio.core.UserContext;
import com.solravio.query.PagedQueryIterator;
import com.solravio.logging.Logger;
import com.solravio.logging.LoggingHandle;

import java.sql.ResultSet;

/**
 * This iterator factory does not do any substitution of connectors.
 */
public class DefaultIteratorFactory extends IteratorFactory {

  private static LoggingHandle log = Logger.getHandle("com.solravio.enterprise.query.replicatedqi.DefaultQueryIteratorFactory");

  /**
   * Creates a iterator which is used to fetch data from the DB.
   *
   * @param view       view from which this iterator is created
   * @param ctx        security context associated with the iterator
   * @param rs         the result set which contains the rows
   * @param settings   the settings passed to the iterator
   * @param session    the connector used to create the result set and to fetch data
   * @param skipRows   the starting row of the iterator
   * @param maxRows    the number of rows this iterator will fetch
   * @param options    the option flags passed to the iterator
   * @param countLimit the number of rows the iterator counts up to
   * @return the query iterator
   * @throws Exception whenever there's an error
   */
  PagedQueryIterator createIterator(BaseQueryView view, UserContext ctx, ResultSet rs, SettingsStore settings, DatabaseSession session, long skipRows,
                                    long maxRows, int options, long countLimit)
      throws Exception {

    // The session is passed on unchanged, and the view is not consulted.
    return new PagedQueryIterator(rs, ctx, settings, session,  skipRows, maxRows, options, countLimit);
  }

  /**
   * No substitution happens: callers always get back the session they passed in.
   */
  DatabaseSession createHandler(UserContext ctx, DatabaseSession session) {
    return session;
  }

}
