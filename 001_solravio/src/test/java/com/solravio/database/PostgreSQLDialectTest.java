package com.solravio.database;

import static org.junit.Assert.*;

import com.solravio.core.BaseQueryView;
import com.solravio.core.BaseViewList;
import com.solravio.core.CategoryHierarchy;
import com.solravio.core.JdbcConnector;
import com.solravio.core.SqlDialect;
import com.solravio.core.UserContext;

import java.sql.SQLException;
import java.util.HashMap;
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
        db.setDefaultCatalog(System.getProperty("pg.url", "jdbc:postgresql://localhost:5432/solravio")
                + "?user=" + System.getProperty("pg.user", "solravio")
                + ";password=" + System.getProperty("pg.password", "solravio"));
        try {
            db.getConnection();
        } catch (SQLException e) {
            Assume.assumeNoException("no PostgreSQL server", e);
        }
        dialect = db.getRowFactory();
    }

    @After
    public void tearDown() throws Exception {
        db.setConnection(null);
    }

    @Test
    public void limitAndQuoting() throws Exception {
        assertTrue(dialect instanceof PostgreSQLDatabaseAnalyzer);
        StringBuffer sql = new StringBuffer("SELECT name FROM queries ORDER BY ID");
        dialect.applyLimit(sql, 1, 2);
        assertEquals("SELECT name FROM queries ORDER BY ID LIMIT 2 OFFSET 1", sql.toString());
        assertEquals("\"_order\"", dialect.quoteIdentifier("_order"));
    }

    @Test
    public void viewsListShowsTheRolesTables() throws Exception {
        BaseViewList views = dialect.createViewList(admin, "", "HTML");
        views.selectCategory("table");
        StringBuilder tables = new StringBuilder();
        while (views.next()) tables.append(views.getTableName()).append(' ');
        assertEquals("daemons user_roles users ", tables.toString());
    }

    @Test
    public void queryInfoReadsTheStoredQuery() throws Exception {
        BaseQueryView view = dialect.createQueryView(admin, "", "HTML", null, "users", null, new HashMap());
        assertEquals("1", view.getFetchedQueryId());
        assertEquals("users", view.getTableName());
        assertEquals("3", view.getQuerySettingsOperationId());
    }

    @Test
    public void categoryHierarchyListsSubcategories() throws Exception {
        CategoryHierarchy categories = dialect.loadHierarchy(admin, "1", "users");
        categories.setCategoryName("categories");
        categories.load();
        assertTrue(categories.next());
        assertEquals("All users", categories.getCategoryLabel(1));
        assertTrue(categories.next());
        assertFalse(categories.next());
    }

    @Test
    public void operationsListMapsEachKindToItsClass() throws Exception {
        MySQLDialectTest.checkOperationsList(dialect, admin);
    }
}
