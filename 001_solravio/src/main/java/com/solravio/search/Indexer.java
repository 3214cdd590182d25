/*
 * Builds a fresh Lucene index from the database tables and columns named in the SearchEngine
 * INDEXED_FIELDS setting. getIndexedFields turns that setting into a map from table name to column
 * list, with the table's primary key placed first. indexAll creates the index directory if needed,
 * opens a writer that replaces any existing index, and calls indexTable once per table. indexTable
 * selects the listed columns and passes each row to the configured DocumentBuilder, which indexes
 * the first column untokenized as the ID. The writer lives in a field, so indexTable only works
 * while indexAll has it open.
 */
package com.solravio.search;

import com.solravio.core.SqlUtil;
import com.solravio.core.DatabaseSession;
import com.solravio.logging.Logger;
import com.solravio.logging.LoggingHandle;

import java.io.File;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexWriter;

/** Creates Lucene indices for all tables configures in SearchEngine configuration
 * section.
 *
 * Note that after index has been populated, it needs to be optimized.
 *
 */
public class Indexer {
    
    /**
     * SearchResultsIterator uses these same names to parse queries and read hits.
     */
    public static final String FULL_TEXT_FIELD = "full-text";
    /**
     * Stored but not indexed in every document; search reads it back to learn which table a hit
     * came from and so which primary key field holds its ID.
     */
    public static final String TABLE_NAME_FIELD = "table-name";

  /**
   * Setting key whose value lists table.column tokens separated by commas or spaces, for example
   * "orders.title, orders.notes".
   */
  public static final String INDEXED_FIELDS_PROPERTY = "INDEXED_FIELDS";
    public static final String INDEX_DIR_PROPERTY = "INDEX_DIR";
    public static final String DOCUMENT_BUILDER_CLASS_PROPERTY = "DocumentBuilderClass";

    private static LoggingHandle logger = Logger.getHandle("com.solravio.enterprise.search.Indexer");
    
    private DatabaseSession connection;
    /**
     * Maps each table name to an ArrayList of column names, primary key first; it is filled by
     * indexAll before any table is indexed.
     */
    private Map tableColumns;
    /**
     * Opened and closed by indexAll; indexTable adds documents through it.
     */
    private IndexWriter indexWriter;
    
    public Indexer(DatabaseSession session) 
                    throws Exception {
        this.connection = session;
    }
    
    /**
     * Tokens are split at the last dot, so "s.orders.title" gives table "s.orders" and column
     * "title". "orders.title orders.notes" gives orders -> [pk, title, notes]. A column listed
     * twice appears twice, and table order follows the HashMap, not the setting.
     */
    static Map getIndexedFields(DatabaseSession session) throws Exception {
        Map map = new HashMap();
        String indexes = SqlUtil.getSystemSetting(session, "SearchEngine", INDEXED_FIELDS_PROPERTY);
        StringTokenizer tokenizer = new StringTokenizer(indexes, ", ");
        while (tokenizer.hasMoreTokens()) {
            String token = tokenizer.nextToken();
            int point = token.lastIndexOf('.');
            // A point of -1 means there is no dot and 0 means a leading dot; a trailing dot leaves
            // no column name, so all three cases are skipped.
            if (point <= 0 || point == token.length() - 1) {
                Logger.warn(logger, new StringBuffer("Invalid token occured in INDEXED_FIELDS. ").
                    append("Token=").append(token).toString());
                continue;
            }
            String tableName = token.substring(0, point);
            String columnName = token.substring(point + 1);
            ArrayList list = (ArrayList)map.get(tableName);
            if (list == null) {
                // the table's primary key column always comes first
                map.put(tableName, list = new ArrayList());
                list.add(SqlUtil.getPrimaryKey(session, tableName));
            }
            list.add(columnName);
        }
        return map;
    }
    
    /**
     * Returns the number of documents across the tables that indexed without error. Rows a failed
     * table added before it threw stay in the index but are not counted.
     */
    public int indexAll() throws Exception {
        String indexDir = SqlUtil.getIndexDir(connection);
        
        // Fails when the path exists but is not a directory, or when it cannot be created.
        if (!ensureDirectory(indexDir)) {
            throw new Exception(new StringBuffer().append("Invalid index dir = \"")
                .append(indexDir).append("\"").toString());
        }
        
        tableColumns = getIndexedFields(connection);
        int total_documents = 0;
        // The true flag creates a new index, discarding whatever index was in the directory.
        indexWriter = new IndexWriter(indexDir, new StandardAnalyzer(), true);
        try {
            Logger.info(logger, new StringBuffer("Indexing the following tables: ").
                append(tableColumns.keySet()).toString());
            
            for (Iterator it = tableColumns.entrySet().iterator(); it.hasNext();) {
                Map.Entry entry = (Map.Entry)it.next();
                String tableName = (String)entry.getKey();
                String[] columnNames = (String[])((ArrayList)entry.getValue()).toArray(new String[0]);
                try {
                    int docs = indexTable(tableName, columnNames);
                    total_documents += docs;
                } catch (Throwable e) {
                    Logger.error(logger, "Indexing failed.", e);
                }
            }

            Logger.info(logger, "Indexing completed. Optimizing...");
            // Merges the index segments once every table has been added; the finally block closes
            // the writer even if optimizing fails.
            indexWriter.optimize();
            Logger.info(logger, "Index is ready for use.");            
        } finally {
            indexWriter.close();
        }
        return total_documents;
    }
    
    private boolean ensureDirectory(String name) {
        File dir = new File(name);
        if (!dir.exists()) return dir.mkdirs();
        return dir.isDirectory();
    }

    private int indexTable(String tableName, String[] columnNames) throws Exception {
        Logger.info(logger, new StringBuffer().append("Indexing of the table ").
            append('\"').append(tableName).append('\"').append(" started ...").toString());
        // The builder setting is read again for each table, so every table gets its own builder
        // instance.
        DocumentBuilder builder = createDocumentBuilder(connection);        
        int doc_count = 0;
        ResultSet rs = null;
        try {
            // The select list keeps the order of columnNames, so result set column i+1 matches
            // indexedFields[i] in buildDocument, and the primary key is column 1.
            String columns = SqlUtil.toColumnList(columnNames, true);
            Logger.info(logger, new StringBuffer("Columns to index ").append(columns).toString());
            // strip the enclosing brackets of the column list
            String sql = new StringBuffer()
                .append("SELECT ").append(columns.substring(1, columns.length()-1))
                .append(" FROM ").append(tableName).toString();
            rs = connection.executeQuery(sql);
            while (rs.next()) {
                Document doc = builder.buildDocument(connection, rs, tableName, columnNames);
                indexWriter.addDocument(doc);
                doc_count++;
            }
        } finally {
            connection.closeResultSet(rs);
        }
        return doc_count;
    }

    /**
     * Used both when indexing and when searching, where SearchResultsIterator asks it for a
     * filter. With no setting the plain DocumentBuilder is returned, and it applies no filter.
     */
    public static DocumentBuilder createDocumentBuilder(DatabaseSession session) throws Exception {
        String className = SqlUtil.getSystemSetting(session, "SearchEngine", DOCUMENT_BUILDER_CLASS_PROPERTY);
        if (className == null) return new DocumentBuilder();
        // The configured class must extend DocumentBuilder and have a public no-argument
        // constructor.
        return ((DocumentBuilder)Class.forName(className).newInstance());
    }
    
}
