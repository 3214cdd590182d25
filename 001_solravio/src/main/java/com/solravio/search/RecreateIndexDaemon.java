/*
 * Daemon job that rebuilds the whole search index through Indexer over the job's database and
 * reports "OK" or "FAIL".
 */
package com.solravio.search;

import com.solravio.core.DatabaseSession;
import com.solravio.process.AbstractDaemonJob;
import com.solravio.logging.Logger;
import com.solravio.logging.LoggingHandle;

/** Can be plugged into Daemon process for recreating a search index
 *
 */
public class RecreateIndexDaemon extends AbstractDaemonJob {
    private static LoggingHandle logger = Logger.getHandle("com.solravio.enterprise.search.RecreateIndexDaemon");

    /**
     * Any exception is logged and turned into "FAIL" instead of being thrown, and the document
     * count from indexAll is not used.
     */
    public String doWork() throws Exception {
        boolean ok = true;
        try {
            Logger.info(logger, "Rebuilding search indices...");
            DatabaseSession db = getDatabase();
            Indexer ix = new Indexer(db);
            ix.indexAll();
        } catch (Exception e) {
            Logger.error(logger, "", e);
            ok = false;
        }
        return ok ? "OK" : "FAIL";
    }
}
