/*
 * Base for JUnit 3 tests that run against a database: each instance opens a session in its
 * constructor through the subclass's createFactory and the cached test environment properties, and
 * tearDown detaches the connection. The other methods turn beans, views and rows into text and
 * fail with expected and actual dumps side by side. checkData uses ColumnChecker to verify the
 * columns of a view's first record. checkRows, with formatRow, compares every record of a view
 * with the rows of a ViewSpec and marks the cells that do not match.
 */
package com.solravio.testframework.browser;

import com.solravio.core.DatabaseSession;
import com.solravio.core.SqlUtil;
import com.solravio.core.UserContext;
import com.solravio.jdbc.urls.UrlTemplate;
import com.solravio.operations.InsertOperation;
import com.solravio.operations.KeyDef;
import com.solravio.operations.Operation;
import com.solravio.operations.ViewSpec;
import com.solravio.page.PageNavigable;
import com.solravio.page.PropertyInspectorPage;
import com.solravio.beans.DynamicProperty;
import com.solravio.beans.DynamicPropertySet;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import junit.framework.TestCase;

/** Base class for unit tests which connects to db */
public abstract class DatabaseTestCase extends TestCase
{
    /**
     * Shared by every helper that runs SQL; set by connect from the constructors.
     */
    protected DatabaseSession database;
    /**
     * Cache for loadProperties; null until the first call.
     */
    Properties properties;

    /** constructor */
    public DatabaseTestCase() { connect(); }

    /** constructor */
    public DatabaseTestCase(String name) { super(name); connect();}

    /** closes connection */
    public void tearDown() throws Exception
    {
        // Only the connection is cleared; the session object stays in the field.
        if(database!=null)
            database.setConnection((Connection)null);
    }

    protected void connect()
    {
        // Runs from the constructors, before subclass field initializers execute, so createFactory
        // is invoked on a subclass instance that is not fully constructed.
        if(database==null)
            database = createFactory().connect(loadProperties());
    }

    /** loads test environment properties once and caches them */
    public Properties loadProperties()
    {
        // Loaded once per test instance; later calls, including those made through getProperty,
        // return the same object.
        if(properties==null) properties = TestEnv.loadProperties();
        return properties;
    }

    /** gets property from the test environment properties */
    public String getProperty(String key)
    {
        return loadProperties().getProperty(key);
    }

    /** implement this method, and return factory which creates the database session from properties */
    protected abstract UrlTemplate createFactory();

    /** returns current session object */
    public DatabaseSession getDatabase() { return this.database; }

    /** removes all records from table 'table' */
    public void deleteFrom(String table) throws Exception
    {
        // The table name is appended to the SQL text exactly as given.
        database.executeUpdate("DELETE FROM "+table);
    }

    /** creates list with elements of array as parameter */
    public static List asList(Object[] array)
    {
        // Copies the references one by one into a new ArrayList, so the list can be modified
        // without touching the array.
        List list = new ArrayList();
        for(int i=0; i<array.length; i++)
        {
            list.add(array[i]);
        }
        return list;
    }

    /** creates list with one element as parameter */
    public static List asList(Object element)
    {
        return asList(new Object[] {element});
    }

    /* convert value of property 'key' and convert it to text representation by toText */
    protected static String getPropertyValue(DynamicPropertySet bean, String key) throws Exception
    {
        DynamicProperty prop = bean.getProperty(key);
        // A missing property throws a plain Exception, not null, and its text lists every property
        // name the bean does have, one per line.
        if(prop==null)
        {
            StringBuffer sb = new StringBuffer("bean not contain '"+key+"' property, ");
            sb.append("\nbut contain next properties:\n");
            for(Iterator i = bean.nameIterator(); i.hasNext();)
            {
                String name = (String)i.next();
                sb.append('\'').append(name).append('\'').append('\n');
            }
            throw new Exception(sb.toString());
        }
        return toText(prop);
    }

