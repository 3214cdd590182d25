/*
 * Loads, on first use, one record per row of the query text taken from the "_tq_" setting, so
 * callers can list the columns that query produces. load asks the session's dialect to build an
 * HTML query view from that text, then runs it either on a connection it borrows or through the
 * session. It fills a growable list starting at 1000 slots, records its size in count, and exposes
 * it through iterator.
 */
package com.solravio.query;

import com.solravio.core.DatabaseSession;
import com.solravio.core.BaseQueryView;
import com.solravio.core.SettingsStore;
import com.solravio.core.SqlUtil;
import com.solravio.core.UserContext;
import com.solravio.beans.JDBCRecordAdapter;
import com.solravio.logging.Logger;
import com.solravio.logging.LoggingHandle;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Produces an iterator over a list of the columns in the query
 **/

public class ColumnListIterator extends LazyRowIterator {
    private static LoggingHandle log = Logger.getHandle("com.solravio.enterprise.query.ColumnListIterator");
    /**
     * Raw query text read once in the constructor; load builds the view from it each time it runs.
     */
    String queryText;
    public ColumnListIterator(
        UserContext bean,
        SettingsStore properties,
        DatabaseSession session,
        long start,
        long stop) {
        super(bean, properties, session, start, stop);
        queryText = properties.get("_tq_");
    }

    protected void load() {
        RowIterator.RangeList arrayList = new RowIterator.RangeList(1000);
        try {
            BaseQueryView info =
                database.getDialect().createQueryView(
                    bean,
                    null,
                    "HTML",
                    queryText,
                    null,
                    null,
                    null);
		ResultSet rset = null;
            // Some queries must run on an explicit connection; the connection is handed back
            // through setSharedConnection in the finally block whether or not the loop succeeds.
            if (SqlUtil.requiresConnection(info.getQuery())) {
                Connection conn = null;
                try {
                    conn = database.getConnection();
                    rset = SqlUtil.executeOnConnection(database, conn, info.getQuery());
		// Anonymous classes here can capture only final locals, so the result set is copied into a
		// final variable for getResultSet to return.
		final ResultSet rset2 = rset;
                    while (rset.next()) {
				JDBCRecordAdapter rec = new JDBCRecordAdapter() {
					public ResultSet getResultSet() {
						return rset2;
					}
				};
                        rec.getValue("dummy"); // trigger load of meta data
                        arrayList.add(rec);
                    }
                } catch (Exception e) {
                    // Only the message is carried over, so the original stack trace is lost here
                    // and in the other branch.
                    throw new RuntimeException(e.getMessage());
                } finally {
                    database.closeResultSet(rset);
                    database.setSharedConnection(conn);
                }
            } else {
		    try {
			rset = database.executeQuery(info.getQuery());
			final ResultSet rset2 = rset;
			while (rset.next()) {
				JDBCRecordAdapter rec = new JDBCRecordAdapter() {
					public ResultSet getResultSet() {
						return rset2;
					}
				};
				rec.getValue("dummy"); // trigger load of meta data
				arrayList.add(rec);
			}

		    } catch (Exception e) {
                    throw new RuntimeException(e.getMessage());
		    } finally {
			database.closeResultSet(rset);
		    }	
	
            }
        } catch (SQLException sq) {
            // SQLException can still come from createQueryView or getQuery, outside the inner try
            // blocks; unlike the inner handlers, this one keeps the cause.
            Logger.error(log, "Impossible exception", sq);
            throw new RuntimeException(sq.getMessage(), sq);
        }

        // count is taken before trim so it reflects every row added.
        count = arrayList.size();
        arrayList.trim();
        iterator = arrayList.iterator();

    }
}
