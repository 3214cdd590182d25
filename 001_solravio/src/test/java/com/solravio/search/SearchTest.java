/*
 * Checks that the search index can be rebuilt and then read back. The rebuild runs either as a
 * daemon or as operation 32, and the results are read through the search view, both over HTTP via
 * WebApp and directly through SearchResultsIterator. setUp opens a connection and saves the
 * SearchEngine rows of systemSettings. tearDown stops DaemonService, empties daemons, drops the
 * SearchEngine and IndexDaemon settings and reinserts the saved rows, so a test may rewrite those
 * settings freely. The web app starts on the first WebApp call and is stopped once, after the
 * whole class.
 */
package com.solravio.search;

import static org.junit.Assert.*;

import com.meterware.httpunit.HttpUnitOptions;
import com.meterware.httpunit.WebConversation;
import com.meterware.httpunit.WebLink;
import com.solravio.beans.DynamicPropertySet;
import com.solravio.core.DaemonService;
import com.solravio.core.Db;
import com.solravio.core.JdbcConnector;
import com.solravio.core.Operation;
import com.solravio.core.RequestParams;
import com.solravio.core.SqlUtil;
import com.solravio.core.UserContext;
import com.solravio.core.Web;
import com.solravio.web.WebApp;

import java.io.StringWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;

public class SearchTest {
    private JdbcConnector db;
    private List<Object[]> seeded; // the seeded SearchEngine settings, put back after each test

    @Before
    public void setUp() throws Exception {
        db = Db.open();
        // Each saved row is a [setting_name, setting_value] pair. It must be read before the test
        // changes anything, because tearDown restores exactly these rows.
        seeded = SqlUtil.queryRows(db, "SELECT setting_name, setting_value FROM systemSettings WHERE section_name = 'SearchEngine'");
    }

    @After
    public void tearDown() throws Exception {
        // Stops the daemons before their table and settings are cleared, so a daemon started by a
        // test does not keep running against rows that are being reset.
        DaemonService.shutdown();
        db.executeUpdate("DELETE FROM daemons");
        // IndexDaemon goes as well because a test writes its STATUS. Only SearchEngine was saved,
        // so IndexDaemon is left empty after every test.
        db.executeUpdate("DELETE FROM systemSettings WHERE section_name IN ('SearchEngine', 'IndexDaemon')");
        for (Object[] row : seeded) {
            // Reinserts each saved pair under section SearchEngine, in column order section, name,
            // value.
            db.executeUpdate("INSERT INTO systemSettings VALUES ('SearchEngine', '" + row[0] + "', '" + row[1] + "')");
        }
        db.setConnection(null);
    }

    @AfterClass
    public static void stopWebApp() throws Exception {
        // WebApp.base() starts the server only once and caches the URL. stop() clears that URL, so
        // the next class gets a fresh server. reset() restores httpunit scripting, which signIn
        // turned off.
        WebApp.stop();
        HttpUnitOptions.reset();
    }

    /** The Value column of the rows the search view gives for text, as the query page creates it. */
    private List search(String text) {
        // Builds the iterator as the query page does, from a request whose only parameter is q,
        // under the default user context.
        SearchResultsIterator rows = new SearchResultsIterator(UserContext.DEFAULT,
                new RequestParams(new Web().param("q", text).request()), db, 0, 100);
        // Returns a raw list so that the tests can compare its toString form, such as "[Search
        // <b><u>index</u></b> rebuild]", where the matched word is wrapped in <b><u>.
        List values = new ArrayList();
        while (rows.hasNext()) {
            values.add(((DynamicPropertySet) rows.next()).getValue("Value"));
        }
        return values;
    }

