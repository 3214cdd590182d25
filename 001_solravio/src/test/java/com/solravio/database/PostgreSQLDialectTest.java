/*
 * Runs the checks shared from MySQLDialectTest, plus a LIMIT/OFFSET and quoting check, against a
 * PostgreSQL server. The server is named by the system properties pg.url, pg.user and pg.password,
 * each with a local default. When no connection opens, setUp turns every test into a skipped one
 * through Assume instead of a failure.
 */
package com.solravio.database;

import static org.junit.Assert.*;

import com.solravio.core.JdbcConnector;
import com.solravio.core.SqlDialect;
import com.solravio.core.UserContext;

import java.sql.SQLException;
import java.util.Locale;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

/**
 * The PostgreSQL dialect on the server scripts/pg.sh loads (pg.url, pg.user, pg.password);
 * skipped when no server answers.
 */
public class PostgreSQLDialectTest {
    private JdbcConnector db;
    private SqlDialect dialect;
    private final UserContext admin = new UserContext("admin", "('Administrator')", Locale.ENGLISH);

    @Before
    public void setUp() {
        db = new JdbcConnector();
        // The connect string is the URL followed by the user after "?" and the password after ";".
        db.setConnectString(System.getProperty("pg.url", "jdbc:postgresql://localhost:5432/solravio")
                + "?user=" + System.getProperty("pg.user", "solravio")
                + ";password=" + System.getProperty("pg.password", "solravio"));
        try {
            db.getConnection();
        } catch (SQLException e) {
            // assumeNoException marks the test skipped rather than failed, with the SQLException
            // attached.
            Assume.assumeNoException("no PostgreSQL server", e);
        }
        dialect = db.getDialect();
    }

    @After
    public void tearDown() throws Exception {
        db.setConnection(null);
    }

    @Test
    public void limitAndQuoting() throws Exception {
        // Confirms that this connection yields the PostgreSQL dialect, so the other tests exercise
        // it.
        assertTrue(dialect instanceof PostgreSQLDatabaseAnalyzer);
        StringBuffer sql = new StringBuffer("SELECT name FROM queries ORDER BY ID");
        dialect.applyLimit(sql, 1, 2);
        // Here the count comes first in the text: arguments (1, 2) give LIMIT 2 OFFSET 1, which
        // shows the second argument is the count.
        assertEquals("SELECT name FROM queries ORDER BY ID LIMIT 2 OFFSET 1", sql.toString());
        // A name starting with an underscore is wrapped in double quotes.
        assertEquals("\"_order\"", dialect.quoteIdentifier("_order"));
    }

    @Test
    public void viewsListQueryInfoAndCategoriesReadTheSeededMetadata() throws Exception {
        MySQLDialectTest.checkViewsListAndQueryInfo(dialect, admin, "daemons tests user_roles users users ");
        MySQLDialectTest.checkCategories(dialect, admin);
    }

    @Test
    public void operationsListMapsEachKindToItsClass() throws Exception {
        MySQLDialectTest.checkOperationsList(dialect, admin);
    }
}
