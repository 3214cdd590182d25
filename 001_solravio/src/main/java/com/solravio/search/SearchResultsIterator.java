/*
 * Runs a full-text search against the index that Indexer builds and turns the hits into rows for a
 * lazily loaded row iterator. The constructor captures the query text. load parses that text
 * against the full-text field, applies the filter from the configured DocumentBuilder, and drops
 * hits from tables the user cannot access. For each hit it emits one row per stored non-ID field
 * whose text contains a highlighted match. Each row holds a hidden record ID, the table, SQL for
 * the record's caption taken from the table's selection view, SQL for the field's localized
 * caption, and the highlighted value. accessCache keeps one access decision per table for the life
 * of the iterator.
 */
package com.solravio.search;

import com.solravio.core.AttributeEntry;
import com.solravio.core.DatabaseSession;
import com.solravio.core.SettingsStore;
import com.solravio.core.SqlUtil;
import com.solravio.core.UserContext;
import com.solravio.core.RequestParams;
import com.solravio.query.LazyRowIterator;
import com.solravio.query.RowIterator;
import com.solravio.beans.DynamicProperty;
import com.solravio.beans.DynamicPropertySet;
import com.solravio.beans.DynamicPropertySetSupport;
import com.solravio.logging.Logger;
import com.solravio.logging.LoggingHandle;

import java.beans.IntrospectionException;
import java.io.StringReader;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.Filter;
import org.apache.lucene.search.Hits;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.highlight.Highlighter;
import org.apache.lucene.search.highlight.QueryScorer;
import org.apache.lucene.search.highlight.SimpleHTMLEncoder;
import org.apache.lucene.search.highlight.SimpleHTMLFormatter;

public class SearchResultsIterator extends LazyRowIterator
{

    /**
     * settings must be a RequestParams or the cast throws. When there are no parameters, queryText
     * stays null.
     */
    public SearchResultsIterator(UserContext bean, SettingsStore settings, DatabaseSession database, long first, long last)
    {
        super(bean, settings, database, first, last);
        accessCache = new HashMap();
        // the query text is the value of the first request parameter
        for(Iterator it = ((RequestParams)settings).getAllRaw().entrySet().iterator(); it.hasNext();)
        {
            java.util.Map.Entry e = (java.util.Map.Entry)it.next();
            queryText = (String)e.getValue();
            return;
        }

    }

    /**
     * Access is granted when findAccessibleQuery finds a query for the entity under
     * INDEX_ACCESS_VIEW, or under "All records" if that setting is absent. Failures are cached as
     * false too, so a failed check is not retried by this iterator.
     */
    private boolean canAccessEntity(String entity)
    {
        Boolean f = (Boolean)accessCache.get(entity);
        if(f == null)
        {
            try
            {
                String view = SqlUtil.getSystemSetting(database, "SearchEngine", "INDEX_ACCESS_VIEW");
                if(view == null)
                    view = "All records";
                f = new Boolean(SqlUtil.findAccessibleQuery(database, bean, entity, view, null) != null);
            }
            catch(Exception e)
            {
                Logger.error(logger, (new StringBuffer()).append("When checking access for entity ").append(entity).toString(), e);
                f = Boolean.FALSE;
            }
            accessCache.put(entity, f);
        }
        return f.booleanValue();
    }

