/*
 * Checks QueryRecordAdapter, which reads the first row of its query when constructed. Values are
 * read by column position and by column name, and the constructor throws NoRecordException when no
 * row comes back.
 */
package com.solravio.core;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

public class QueryRecordAdapterTest {
    /**
     * JUnit creates a new instance, and so a new session, for each test; tearDown resets it.
     */
    private final JdbcConnector db = Db.open();

    @After
    public void tearDown() throws Exception {
        db.setConnection(null);
    }

    @Test
    public void readsTheFirstRow() throws Exception {
        QueryRecordAdapter rec = new QueryRecordAdapter(db, "SELECT ID, name FROM queries ORDER BY ID");
        assertEquals(1, rec.getFirstInt());
        assertEquals("All records", rec.getString("name"));
    }

    @Test(expected = QueryRecordAdapter.NoRecordException.class)
    public void noRowIsAnError() throws Exception {
        new QueryRecordAdapter(db, "SELECT ID FROM queries WHERE ID < 0");
    }
}
