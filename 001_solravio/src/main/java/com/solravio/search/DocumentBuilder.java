package com.solravio.search;

import com.solravio.core.DatabaseSession;
import com.solravio.core.UserContext;
import com.solravio.logging.Logger;
import com.solravio.logging.LoggingHandle;

import java.sql.ResultSet;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.search.Filter;

/** Class transforms table data to Lucene document for search engine.
 *
 * Override this class if you want to add some extra columns to Document. 
 *
 */
public class DocumentBuilder {
    private static LoggingHandle logger = Logger.getHandle("com.solravio.enterprise.search.DocumentBuilder");
                
    /** Creates Lucene document from the current row in resultSet
     * @param session Database session object that can be used to access database.
     * @param resultSet Result set to transform to the document
     * @param tableName Name of the table
     * @param indexedFields Names of the fields that needs to be indexed. This string
     *                      array is consistent with ResultSet
     * @return Populated Lucene document
     * @throws Exception If reading the result set fails
     */                          
    public Document buildDocument(DatabaseSession session, ResultSet resultSet, 
            String tableName, String[] indexedFields) throws Exception {
        StringBuffer text = new StringBuffer();
        Document doc = new Document();
        // Column i+1 of the result set is read under the name indexedFields[i], so both must
        // follow the same order.
        for (int i = 0; i < indexedFields.length; i++) {
            Object ob = resultSet.getObject(i+1);
            // A null column adds no field and adds nothing to the full-text field.
            if (ob == null) continue;
            String value = String.valueOf(ob);
            Field field = null;
            if (i == 0) {
                // assumes that correspondent ID column is always first
                field = new Field(indexedFields[i], value, Field.Store.YES, Field.Index.UN_TOKENIZED);
            } else {
                // The other columns are tokenized so individual words can match.
                field = new Field(indexedFields[i], value, Field.Store.YES, Field.Index.TOKENIZED);
            }
            doc.add(field);
            // Every non-null value, the ID included, is appended to the combined full-text field
            // with a space before it.
            text.append(' ').append(ob);
        }
        doc.add(new Field(Indexer.TABLE_NAME_FIELD, tableName, Field.Store.YES, Field.Index.NO));
        // This field is indexed but not stored, so search hits cannot return it.
        doc.add(new Field(Indexer.FULL_TEXT_FIELD, text.toString(), Field.Store.NO, Field.Index.TOKENIZED));
        // If addSpecificFields fails, the error is logged and the document is still returned with
        // the base fields.
        try {
            addSpecificFields(session, resultSet, tableName, doc);
        } catch (Exception e) {
            Logger.error(logger, "Error adding specific fields", e);
        }

        return doc;
    }
    
    /** Override this method if you want to add more fields to the document. Default 
     * implementation does nothing.
     */
    protected void addSpecificFields(DatabaseSession session, ResultSet resultSet, 
                String tableName, Document doc) throws Exception {
        
    }
    
    /** Override this method if you want to implement some ACL and/or Security model.
     * The default implementation returns null (no filter)
     */
    public Filter createFilter(DatabaseSession session, UserContext user) {
        return null;
    }
}
