/*
 * Runs the SQLite dialect on a new database file in a JUnit temporary folder, opened through
 * Db.openSqlite before each test and released after it. It checks limit, quoting and string
 * escaping, the table views seen by an administrator and by a guest, and query info for a stored
 * query, a plain select and a missing ID. It also applies the category and operations checks
 * shared from MySQLDialectTest.
 */
package com.solravio.database;

import static org.junit.Assert.*;

import com.solravio.core.BaseQueryView;
import com.solravio.core.BaseViewList;
import com.solravio.core.Db;
import com.solravio.core.JdbcConnector;
import com.solravio.core.SqlDialect;
import com.solravio.core.UserContext;

import java.io.File;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The SQLite dialect on a temporary database file loaded with 001's schema and seed.
 */
public class SqliteDialectTest {
    /**
     * The folder and the database file in it are removed after each test, so every test starts
     * from a freshly loaded file.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private JdbcConnector db;
    private SqlDialect dialect;
    private final UserContext admin = new UserContext("admin", "('Administrator')", Locale.ENGLISH);

    @Before
    public void setUp() throws Exception {
        db = Db.openSqlite(new File(folder.getRoot(), "solravio.db"));
        dialect = db.getDialect();
    }

    @After
    public void tearDown() throws Exception {
        db.setConnection(null);
    }

    @Test
    public void limitAndQuoting() {
        assertTrue(dialect instanceof SqliteDialect);
        StringBuffer sql = new StringBuffer("SELECT * FROM users");
        dialect.applyLimit(sql, 5, 10);
        // Offset 5 and count 10 give LIMIT 10 OFFSET 5.
        assertEquals("SELECT * FROM users LIMIT 10 OFFSET 5", sql.toString());
        assertEquals("\"key\"", dialect.quoteIdentifier("key"));
        // The backslash stays as it is and the single quote is doubled: a\b' becomes a\b''.
        assertEquals("a\\b''", com.solravio.core.SqlUtil.escapeString(db, "a\\b'"));
    }

    @Test
    public void viewsListShowsTheRolesViews() throws Exception {
        // This database's seed yields only three table views for the Administrator.
        MySQLDialectTest.checkViewsListAndQueryInfo(dialect, admin, "daemons user_roles users "); // the seed of 01, 02, 10
        // A user whose only role is Guest sees exactly one table view, titled "Guest view".
        BaseViewList views = dialect.createViewList(new UserContext("guest", "('Guest')", Locale.ENGLISH), "", "HTML");
        views.selectCategory("table");
        assertTrue(views.next());
        assertEquals("Guest view", views.getDefaultTitle());
        assertFalse(views.next());
    }

    @Test
    public void queryInfoReadsTheStoredQueryOrAllRecords() throws Exception {
        BaseQueryView view = dialect.createQueryView(admin, "", "HTML", null, "users", null, new HashMap());
        assertEquals("user_name", view.getPrimaryKeyColumn());
        view = dialect.createQueryView(admin, "", "HTML", null, "querySettings", null, new HashMap());
        // The querySettings view comes back with a plain select of every row as its query.
        assertEquals("SELECT * FROM querySettings", view.getQuery());
        try {
            // Query ID 99 must throw SQLException; fail() is reached only if the call returns
            // normally.
            dialect.createQueryView(admin, "", "HTML", "99", "users", null, new HashMap());
            fail();
        } catch (SQLException expected) {
        }
    }

    @Test
    public void categoryHierarchyListsSubcategories() throws Exception {
        MySQLDialectTest.checkCategories(dialect, admin);
    }

    @Test
    public void operationsListMapsEachKindToItsClass() throws Exception {
        MySQLDialectTest.checkOperationsList(dialect, admin);
    }
}
