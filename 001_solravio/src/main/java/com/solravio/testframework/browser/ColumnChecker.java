/*
 * Compares a set of expected column names against the properties of one record, usually the first
 * row of a view, and builds up a failure flag and a text report. The constructor copies the
 * record, checkColumn is called once per expected name, and the report methods run afterwards.
 * checkColumn records each hit in the order of the calls and also at the record's own position, so
 * checkOrder can compare the two. reportMissing and reportSkipped remove the found columns from
 * the private copy, at most once, so what remains are columns that were never requested.
 */
package com.solravio.testframework.browser;

import com.solravio.beans.DynamicProperty;
import com.solravio.beans.DynamicPropertySet;
import com.solravio.beans.DynamicPropertySetSupport;

import java.beans.IntrospectionException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** checker for columns presence in a property set of a checked view */
public class ColumnChecker
{
    /**
     * Private copy of the checked record; removePresentColumns deletes from it, so the caller's
     * record keeps all its properties.
     */
    private DynamicPropertySet properties;
    private List missingColumns;
    private List presentColumns;
    private boolean failed = false;
    private StringBuffer report;
    /**
     * Slot j holds the requested name that matched the record's j-th property, or null; the array
     * is sized to the property count at construction.
     */
    private String[] columnsByPosition;
    /**
     * Makes removePresentColumns remove the found names from the copy only once, even when both
     * reportMissing and reportSkipped run.
     */
    private boolean presentRemoved = false;

    /**
     * Builds a new set of new property objects that carry name, display name, description, type,
     * value and the null, read-only and hidden flags, so later removals act on the copy only.
     */
    private static DynamicPropertySet copyProperties(DynamicPropertySet properties)
        throws IntrospectionException
    {
        DynamicPropertySetSupport copy = new DynamicPropertySetSupport();
        for(Iterator names = properties.nameIterator(); names.hasNext();)
        {
            DynamicProperty operand = properties.getProperty((String)names.next());
            DynamicProperty property = new DynamicProperty(
                operand.getName(),
                operand.getDisplayName(),
                operand.getShortDescription(),
                operand.getType(),
                operand.getValue());
            property.setCanBeNull(operand.isCanBeNull());
            property.setReadOnly(operand.isReadOnly());
            property.setHidden(operand.isHidden());
            copy.add(property);
        }
        return copy;
    }

    /**
     * constructs checker
     * @param properties - properties, usually the first row of the checked view
     */
    public ColumnChecker(DynamicPropertySet properties) throws Exception
    {
        this.properties      = copyProperties(properties);
        this.missingColumns  = new ArrayList();
        this.presentColumns  = new ArrayList();
        this.report          = new StringBuffer();
        this.columnsByPosition = new String[this.properties.size()];
    }

    /**
     * runs check of column
     * @param columnName - name of presence checked column */
    public void checkColumn(String columnName)
    {
        int index = 0;
        // index follows iteration order, so a match at the third property writes
        // columnsByPosition[2].
        for(Iterator i = properties.propertyIterator(); i.hasNext(); index++)
            if(((DynamicProperty)i.next()).getName().equals(columnName))
            {
                presentColumns.add(columnName);
                columnsByPosition[index] = columnName;
                return;
            }
        // Reached only when no property name equals columnName exactly, case included.
        missingColumns.add(columnName);
    }

    private void removePresentColumns()
    {
        if(!presentRemoved)
        {
            presentRemoved = true;
            for(Iterator i = presentColumns.iterator(); i.hasNext();)
                properties.remove((String)i.next());
        }
    }

    /** fills report with information about missing columns */
    public void reportMissing()
    {
        // When nothing is missing, this method neither sets failed nor writes to the report.
        if(missingColumns.size()>0)
        {
            this.failed = true;
            this.report.append("\nnext columns is not present:\n");
            for(Iterator i = missingColumns.iterator(); i.hasNext();)
                this.report.append("'").append(i.next()).append("', ");
            this.report.append("\n,but present:\n");
            for(Iterator i = presentColumns.iterator(); i.hasNext();)
                this.report.append("'").append(i.next()).append("', ");
            // After removal the copy holds only columns that were never requested, so the
            // 'present' part of the report lists the found names first and then the record's
            // unrequested columns.
            this.removePresentColumns();
            for(Iterator i = properties.propertyIterator(); i.hasNext();)
            {
                DynamicProperty property = (DynamicProperty)i.next();
                this.report.append("'").append(property.getName()).append("', ");
            }
        }
    }

    /** fills report with information about unexpected sequence */
    public void checkOrder()
    {
        // expected lists the found names in checkColumn call order, and actual lists them in
        // record position order. E.g. checking B then A against a record A,B gives "'B', 'A', "
        // versus "'A', 'B', ", which differ and fail.
        Iterator i = presentColumns.iterator();
        StringBuffer expected = new StringBuffer();
        StringBuffer actual   = new StringBuffer();
        while(i.hasNext())
        {
            String name = (String)i.next();
            expected.append("'").append(name).append("', ");
        }
        for(int j=0; j<columnsByPosition.length; j++)
        {
            String name = columnsByPosition[j];
            if(name!=null)
                actual.append("'").append(name).append("', ");
        }
        String expectedText = expected.toString();
        String actualText = actual.toString();
        if(!expectedText.equals(actualText))
        {
            this.failed = true;
            this.report.append("\nunexepected sequence:\n");
            this.report.append("expected:\n");
            this.report.append(expectedText);
            this.report.append("\nbut was:\n");
            this.report.append(actualText);
        }
    }

    /** fills report with information about skipped columns */
    public void reportSkipped()
    {
        // Any property left after the found names are removed is a record column that no
        // checkColumn call asked for, and a full-match check fails on it.
        this.removePresentColumns();
        if(properties.size()>0)
        {
            this.failed = true;
            this.report.append("\ntry to full match checking, but next columns has skipped:\n");
            for(Iterator i = properties.propertyIterator(); i.hasNext();)
            {
                DynamicProperty property = (DynamicProperty)i.next();
                this.report.append("'").append(property.getName()).append("'\n");
            }
        }
    }

    /** returned with true flag if detected errors during columns checking */
    public boolean isFailed()
    {
        return this.failed;
    }

    /** returns detailed report of checking */
    public String getReport()
    {
        return this.report.toString();
    }

}