    /* convert value of DynamicProperty 'prop' to trimmed text representation */
    public static String toText(DynamicProperty prop)
    {
        // The value's toString is normalized, then formatted by SqlUtil, then trimmed.
        return SqlUtil.formatText(SqlUtil.normalizeText(prop.getValue().toString())).trim();
    }
    
    /**
     * Both texts start with a bracketed count and continue with name -> value lines, so the
     * assertion needs the same number of properties, nameIterator's order and the same formatted
     * values. E.g. expected {{"ID","1"}} against a bean with ID and NAME compares "[1]:\nID -> 1"
     * with "[2]:\nID -> 1\nNAME -> ...", which fails.
     */
    protected void assertProperties(String message, DynamicPropertySet bean, String[][] expected) throws Exception
    {
        StringBuffer expectedSb = new StringBuffer("["+expected.length+"]:");
        StringBuffer actualSb   = new StringBuffer();
        for(int i=0; i<expected.length; i++)
        {
            expectedSb.append('\n').append(expected[i][0]).append(" -> ").append(expected[i][1]);
        }
        int count = 0;
        for(Iterator e = bean.nameIterator(); e.hasNext(); count++)
        {
            String name = (String)e.next();
            String value;
            // A name from nameIterator that has no property is written as a descriptive value
            // instead of throwing.
            if(bean.getProperty(name)==null)
                value = "have no property: '"+name+"'";
            else
                value = SqlUtil.formatText(String.valueOf(bean.getProperty(name).getValue()));
            
            actualSb.append('\n').append(name).append(" -> ").append(value);
        }
        assertEquals(message, expectedSb.toString(), "["+count+"]:"+actualSb.toString());
    }

    /** asserts that properties listed in 'expected' have the expected values and that bean has 'count' properties */
    protected void assertPropertiesWithCount(String message, DynamicPropertySet bean, String[][] expected, int count)
    {
        boolean equals = true;
        // actualNames collects the expected side and actualValues the actual side, each headed by
        // its property count.
        String actualNames = "["+count+"]:\n", actualValues = "["+bean.asMap().size()+"]:\n";
        for(int i=0; i<expected.length; i++)
        {
            String name = expected[i][0];
            actualNames += name + ": ";
            actualValues += name + ": ";
            DynamicProperty property = bean.getProperty(name);
            // A name the bean lacks adds only its label to both texts and leaves equals unchanged.
            if(property!=null)
            {
                // A three-element entry selects the normalized, trimmed toText form; otherwise the
                // raw value is cast to String, which throws ClassCastException for a value of
                // another type.
                String value = (expected[i].length==3 ? toText(property) : (String)property.getValue());
                String expectedValue = expected[i][1];
                actualNames += expectedValue +"\n";
                actualValues += value +"\n";
                equals &= value.equals(expectedValue);
            }
        }
        boolean countEquals = count==bean.asMap().size();

        // The non-short-circuit & evaluates both checks; the assertion fails if any listed value
        // differs or if the bean's property count is not count.
        assertTrue(message+":\nexpected: "+actualNames+"\n, but actual: "+actualValues, equals & countEquals);
    }

    /** asserts that list is empty and prints elements list if not empty */
    public static void assertEmpty(String message, List list)
    {
        if(list.size()!=0)
        {
            StringBuffer sb = new StringBuffer(message+": list contain elements:\n");
            Iterator i = list.iterator();
            // Writes each element in angle brackets, with a newline between elements but none
            // after the last; the size check above guarantees that the first next() finds an
            // element.
            for(;;)
            {
                sb.append("< ").append(i.next()).append(" >").append(i.hasNext() ? "\n" : "");
                if(!i.hasNext())
                    break;
            }
            fail(sb.toString());
        }
    }

