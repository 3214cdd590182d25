/*
 * Exercises JdbcConnector's dialect choice, updates, batches, scroll queries, generated keys,
 * transactions and read-only mode on the database from Db.open. Before each test a MySQL temporary
 * table t_jc is created. Such a table belongs only to the connection that made it, so rows a test
 * writes are seen only through this session, which @After resets.
 */
package com.solravio.core;

import static org.junit.Assert.*;

import com.solravio.database.MySQLDialect;

import java.sql.ResultSet;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class JdbcConnectorTest {
    private JdbcConnector db;

    @Before
    public void setUp() throws Exception {
        db = Db.open();
        db.executeUpdate("CREATE TEMPORARY TABLE t_jc (ID INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(20))");
    }

    @After
    public void tearDown() throws Exception {
        db.setConnection(null);
    }

    /**
     * Counts the rows of t_jc through executeQuery and releases the result set with
     * closeResultSet.
     */
    private int count() throws Exception {
        ResultSet rs = db.executeQuery("SELECT COUNT(*) FROM t_jc");
        rs.next();
        int n = rs.getInt(1);
        db.closeResultSet(rs);
        return n;
    }

    @Test
    public void mysqlUrlChoosesMySQLDialect() throws Exception {
        // Db.open signs in with the ';password=' form, so this first check covers that form.
        assertTrue(db.getDialect() instanceof MySQLDialect);
        // the standard user=...&password=... form of a MySQL URL signs in too
        JdbcConnector session = new JdbcConnector();
        session.setConnectString(System.getProperty("jdbc.url", "jdbc:mysql://localhost:3306/solravio") + "?user="
                + System.getProperty("jdbc.user", "solravio") + "&password=" + System.getProperty("jdbc.password", "solravio"));
        assertTrue(session.getDialect() instanceof MySQLDialect);
        // Reading SELECT 1 back as 1 shows that the session signed in.
        assertEquals(1, new QueryRecordAdapter(session, "SELECT 1").getFirstLong());
        session.setConnection(null);
    }

    @Test
    public void updatesBatchesAndQueries() throws Exception {
        assertEquals(1, db.executeUpdate("INSERT INTO t_jc (name) VALUES ('a')"));
        // executeBatch is expected to return one update count per statement, in statement order.
        assertArrayEquals(new int[] {1, 1}, db.executeBatch(Arrays.asList(
                "INSERT INTO t_jc (name) VALUES ('b')", "INSERT INTO t_jc (name) VALUES ('c')")));
        ResultSet rs = db.executeScrollQuery("SELECT name FROM t_jc ORDER BY name", true);
        StringBuilder names = new StringBuilder();
        while (rs.next()) names.append(rs.getString(1));
        db.closeResultSet(rs);
        // ORDER BY name makes the three names read back as abc.
        assertEquals("abc", names.toString());
    }

    @Test
    public void insertReturnsNewKey() throws Exception {
        String first = db.executeInsert("INSERT INTO t_jc (name) VALUES ('a')");
        String second = db.executeInsert("INSERT INTO t_jc (name) VALUES ('b')");
        // With AUTO_INCREMENT the two inserts get consecutive keys, which executeInsert returns as
        // strings.
        assertEquals(Integer.parseInt(first) + 1, Integer.parseInt(second));
    }

    @Test
    public void rollbackUndoesAndCommitKeeps() throws Exception {
        db.beginTransaction();
        assertTrue(db.isInTransaction());
        db.executeUpdate("INSERT INTO t_jc (name) VALUES ('a')");
        db.rollback();
        // rollback ends the transaction as well as undoing the insert, so count() gives 0.
        assertFalse(db.isInTransaction());
        assertEquals(0, count());
        db.beginTransaction();
        db.executeUpdate("INSERT INTO t_jc (name) VALUES ('a')");
        db.commit();
        assertEquals(1, count());
    }

    @Test(expected = java.sql.SQLException.class)
    public void readOnlySessionRejectsUpdates() throws Exception {
        db.setReadOnly(true);
        // A read-only session is expected to refuse the DELETE with an SQLException.
        db.executeUpdate("DELETE FROM t_jc");
    }
}