    @Test
    public void afterRebuildSearchIndexTheSeededSearchViewOfTheAdministratorLinksTheOwnerOfAWordAndNamesItsField() throws Exception {
        WebConversation admin = WebApp.signIn("admin", "admin");
        // Runs operation 32 on the daemons table over HTTP. The report must say indexing started
        // and must contain no text still wrapped in {{{ }}}, unlike the direct run in the last
        // test.
        String report = admin.getResponse(WebApp.base() + "o?_t_=daemons&_op_32=").getText();
        assertTrue(report, report.contains("Started indexing...") && !report.contains("{{{"));
        // A hit on an e-mail gives four columns: the table, a link to the owning user record, the
        // field label, and the text with the match highlighted.
        String page = admin.getResponse(WebApp.base() + "q?_q_=70&text=guest@localhost").getText();
        assertTrue(page, page.contains("<td class=\"column0\">users</td>")
                && page.contains("<td class=\"column1\"><a  href=\"q?user_name=guest&_t_=users\">guest</a></td>")
                && page.contains("<td class=\"column2\" nowrap>E-mail</td>")
                && page.contains("<td class=\"column3\"><b><u>guest@localhost</u></b></td>"));
        page = admin.getResponse(WebApp.base() + "q?_q_=70&text=admin@localhost").getText();
        // Searching for admin's address must return admin's row and not guest's.
        assertTrue(page, page.contains("<a  href=\"q?user_name=admin&_t_=users\">admin</a>") && !page.contains(">guest<"));
        page = admin.getResponse(WebApp.base() + "q?_q_=70&text=nobody").getText();
        // A word with no match produces no result rows, so no column0 cell appears.
        assertFalse(page, page.contains("class=\"column0\""));
    }

    @Test
    public void theOwnerLinkOfASearchResultListsOnlyTheFoundRecord() throws Exception {
        WebConversation admin = WebApp.signIn("admin", "admin");
        admin.getResponse(WebApp.base() + "o?_t_=daemons&_op_32=");
        // Follows the owner link, picked by the user_name=guest part of its URL.
        String page = admin.getResponse(WebApp.base() + "q?_q_=70&text=guest@localhost").getFirstMatchingLink(WebLink.MATCH_URL_STRING, "user_name=guest").click().getText();
        assertTrue(page, page.contains("guest@localhost") && !page.contains("admin@localhost"));
    }

    @Test
    public void daemonAndOperationRebuildTheIndexThatTheSearchViewReads() throws Exception {
        db.executeUpdate("DELETE FROM daemons");
        db.executeUpdate("DELETE FROM systemSettings WHERE section_name IN ('SearchEngine', 'IndexDaemon')");
        // Indexes only daemons.name. INDEX_DIR points to a new temporary directory, so no earlier
        // index can be read.
        db.executeUpdate("INSERT INTO systemSettings VALUES ('SearchEngine', 'INDEXED_FIELDS', 'daemons.name'),"
                + " ('SearchEngine', 'INDEX_DIR', '" + Files.createTempDirectory("index") + "'), ('IndexDaemon', 'STATUS', 'enabled')");
        // The daemon's configSection names IndexDaemon, whose STATUS was just set to enabled.
        String id = db.executeInsert("INSERT INTO daemons (name, className, configSection) VALUES ('Search index rebuild', '"
                + RecreateIndexDaemon.class.getName() + "', 'IndexDaemon')");
        DaemonService.runDaemon(db, id, true);
        // Polls ___lastResult every 100 ms, up to 100 times (about ten seconds). If the daemon
        // never writes a result, the loop ends and the assertion below fails on null.
        for (int i = 0; i < 100 && SqlUtil.queryList(db, "SELECT ___lastResult FROM daemons").get(0) == null; i++) {
            Thread.sleep(100);
        }
        assertEquals("OK", SqlUtil.queryList(db, "SELECT ___lastResult FROM daemons").get(0));
        // With one daemons row indexed, "index" gives exactly one hit.
        assertEquals("[Search <b><u>index</u></b> rebuild]", search("index").toString());

        // This row is added after the rebuild, so only the next rebuild by operation 32 can find
        // it.
        db.executeUpdate("INSERT INTO daemons (name) VALUES ('Newsletter mailing')");
        Operation op = SqlUtil.createOperation(db, "32", UserContext.DEFAULT, null, "HTML", null, new String[0], null, null);
        assertNull(op.execute(new StringWriter(), db, new HashMap()));
        StringWriter report = new StringWriter();
        op.execute(report, db);
        // The report ends with the document count: 2, one per daemons row.
        assertTrue(report.toString().endsWith("{{{Number of indexed documents is}}} 2.<br />"));
        assertEquals("[<b><u>Newsletter</u></b> mailing]", search("newsletter").toString());
        // A word found in neither row gives an empty list, "[]".
        assertEquals("[]", search("absent").toString());
    }
}
