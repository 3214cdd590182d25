/*
 * Declares the two operations every replication iterator factory supplies: building a
 * PagedQueryIterator over a result set, and mapping a session to the DatabaseSession that query
 * work should use. ReplicationFactory picks one subclass and delegates both calls to it.
 */
package com.solravio.replication;

import com.solravio.core.BaseQueryView;
import com.solravio.core.DatabaseSession;
import com.solravio.core.SettingsStore;
import com.solravio.core.UserContext;
import com.solravio.query.PagedQueryIterator;

import java.sql.ResultSet;

/**
 * This abstract class defines the interface of the iterator factory.
 *
 */
public abstract class IteratorFactory {

  abstract PagedQueryIterator createIterator(BaseQueryView view, UserContext ctx, ResultSet rs,
                                             SettingsStore settings, DatabaseSession session,
                                             long skipRows, long maxRows, int options,
                                             long countLimit) throws Exception;

  abstract DatabaseSession createHandler(UserContext ctx, DatabaseSession session);
}
