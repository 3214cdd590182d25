package com.solravio.search;

import static org.junit.Assert.*;

import com.solravio.core.DaemonService;
import com.solravio.core.Db;
import com.solravio.core.JdbcConnector;
import com.solravio.core.SqlUtil;

import java.io.File;
import java.nio.file.Files;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.IndexSearcher;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SearchTest {
    private JdbcConnector db;
    private File dir;

    @Before
    public void setUp() throws Exception {
        db = Db.open();
        dir = Files.createTempDirectory("index").toFile();
        db.executeUpdate("DELETE FROM daemons");
        db.executeUpdate("DELETE FROM systemSettings WHERE section_name IN ('SearchEngine', 'IndexDaemon')");
        db.executeUpdate("INSERT INTO systemSettings VALUES ('SearchEngine', 'INDEXED_FIELDS', 'daemons.name'),"
                + " ('SearchEngine', 'INDEX_DIRECTORY', '" + dir + "'), ('IndexDaemon', 'STATUS', 'enabled')");
    }

    @After
    public void tearDown() throws Exception {
        DaemonService.shutdown();
        db.executeUpdate("DELETE FROM systemSettings WHERE section_name IN ('SearchEngine', 'IndexDaemon')");
        db.setConnection(null);
    }

    private int hits(String word) throws Exception {
        IndexSearcher searcher = new IndexSearcher(dir.getPath());
        int n = searcher.search(new QueryParser(Indexer.FULL_TEXT_FIELD, new StandardAnalyzer()).parse(word)).length();
        searcher.close();
        return n;
    }

    @Test
    public void daemonRebuildsTheIndex() throws Exception {
        String id = db.quoteValue("INSERT INTO daemons (name, className, configSection) VALUES ('Search index rebuild', '"
                + RecreateIndexDaemon.class.getName() + "', 'IndexDaemon')");
        DaemonService.runDaemon(db, id, true);
        for (int i = 0; i < 100 && SqlUtil.queryList(db, "SELECT ___lastResult FROM daemons").get(0) == null; i++) {
            Thread.sleep(100);
        }
        assertEquals("OK", SqlUtil.queryList(db, "SELECT ___lastResult FROM daemons").get(0));
        assertEquals(1, hits("index"));
        assertEquals(0, hits("absent"));
    }
}
