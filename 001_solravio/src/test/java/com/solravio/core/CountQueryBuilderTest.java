/*
 * Checks the count SQL from CountQueryBuilder against the test database. buildCountQuery's output,
 * read through QueryRecordAdapter, must count the two daemons views. simplifyQuery's output must
 * stay valid as a derived table inside SELECT COUNT(*) FROM (...) s.
 */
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
        // The connection is reset before the assertion, so a failing assertion cannot skip the
        // reset.
        db.setConnection(null);
        assertEquals(2, n);
    }

    @Test
    public void simplifiesAParenthesisedUnionAColumnStartingWithTopAndANonAsciiLiteral() throws Exception {
        JdbcConnector db = Db.open();
        String[] queries = {
            "(SELECT ID FROM queries WHERE table_name = 'daemons') UNION (SELECT ID FROM operations WHERE 1 = 0) ORDER BY 1",
            "SELECT topContext FROM contextHelp WHERE 1 = 0 ORDER BY ID",
            "SELECT 'Straße' AS s, name FROM queries WHERE table_name = 'daemons' ORDER BY name"};
        long[] counts = new long[queries.length];
        for (int i = 0; i < queries.length; i++) {
            counts[i] = new QueryRecordAdapter(db, "SELECT COUNT(*) FROM (" + CountQueryBuilder.simplifyQuery(queries[i]) + ") s").getFirstLong();
        }
        db.setConnection(null);
        // The expected counts are 2 for the union, whose second branch matches no row (1 = 0); 0
        // for topContext, whose name begins with the letters of TOP; and 2 for the daemons rows
        // beside the non-ASCII literal.
        assertArrayEquals(new long[] {2, 0, 2}, counts);
    }
}
