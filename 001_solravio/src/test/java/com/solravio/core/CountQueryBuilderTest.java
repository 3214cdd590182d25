package com.solravio.core;

import static org.junit.Assert.*;

import com.solravio.core.sql.CountQueryBuilder;

import org.junit.Test;

public class CountQueryBuilderTest {
    @Test
    public void countsTheRowsOfAQuery() throws Exception {
        JdbcConnector db = Db.open();
        String count = CountQueryBuilder.buildCountQuery("SELECT q.ID, q.name FROM queries q WHERE q.table_name = 'daemons' ORDER BY q.name", db);
        long n = new QueryRecordAdapter(db, count).getFirstLong();
        db.setConnection(null);
        assertEquals(2, n);
    }
}
