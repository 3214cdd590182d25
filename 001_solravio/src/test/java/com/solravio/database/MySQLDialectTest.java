/*
 * Runs dialect checks against the database that Db.open connects to, where limit text of the form
 * LIMIT 0,1 and backtick quoting are expected. It also checks what the views list, query view,
 * category hierarchy and operations list read from the seeded metadata. The static check methods
 * take the dialect and user as arguments, so the PostgreSQL and SQLite tests reuse them on their
 * own databases. setUp opens the connector and takes its dialect before each test, and tearDown
 * sets the connection to null after it.
 */
package com.solravio.database;

import static org.junit.Assert.*;

import com.solravio.core.BaseQueryView;
import com.solravio.core.BaseViewList;
import com.solravio.core.CategoryHierarchy;
import com.solravio.core.Db;
import com.solravio.core.JdbcConnector;
import com.solravio.core.OperationRecordReader;
import com.solravio.core.SqlDialect;
import com.solravio.core.UserContext;

import java.util.HashMap;
import java.util.Map;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class MySQLDialectTest {
    private JdbcConnector db;
    private SqlDialect dialect;
    /**
     * The role list is given as SQL in-list text, ('Administrator'), which the dialects place into
     * their role conditions.
     */
    private final UserContext admin = new UserContext("admin", "('Administrator')", Locale.ENGLISH);

    @Before
    public void setUp() {
        db = Db.open();
        dialect = db.getDialect();
    }

    @After
    public void tearDown() throws Exception {
        db.setConnection(null);
    }

    @Test
    public void limitAndQuoting() {
        StringBuffer sql = new StringBuffer("SELECT * FROM users");
        dialect.applyLimit(sql, 0, 1);
        // This form puts the offset first and the count second: (0, 1) becomes LIMIT 0,1.
        assertEquals("SELECT * FROM users LIMIT 0,1", sql.toString());
        // Each dotted part is quoted on its own, so the alias and the column are quoted
        // separately.
        assertEquals("u.`name`", dialect.quoteIdentifier("u.name"));
    }

    @Test
    public void viewsListAndQueryInfoReadTheSeededMetadata() throws Exception {
        checkViewsListAndQueryInfo(dialect, admin, "daemons tests user_roles users users ");
    }

    /**
     * The Administrator's table views (the tables, of the seed the dialect's database has), and the
     * stored "All records" query of users (the same seeded metadata on every dialect that reads it).
     */
    static void checkViewsListAndQueryInfo(SqlDialect dialect, UserContext admin, String tables) throws Exception {
        // Selecting the "table" category limits the list to table views. The loop appends each
        // table name followed by a space, so the expected string ends in a space and repeats a
        // table once per view of it.
        BaseViewList views = dialect.createViewList(admin, "", "HTML");
        views.selectCategory("table");
        StringBuilder names = new StringBuilder();
        while (views.next()) names.append(views.getTableName()).append(' ');
        assertEquals(tables, names.toString());
        // With no query ID given, the users view resolves to stored query 1, and operation 3 is
        // its query-settings operation.
        BaseQueryView view = dialect.createQueryView(admin, "", "HTML", null, "users", null, new HashMap());
        assertEquals("1", view.getFetchedQueryId());
        assertEquals("users", view.getTableName());
        assertEquals("3", view.getQuerySettingsOperationId());
    }

    /** The two levels of the seeded users categories below category 1. */
    static void checkCategories(SqlDialect dialect, UserContext admin) throws Exception {
        // Category 1 of the users table; the name is set before load runs.
        CategoryHierarchy categories = dialect.loadHierarchy(admin, "1", "users");
        categories.setCategoryName("categories");
        categories.load();
        assertTrue(categories.next());
        // Only the second level's label is compared, so this check also fits seeds whose first
        // label differs from the one asserted below in this class.
        assertEquals("All users", categories.getCategoryLabel(1));
        assertTrue(categories.next());
        // Exactly two rows are expected, one per level.
        assertFalse(categories.next());
    }

    @Test
    public void categoryHierarchyListsSubcategories() throws Exception {
        CategoryHierarchy categories = dialect.loadHierarchy(admin, "1", "users");
        categories.setCategoryName("categories");
        categories.load();
        assertTrue(categories.next());
        assertEquals("Guests", categories.getCategoryLabel(0));
        assertEquals("All users", categories.getCategoryLabel(1));
        assertTrue(categories.next());
        assertFalse(categories.next());
    }

    /**
     * The kind of each operation row (insert, edit, delete or other) by its ID; fails on a code
     * naming no class.
     */
    static Map<String, String> kinds(OperationRecordReader operations) throws Exception {
        Map<String, String> kinds = new HashMap<>();
        while (operations.next()) {
            // Class.forName throws when the code names no loadable class, which fails the calling
            // test.
            Class.forName(operations.getCode());
            // The kinds are tried in order, and the first true one wins: an operation that is both
            // insertable and editable counts as "insert".
            kinds.put(operations.getId(), operations.isInsertable() ? "insert" : operations.isEditable() ? "edit"
                    : operations.isDeletable() ? "delete" : "other");
        }
        return kinds;
    }

    /**
     * The operations of the users table granted to the Administrator (those of view 1 only, or
     * all with view "0"), and the insert of roles.
     */
    static void checkOperationsList(SqlDialect dialect, UserContext admin) throws Exception {
        OperationRecordReader operations = dialect.createOperationsList(admin, "", "HTML", "users", "1");
        operations.tryOperation(null);
        // The text relies on HashMap printing keys "1" and "2" in that order; the view-1 list must
        // hold exactly these two operations.
        assertEquals("{1=insert, 2=edit}", kinds(operations).toString());
        assertTrue(operations.requiresRecordSet());
        // View "0" lists the table's operations across all its views, so only selected IDs are
        // checked instead of the whole map.
        operations = dialect.createOperationsList(admin, "", "HTML", "users", "0");
        operations.tryOperation(null);
        Map<String, String> kinds = kinds(operations);
        assertEquals("delete", kinds.get("10"));
        assertEquals("other", kinds.get("12"));
        assertEquals("edit", kinds.get("23"));
        operations = dialect.createOperationsList(admin, "", "HTML", "roles", "0");
        operations.tryOperation(null);
        assertEquals("insert", kinds(operations).get("11"));
        // The insert ID is read after kinds has walked every row of the roles list.
        assertEquals("11", operations.getInsertId());
    }

    @Test
    public void operationsListMapsEachKindToItsClass() throws Exception {
        checkOperationsList(dialect, admin);
    }
}