    /**
     * Pairs columns[i] with row.values[i] and renders each cell as "column: actual", wrapped in
     * ===>...<=== when it differs from the expected text. Columns beyond the expected values are
     * always flagged as having no expected value, and expected values beyond the columns as having
     * no column. E.g. columns {A,B,C} with values {"1","2"} compares A and B and flags C. A null
     * row counts as length 0, so every column is flagged.
     */
    protected static String formatRow(String[] columns, ViewSpec.Row row, DynamicPropertySet actualRecord) throws Exception
    {
        int expectedRowLength = row==null ? 0 : row.values.length;
        StringBuffer sb = new StringBuffer("[ |");
        int i = 0;
        for(; i<columns.length && i<expectedRowLength; i++)
        {
            String actualColumnName  = columns[i];
            String actualValue       = getPropertyValue(actualRecord, actualColumnName);
            String expectedValue     = row==null ? "null" : row.values[i];
            sb.append(' ');

            String describe = actualColumnName +": "+ actualValue;
            if(expectedValue.equals(actualValue))
                sb.append(describe);
            else
                sb.append("===>").append(describe).append("<===");

            sb.append(" |");
        }
        if(columns.length>expectedRowLength)
        {
            for(; i<columns.length; i++)
            {
                String actualColumnName  = columns[i];
                String actualValue       = getPropertyValue(actualRecord, actualColumnName);
                sb.append(' ');

                String describe = actualColumnName +": "+ actualValue;
                sb.append("===>").append(describe).append(", ").append("!!!but have no expected value!!!").append("<===");

                sb.append(" |");
            }
        }
        else if(expectedRowLength>columns.length)
        {
            // Reached only when expectedRowLength exceeds columns.length, which requires a
            // non-null row.
            for(; i<row.values.length; i++)
            {
                String expectedValue     = row==null ? "null" : row.values[i];
                sb.append(' ');

                sb.append("===>").append("!!!cant get actual data: have no column name!!!, but expected: ").append(expectedValue).append("<===");

                sb.append(" |");
            }
        }
        return sb.append(" ]").toString();
    }

    /** throws error if data values are places not in correct form.
     * @param bound - reference on bounded object
     * @param keyDef - columns set which is necessary in data
     * @param column_set - flag of detecting unexpected columns
     * @param check_order - flag of checking columns order
     * @param message - parameter for error message */    
    protected static void checkData( PageNavigable bound, KeyDef keyDef,
                                boolean column_set, boolean check_order, String message) throws Exception
    {
        // The guards run in order: null view, no records, missing key definition. fail throws, so
        // keyDef is non-null below.
        if(bound==null)
            throw new Exception(message+"cant parse data format: view is null");
        if(bound.getRecords()==null || bound.getRecords().length==0)
            throw new Exception("cant parse data format: data is empty");
        if(keyDef==null)
            fail(message+"\nBeanInfo in PageInfo is not defined ( null )");
        // Only the first record is checked for its columns.
        DynamicPropertySet propertySet = (DynamicPropertySet)bound.getRecords()[0];
    
        ColumnChecker checker = new ColumnChecker(propertySet);
        // Every key column is looked up before any report method runs, because reportMissing and
        // reportSkipped remove the found names from the checker's copy and checkOrder needs all
        // the positions.
        for(int i=0; i<keyDef.columns.length; i++)
        {
            checker.checkColumn(keyDef.columns[i]);
        }
        checker.reportMissing();
        // checkOrder and reportSkipped run only when their flags are set; every finding goes into
        // one report and a single fail.
        if(check_order)
            checker.checkOrder();
        if(column_set)
        {
            checker.reportSkipped();
        }
        if(checker.isFailed())
            fail(message+checker.getReport());
    }

    protected static void checkDataRows(PageNavigable bound, String[] columns, String[][] data) throws Exception
    {
        // The same columns serve as the key definition and as the displayed columns.
        KeyDef keyDef = new KeyDef(columns);
        checkRows(bound, new ViewSpec(keyDef, columns, data), "");
    }

