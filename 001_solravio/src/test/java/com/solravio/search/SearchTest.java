package com.solravio.search;

import static org.junit.Assert.*;

import com.solravio.beans.DynamicPropertySet;
import com.solravio.core.DaemonService;
import com.solravio.core.Db;
import com.solravio.core.JdbcConnector;
import com.solravio.core.Operation;
import com.solravio.core.RequestParams;
import com.solravio.core.SqlUtil;
import com.solravio.core.UserContext;
import com.solravio.core.Web;

import java.io.StringWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SearchTest {
    private JdbcConnector db;

    @Before
    public void setUp() throws Exception {
        db = Db.open();
        db.executeUpdate("DELETE FROM daemons");
        db.executeUpdate("DELETE FROM systemSettings WHERE section_name IN ('SearchEngine', 'IndexDaemon')");
        db.executeUpdate("INSERT INTO systemSettings VALUES ('SearchEngine', 'INDEXED_FIELDS', 'daemons.name'),"
                + " ('SearchEngine', 'INDEX_DIRECTORY', '" + Files.createTempDirectory("index") + "'), ('IndexDaemon', 'STATUS', 'enabled')");
    }

    @After
    public void tearDown() throws Exception {
        DaemonService.shutdown();
        db.executeUpdate("DELETE FROM systemSettings WHERE section_name IN ('SearchEngine', 'IndexDaemon')");
        db.setConnection(null);
    }

    /** The Value column of the rows the search view gives for text, as the query page creates it. */
    private List search(String text) {
        SearchResultsIterator rows = new SearchResultsIterator(UserContext.DEFAULT,
                new RequestParams(new Web().param("q", text).request()), db, 0, 100);
        List values = new ArrayList();
        while (rows.hasNext()) {
            values.add(((DynamicPropertySet) rows.next()).getValue("Value"));
        }
        return values;
    }

    @Test
    public void daemonAndOperationRebuildTheIndexThatTheSearchViewReads() throws Exception {
        String id = db.quoteValue("INSERT INTO daemons (name, className, configSection) VALUES ('Search index rebuild', '"
                + RecreateIndexDaemon.class.getName() + "', 'IndexDaemon')");
        DaemonService.runDaemon(db, id, true);
        for (int i = 0; i < 100 && SqlUtil.queryList(db, "SELECT ___lastResult FROM daemons").get(0) == null; i++) {
            Thread.sleep(100);
        }
        assertEquals("OK", SqlUtil.queryList(db, "SELECT ___lastResult FROM daemons").get(0));
        assertEquals("[Search <b><u>index</u></b> rebuild]", search("index").toString());

        db.executeUpdate("INSERT INTO daemons (name) VALUES ('Newsletter mailing')");
        Operation op = SqlUtil.createOperation(db, "32", UserContext.DEFAULT, null, "HTML", null, new String[0], null, null);
        assertNull(op.execute(new StringWriter(), db, new HashMap()));
        StringWriter report = new StringWriter();
        op.execute(report, db);
        assertTrue(report.toString().endsWith("{{{Number of indexed documents is}}} 2.<br />"));
        assertEquals("[<b><u>Newsletter</u></b> mailing]", search("newsletter").toString());
        assertEquals("[]", search("absent").toString());
    }
}
