/*
 * Creates custom row sources by class name through the five-argument constructor (UserContext,
 * SettingsStore, DatabaseSession, long, long), drains them, and checks what they yield. The
 * sources cover system properties, database metadata, session attributes, request headers, the
 * servlet context, a stored view's columns and an Atom feed. It also checks that
 * ResultSetIterator2 pivots rows and that Aggregates sums numbers with units. settings turns
 * name/value pairs into an in-memory SettingsStore that holds what a source reads. Sources that
 * need the live request get RequestParams in that argument instead. rows and rowsAsMap turn any
 * iterator into a list, or into a Name-to-Value map.
 */
package com.solravio.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solravio.beans.DynamicPropertySet;
import com.solravio.core.Db;
import com.solravio.core.RequestParams;
import com.solravio.core.Web;
import com.solravio.core.DatabaseSession;
import com.solravio.core.SettingsStore;
import com.solravio.core.UserContext;

import java.sql.Timestamp;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletContext;

import org.junit.Test;

/**
 * The custom row sources a "custom" view names in queries.query, created with the constructor
 * QueryCache looks up (UserContext, SettingsStore, DatabaseSession, long, long), and the pivot
 * and aggregates of the query iterators.
 */
public class RowSourceTest {
    /**
     * Pairs are read as name, value, name, value; an odd count throws at pairs[i + 1].
     */
    private static SettingsStore settings(final String... pairs) {
        final Hashtable map = new Hashtable();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put(pairs[i], pairs[i + 1]);
        }
        return new SettingsStore() {
            public void remove(String name) { map.remove(name); }
            public String get(String name) { return (String) map.get(name); }
            public String getSetting(String name) { return (String) map.get(name); }
            // Answers a one-element array, or null when the name is absent; putValues keeps only
            // the first value.
            public String[] getValues(String name) { return map.containsKey(name) ? new String[] {get(name)} : null; }
            public void put(String name, String value) { map.put(name, value); }
            public void putValues(String name, String[] values) { map.put(name, values[0]); }
            public Hashtable getAll() { return map; }
            public Hashtable getAllRaw() { return map; }
        };
    }

    private static List rows(Iterator it) {
        List result = new ArrayList();
        while (it.hasNext()) {
            result.add(it.next());
        }
        return result;
    }

    private static RowIterator create(String className, SettingsStore s, DatabaseSession db, long first, long max)
            throws Exception {
        // Long.TYPE matches the constructor's primitive long parameters; first and max are boxed
        // for newInstance.
        return (RowIterator) Class.forName(className).getConstructor(UserContext.class, SettingsStore.class,
                DatabaseSession.class, Long.TYPE, Long.TYPE).newInstance(UserContext.DEFAULT, s, db, first, max);
    }

    @Test
    public void systemPropertiesArePagedByStartAndEnd() throws Exception {
        List all = rows(create("com.solravio.query.SystemPropertiesIterator", settings(), null, 0, 10000));
        // Start 2 and end 5 yield rows 2, 3 and 4, so the start is included and the end is not.
        List page = rows(create("com.solravio.query.SystemPropertiesIterator", settings(), null, 2, 5));
        assertEquals(System.getProperties().size(), all.size());
        assertEquals(3, page.size());
        // The third row of the full list must be the first row of the page.
        assertEquals(((DynamicPropertySet) all.get(2)).getValue("Property"), ((DynamicPropertySet) page.get(0)).getValue("Property"));
    }

    @Test
    public void databaseMetadataListsMethodsAndTheRowsOfOne() throws Exception {
        DatabaseSession db = Db.open();
        // Without a name setting, the source lists metadata methods with their results as Name and
        // Value.
        List methods = rows(create("com.solravio.query.MetaDataSource", settings("_q_", "9"), db, 0, 1000));
        boolean found = false;
        for (Iterator i = methods.iterator(); i.hasNext();) {
            DynamicPropertySet row = (DynamicPropertySet) i.next();
            found |= "getDatabaseProductName".equals(row.getValue("Name")) && db.getConnection().getMetaData().getDatabaseProductName().equals(row.getValue("Value"));
        }
        assertTrue(found);
        // With name set to getTableTypes, the rows are that method's own result set.
        List types = rows(create("com.solravio.query.MetaDataSource", settings("_q_", "9", "name", "getTableTypes"), db, 0, 1000));
        assertTrue(types.size() > 0);
    }

    /**
     * When names repeat, the last value wins.
     */
    private static Map rowsAsMap(RowIterator it) {
        Map result = new HashMap();
        for (Iterator i = rows(it).iterator(); i.hasNext();) {
            DynamicPropertySet row = (DynamicPropertySet) i.next();
            result.put(row.getValue("Name"), row.getValue("Value"));
        }
        return result;
    }

    @Test
    public void sessionAttributesRequestHeadersServletContextAndColumnList() throws Exception {
        Web web = new Web();
        web.attributes.put("cart", "3 items");
        web.headers.put("User-Agent", "test-agent");
        // The proxy answers getServerInfo with "test server" and null for every other method.
        web.servletContext = (ServletContext) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {ServletContext.class}, (p, m, a) -> "getServerInfo".equals(m.getName()) ? "test server" : null);
        RequestParams params = new RequestParams(web.request());
        // The same RequestParams serves as the settings of all three request-based sources.
        assertEquals("3 items", rowsAsMap(create("com.solravio.query.SessionAttributeSet", params, null, 0, 100)).get("cart"));
        assertEquals("test-agent", rowsAsMap(create("com.solravio.query.RequestHeaderSource", params, null, 0, 100)).get("User-Agent"));
        assertEquals("test server", rowsAsMap(create("com.solravio.query.ServletContextInspector", params, null, 0, 100)).get("getServerInfo"));

        // the records of stored query 1 (users: Name, E-mail)
        assertTrue(rowsAsMap(create("com.solravio.query.ColumnListIterator", settings("_tq_", "1"), Db.open(), 0, 100)).containsKey("admin"));
    }

    @Test
    public void atomFeedFromALocalFile() throws Exception {
        // feed.atom is read from the class's own package on the classpath.
        String url = getClass().getResource("feed.atom").toString();
        List entries = rows(create("com.solravio.query.AtomFeedIterator", settings("url", url), null, 0, 100));
        assertEquals(2, entries.size());
        DynamicPropertySet first = (DynamicPropertySet) entries.get(0);
        assertEquals("First <b>entry</b>", first.getValue("title"));
        assertEquals("http://localhost/1", first.getValue("link"));
        assertEquals("admin", first.getValue("author"));
        assertEquals("The longer content", first.getValue("description"));
        // pubDate is compared with the timestamp parsed from the feed's ISO form
        // "2020-01-02T03:04:05Z".
        assertEquals(AtomFeedIterator.parseTimestamp("2020-01-02T03:04:05Z"), first.getValue("pubDate"));
        assertEquals(Timestamp.class, ((DynamicPropertySet) entries.get(1)).getValue("pubDate").getClass());
    }

    @Test
    public void pivotMakesOneRowPerKeyAndOneColumnPerName() throws Exception {
        DatabaseSession db = Db.open();
        // The first column is the row key, the second names a new column and the third fills it;
        // ORDER BY 1, 2 keeps each key's rows together. admin's rows (admin, Administrator, yes)
        // and (admin, Guest, yes) merge into one row.
        ResultSetIterator2 pivot = new ResultSetIterator2(db.executeScrollQuery(
                "SELECT user_name AS \"User\", role_name, 'yes' FROM user_roles WHERE user_name = 'admin' ORDER BY 1, 2", true),
                UserContext.DEFAULT, settings(), db, 0, 100);
        List rows = rows(pivot);
        assertEquals(1, rows.size());
        DynamicPropertySet admin = (DynamicPropertySet) rows.get(0);
        assertEquals("admin", admin.getValue("User"));
        assertEquals("yes", admin.getValue("Administrator"));
        assertEquals("yes", admin.getValue("Guest"));
    }

    @Test
    public void numberSumKeepsTheUnitAndMarksAMismatch() {
        Aggregates aggregates = new Aggregates();
        // 12 kg + 3.5 kg must give "15.5 kg", with the unit kept.
        aggregates.addValue(Locale.US, "Weight", "SUM", "Number", null, "12 kg", 1, 0);
        aggregates.addValue(Locale.US, "Weight", "SUM", "Number", null, "3.5 kg", 2, 0);
        // Adding 1 m to 1 kg mixes units, so that sum's label must contain "?".
        aggregates.addValue(Locale.US, "Size", "SUM", "Number", null, "1 m", 1, 1);
        aggregates.addValue(Locale.US, "Size", "SUM", "Number", null, "1 kg", 2, 1);
        Aggregate[] result = aggregates.getAggregates();
        // The two labels are joined because the checks don't assume which aggregate comes first.
        String labels = result[0].getLabel() + "|" + result[1].getLabel();
        assertTrue(labels, labels.contains("15.5 kg"));
        assertTrue(labels, labels.contains("?"));
    }
}