    protected static void checkRows(PageNavigable bound, ViewSpec data, String message) throws Exception
    {
        Iterator i = data.rowIterator();
        StringBuffer expectedData = new StringBuffer("<\n");
        StringBuffer actualData   = new StringBuffer("<\n");
        // Walks the actual records. The j-th record is paired with the j-th expected row, or with
        // null once the expected rows run out.
        int rowsCount = bound.getRecords().length;
        for(int j=0; j<rowsCount; j++)
        {
            ViewSpec.Row expectedRow = null;
            if(i.hasNext())
                expectedRow = (ViewSpec.Row)i.next();
            DynamicPropertySet actualRow = EasyBrowser.getRecordAt(bound, j);
            
            String actualValue;
            // If getRecordAt returns null, a not-found text containing the expected row takes the
            // place of the formatted row.
            if(actualRow==null)
                actualValue     = "KEY VALUES '"+ expectedRow +"' HAS NOT BEEN FOUND!!!";
            else
                actualValue     = formatRow(data.columns, expectedRow, actualRow);
            String expectedValue = expectedRow==null ? "HAVE NO EXPECTED DATA!!!" : expectedRow.toString();
            
            actualData.append(actualValue).append("\n");
            expectedData.append(expectedValue).append("\n");
        }
        // Expected rows beyond the number of actual records are added only to the expected text,
        // so the comparison fails on them.
        while(i.hasNext())
        {
            ViewSpec.Row row = (ViewSpec.Row)i.next();
            expectedData.append(row.toString() ).append("\n");
        }
        expectedData.append(">");
        actualData.append(">");
        // E.g. with two records and three expected rows, the third row appears only in the
        // expected text, so the texts differ and the test fails with both dumps.
        if(!expectedData.toString().equals(actualData.toString()))
            fail(message+"\nunexpected data:\nexpected:\n"+expectedData.toString()+
                                   "\n, but was:\n"+actualData.toString());
    }

    /**
     * asserts that operation filter reports no errors for the page
     * @param message - message for error
     * @param operation - expected operation
     * @param inspectable - page with checked operations
     */
    public void assertOperation(String message, Operation operation, PropertyInspectorPage inspectable) throws Exception
    {
        // The assertion passes only when validate returns null; otherwise the returned text is
        // shown after the message.
        String errors = operation.filter.validate(inspectable);
        // A null or empty message becomes an empty prefix.
        message = (message!=null && !message.equals("") ? message : "");
        message += "wrong operation('"+operation.name+"') format:\n";
        assertNull(message +errors, errors);
    }

    protected void assertRecord(InsertOperation operation, DynamicPropertySet propertySet, String message) throws Exception
    {
        // Any Exception, including a missing property reported by getPropertyValue, is rethrown
        // with the message prepended; JUnit assertion failures are Errors, so they pass through
        // unchanged.
        try {
            StringBuffer errors = new StringBuffer(message+"unexpected record:");
            boolean failed = false;
            // For each column from pairIterator, the actual toText value is compared with the
            // operation's mapped value; all mismatches are collected before a single assertion.
            for(Iterator names = operation.pairIterator(); names.hasNext();)
            {
                String columnName = (String)names.next();
                String actualValue = getPropertyValue(propertySet, columnName);
                String expectedValue = operation.getMappedValue(columnName);
                if(!actualValue.equals(expectedValue))
                {
                    failed = true;
                    errors.
                    append("\n{ column(").append(columnName).
                    append("): actual value('").append(actualValue).
                    append("'), but expected value('").append(expectedValue).append("')}\n");
                }
            }
            assertFalse(errors.toString(), failed);
        } catch(Exception e) {throw new Exception(message +'\n'+ e);}
    }

    protected void insert(DatabaseSession session, String table, String key, Map values) throws Exception
    {
        // The key is passed as a one-element array of key columns, with UserContext.DEFAULT as the
        // context.
        SqlUtil.insert(session, UserContext.DEFAULT, table, new String[] {key}, values);
    }
}