    protected void load()
    {
        org.apache.lucene.search.IndexSearcher searcher = null;
        RowIterator.RangeList list = new RowIterator.RangeList(50);
        String indexDir = SqlUtil.getIndexDir(database);
        // The caption SQL is built up to a trailing "lm.messageKey = ", and each row appends the
        // quoted, escaped field name. The <var:Table /> text is left in place here.
        String captionSql = new StringBuffer().append("SELECT lm.message AS \"message\" ").append(" FROM localizedMessages lm").toString();
        captionSql = (new StringBuffer()).append(captionSql).append(" WHERE lm.langCode = '").append(bean.getLocale().getLanguage()).append("' ").toString();
        captionSql = (new StringBuffer()).append(captionSql).append("     AND lm.entity = '<var:Table />'").toString();
        captionSql = (new StringBuffer()).append(captionSql).append("     AND lm.topic = 'Insert'").toString();
        captionSql = (new StringBuffer()).append(captionSql).append("     AND lm.messageKey = ").toString();
        try
        {
            Map fields = Indexer.getIndexedFields(database);
            // Reads the selection view query of each indexed table into a map from table name to
            // query text; tables without one are absent.
            String selectionViewsSql = (new StringBuffer()).append("SELECT q.table_name, q.query AS \"query\" FROM queries q WHERE q.name = '*** Selection view ***' AND q.table_name IN ").append(SqlUtil.toInClause(fields.keySet(), false)).toString();
            Map selectionViews = SqlUtil.readAsMap(database, selectionViewsSql);
            for(Iterator it = selectionViews.entrySet().iterator(); it.hasNext();)
            {
                java.util.Map.Entry entry = (java.util.Map.Entry)it.next();
                String table = (String)entry.getKey();
                String s = (String)entry.getValue();
                // Prefixes the first alias found after position 0 with three underscores, so
                // SELECT name AS "Name" becomes SELECT name AS "___Name".
                int q1index = s.indexOf("AS \"");
                if(q1index > 0)
                    s = (new StringBuffer(s)).replace(q1index, q1index + 4, "AS \"___").toString();
                s = SqlUtil.prepareQuery(database, s, Collections.EMPTY_MAP, null);
                String idColumn = SqlUtil.getPrimaryKey(database, table);
                // Each map value is replaced by the prepared query with the ID column bound to the
                // refVal placeholder, which matches the hidden refVal property on every result
                // row.
                entry.setValue(SqlUtil.substituteParams(database, s, table, idColumn, Collections.singletonMap(idColumn, "<var:refVal default=\"NULL\"/>"), false, bean));
            }

            searcher = new IndexSearcher(indexDir);
            Analyzer analyzer = new StandardAnalyzer();
            // Rewriting against the index reader expands multi-term queries such as prefix or
            // wildcard into concrete terms that the QueryScorer below can match when highlighting.
            Query query = (new QueryParser(Indexer.FULL_TEXT_FIELD, analyzer)).parse(queryText).rewrite(searcher.getIndexReader());
            // A null filter, from the default builder, lets all hits through.
            Filter filter = Indexer.createDocumentBuilder(database).createFilter(database, bean);
            Hits hits = searcher.search(query, filter);
            Highlighter highlighter = new Highlighter(new SimpleHTMLFormatter("<b><u>", "</u></b>"), new SimpleHTMLEncoder(), new QueryScorer(query));
            int i = 0;
            // Walks the hits in rank order, stopping at hits.length(); the break at the top makes
            // this a plain counted loop.
            do
            {
                if(i >= hits.length())
                    break;
                try
                {
                    Document doc = hits.doc(i);
                    String table = doc.get(Indexer.TABLE_NAME_FIELD);
                    if(canAccessEntity(table))
                    {
                        String idColumn = SqlUtil.getPrimaryKey(database, table);
                        // buildDocument stores the first column under its own name, so the primary
                        // key name reads the ID back. The value is null if that column was null
                        // when indexed.
                        String idValue = doc.get(idColumn);
                        for(Enumeration enumeration = doc.fields(); enumeration.hasMoreElements();)
                        {
                            Field field = (Field)enumeration.nextElement();
                            // The table name and ID fields are skipped. The full-text field is
                            // never stored, so it does not show up among a hit's fields.
                            if(!field.name().equals(Indexer.TABLE_NAME_FIELD) && !field.name().equals(idColumn))
                                try
                                {
                                    String s = field.stringValue();
                                    // stringValue is null for fields that do not hold text, and
                                    // those get a fixed placeholder instead of highlighting.
                                    if(s == null)
                                        s = "Big or binary value";
                                    else
                                    {
                                        // Up to three highlighted fragments joined by "..."; a
                                        // field with no query term yields empty text and no row. A
                                        // hit that matches only in its title therefore yields one
                                        // row, not one per field.
                                        s = highlighter.getBestFragments(analyzer.tokenStream(field.name(), new StringReader(s)), s, 3, "...");
                                        if(SqlUtil.isEmpty(s))
                                            continue;
                                    }
                                    DynamicPropertySet properties = new DynamicPropertySetSupport();
                                    // The hidden refVal value is what the selection view query's
                                    // refVal placeholder refers to.
                                    DynamicProperty idProp = new DynamicProperty("refVal", class$java$lang$String != null ? class$java$lang$String : (class$java$lang$String = loadClass("java.lang.String")), idValue);
                                    idProp.setHidden(true);
                                    properties.add(idProp);
                                    DynamicProperty entityProp = new DynamicProperty("Table", class$java$lang$String != null ? class$java$lang$String : (class$java$lang$String = loadClass("java.lang.String")), table);
                                    properties.add(entityProp);
                                    // Holds that table's prepared selection view SQL, or null when
                                    // the table has none.
                                    DynamicProperty recordProp = new DynamicProperty("Owner", class$java$lang$String != null ? class$java$lang$String : (class$java$lang$String = loadClass("java.lang.String")), selectionViews.get(table));
                                    Map attrs = new HashMap();
                                    AttributeEntry tag = null;
                                    tag = new AttributeEntry("<sql />");
                                    attrs.put(tag.getName(), tag);
                                    tag = new AttributeEntry("<wrap />");
                                    attrs.put(tag.getName(), tag);
                                    recordProp.setAttribute("property-info-list", attrs);
                                    recordProp.setAttribute("ref-table-attribute", table);
                                    recordProp.setAttribute("ref-column-attribute", idColumn);
                                    recordProp.setAttribute("ref-value-attribute", "refVal");
                                    properties.add(recordProp);
                                    // Completes the caption SQL with the field name as a quoted
                                    // literal, escaped for the database.
                                    DynamicProperty fieldProp = new DynamicProperty("Field", class$java$lang$String != null ? class$java$lang$String : (class$java$lang$String = loadClass("java.lang.String")), (new StringBuffer()).append(captionSql).append("'").append(SqlUtil.escapeString(database, field.name())).append("'").toString());
                                    tag = new AttributeEntry("<sql/>");
                                    fieldProp.setAttribute("property-info-list", Collections.singletonMap(tag.getName(), tag));
                                    properties.add(fieldProp);
                                    DynamicProperty textProp = new DynamicProperty("Value", class$java$lang$Object != null ? class$java$lang$Object : (class$java$lang$Object = loadClass("java.lang.Object")), s);
                                    tag = new AttributeEntry("<wrap />");
                                    textProp.setAttribute("property-info-list", Collections.singletonMap(tag.getName(), tag));
                                    properties.add(textProp);
                                    list.add(properties);
                                }
                                catch(Exception e)
                                {
                                    // Any failure while building a row ends the whole search,
                                    // rethrown as a RuntimeException carrying only the message.
                                    throw new RuntimeException(e.getMessage());
                                }
                        }

                    }
                }
                catch(Exception e)
                {
                    Logger.error(logger, "When generating search result", e);
                    throw new RuntimeException(e.getMessage());
                }
                i++;
            } while(true);
        }
        catch(Exception e)
        {
            throw new RuntimeException(e.getMessage());
        }
        finally
        {
            // The searcher is closed on success and on failure; errors while closing are only
            // logged.
            if(searcher != null)
                try
                {
                    searcher.close();
                }
                catch(Exception e)
                {
                    Logger.error(logger, "When closing searcher", e);
                }
        }
        // count and iterator are shared with the superclass. count is the number of rows, not
        // hits, because one hit can give several rows or none.
        count = list.size();
        list.trim();
        iterator = list.iterator();
        return;
    }

    /**
     * Resolves a class by name and turns ClassNotFoundException into a NoClassDefFoundError that
     * keeps the original as its cause.
     */
    static Class loadClass(String name)
    {
        try
        {
            return Class.forName(name);
        }
        catch(ClassNotFoundException e)
        {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }

    private static LoggingHandle logger;
    String queryText;
    private HashMap accessCache;
    /**
     * Filled on first use through loadClass and reused for every later property built in load.
     */
    static Class class$java$lang$String;
    static Class class$java$lang$Object;


    static
    {
        logger = Logger.getHandle("com.solravio.enterprise.search.SearchResultsIterator");
    }

}
