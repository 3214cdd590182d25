/*
 * Action that rebuilds the search index and writes HTML progress messages to the response, ending
 * with the number of indexed documents.
 */
package com.solravio.search;

import com.solravio.core.ActionBase;
import com.solravio.core.DatabaseSession;
import com.solravio.logging.Logger;
import com.solravio.logging.LoggingHandle;

import java.io.Writer;
import java.util.Map;

/** Interface to search engine indexer.
 *
 */
public class RecreateIndexOperation extends ActionBase {
    private static LoggingHandle logger = Logger.getHandle("com.solravio.enterprise.search.RecreateIndexOperation");

    /**
     * Delegates to the superclass and always returns null.
     */
    public Object execute(Writer writer, DatabaseSession database, Map params) throws Exception {
        super.execute(writer, database, params);
        return null;
    }
    
    /**
     * If indexAll throws, the exception propagates after the start message and padding have been
     * written, so the completion lines never appear.
     */
    public void execute(Writer out, DatabaseSession db) throws Exception {
        out.write("{{{Started indexing}}}...<br />");
        // padding so that the output gets flushed to the client early
        for (int i = 0; i < 16*1024; i++) out.write(' ');
        Indexer ix = new Indexer(db);
        int ndocs = ix.indexAll();
        out.write("{{{Indexing completed}}}.<br />");
        out.write(
            new StringBuffer("{{{Number of indexed documents is}}} ").append(ndocs)
                .append(".<br />").toString());
    }
}
