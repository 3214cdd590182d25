/*
 * Checks that a view shown with _cache_ keeps the rows of its first run. The class seeds users
 * cq_1 and cq_2, view 745 listing them, and the role link that lets the view be shown. It also
 * reads the database name to build the prefix. The test renders the view with the cache, changes
 * cq_1's email, and renders it again expecting the old rows. A final render without _cache_ must
 * show the change. CLEANUP runs before seeding and after the tests, so cache rows from an earlier
 * run cannot answer the first render.
 */
package com.solravio.query;

import static org.junit.Assert.*;

import com.solravio.core.Db;
import com.solravio.core.JdbcConnector;
import com.solravio.core.Web;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The query-result cache: a view shown with _cache_ (the prefix of the cache tables, here the
 * test database's name) keeps the rows of its first run.
 */
public class QueryCacheTest {
    /**
     * The child cache tables are emptied before cachedQueries, because their subqueries find the
     * IDs by name in cachedQueries. Deleting that row first would leave their rows behind.
     */
    private static final String[] CLEANUP = {
        "DELETE FROM users WHERE user_name LIKE 'cq!_%' ESCAPE '!'",
        "DELETE FROM queries WHERE ID = 745",
        "DELETE FROM queries_per_role WHERE queryID = 745",
        "DELETE FROM cachedQueryData WHERE cachedQueryID IN (SELECT ID FROM cachedQueries WHERE name = 'CQ list')",
        "DELETE FROM cachedQueryColumnAttrs WHERE cachedQueryID IN (SELECT ID FROM cachedQueries WHERE name = 'CQ list')",
        "DELETE FROM cachedQueryColumns WHERE cachedQueryID IN (SELECT ID FROM cachedQueries WHERE name = 'CQ list')",
        "DELETE FROM cachedQueries WHERE name = 'CQ list'",
    };
    private static JdbcConnector db;
    private static String prefix;

    @BeforeClass
    public static void seed() throws Exception {
        db = Db.open();
        for (String sql : CLEANUP) {
            db.executeUpdate(sql);
        }
        db.executeUpdate("INSERT INTO users (user_name, email) VALUES ('cq_1', 'first@cq'), ('cq_2', 'second@cq')");
        db.executeUpdate("INSERT INTO queries (ID, name, table_name, query, type) VALUES (745, 'CQ list', 'users',"
                + " 'SELECT u.user_name AS \"Name\", u.email AS \"Mail\" FROM users u WHERE u.user_name LIKE ''cq!_%'' ESCAPE ''!''', 'Table')");
        db.executeUpdate("INSERT INTO queries_per_role (queryID, role_name) VALUES (745, 'Administrator')");
        // SELECT DATABASE() returns the current schema name, so for a schema "solravio" the prefix
        // becomes "solravio.".
        prefix = com.solravio.core.SqlUtil.queryList(db, "SELECT DATABASE()").get(0) + ".";
    }

    @AfterClass
    public static void cleanUp() throws Exception {
        for (String sql : CLEANUP) {
            db.executeUpdate(sql);
        }
    }

    @Test
    public void aCachedViewIsServedFromTheCache() throws Exception {
        String html = QueryPageTest.render(new Web().param("_q_", "745").param("_cache_", prefix));
        assertTrue(html, html.contains("<td class=\"column1\">first@cq</td>"));
        // Changing the live row makes a fresh query and a cached answer differ.
        db.executeUpdate("UPDATE users SET email = 'changed@cq' WHERE user_name = 'cq_1'");
        html = QueryPageTest.render(new Web().param("_q_", "745").param("_cache_", prefix));
        assertTrue(html, html.contains("<td class=\"column1\">first@cq</td>"));
        assertTrue(html, html.contains("<td class=\"column1\">second@cq</td>"));
        // Without _cache_ the view runs against the live table and shows the new email.
        html = QueryPageTest.render(new Web().param("_q_", "745"));
        assertTrue(html, html.contains("<td class=\"column1\">changed@cq</td>"));
    }
}
