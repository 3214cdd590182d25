/*
 * Iterates result set rows as grouped records for one page, merging runs of consecutive rows whose
 * visible non-glue values are equal and passing each finished group to the aggregator. hasNext
 * drives the work: it calls advance, which reads rows into currentRecord, grows groupedRecord
 * through matchesGroup and applyGlue, and stops at the first row that does not match, keeping that
 * row as the start of the next group. next only returns the group built by the last hasNext, so
 * hasNext must come first each time. The glueDetected flag, decided on the first group comparison,
 * lets later calls skip grouping and, without an aggregator, seek or step over rows without
 * building records. Once the page ends, hasNext keeps advancing to count rows for getCount.
 */
package com.solravio.query;

import com.solravio.columnsettings.ColumnSettingsManager;
import com.solravio.core.ActionOutput;
import com.solravio.core.AttributeEntry;
import com.solravio.core.DatabaseSession;
import com.solravio.core.PropertyHolder2;
import com.solravio.core.SettingsStore;
import com.solravio.core.UserContext;
import com.solravio.beans.DynamicProperty;
import com.solravio.logging.Logger;
import com.solravio.logging.LoggingHandle;

import java.beans.PropertyDescriptor;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
 * An iterator over query results that produces grouped, aggregated records.
 * <p>
 * {@code PagedQueryIterator} reads rows from a {@link ResultSet} and groups
 * consecutive rows into {@link PropertyHolder2} records. Rows are considered
 * related ("glued") when all non-glue property values are equal, merging the
 * configured glue properties with delimiters or prefixes/postfixes.
 * <p>
 * Aggregate columns configured via {@link AttributeEntry} metadata are
 * accumulated through the associated aggregator.
 * <p>
 * The iterator supports paging via {@code begin}/{@code end} indices and
 * limit adjustment via {@link #setLimit(long)}.
 * </p>
 *
 * @see ResultSetIterator
 * @see PropertyHolder2
 */
public class PagedQueryIterator
		extends ResultSetIterator
		implements ActionOutput
{
    private static LoggingHandle log = Logger.getHandle( "com.solravio.enterprise.query.Query1DIterator" );

    /**
     * Signature of the method to be used to execute SQL
     *
     * @param sqlQuery    the query text
     * @return         <u>ResultSet</u>
     */
    public ResultSet executeQuery(final String sqlQuery)
        throws SQLException
    {
        // Keeps the result set in the inherited field, so later iteration reads from the query
        // executed here.
        resultSet = database.executeQuery( sqlQuery );
        return resultSet;
    }

    /**
     * Index of the last grouped record within the whole result; it is -1 before the first hasNext.
     */
    private long recordIndex = -1;
    /**
     * Number of result set reads so far, minus one; a successful absolute seek sets it to start -
     * 1.
     */
    private long fetchedIndex = -1;
    /**
     * Value reported by getCount: during a page it is recordIndex plus one when a record was
     * found, and past the page it grows by one per further advance.
     */
    private long rowNumber = 0;
    private long countLimit = 0;
    /**
     * When bit 1 is set, the first hasNext adds start to recordIndex instead of seeking or
     * skipping rows.
     */
    private int options = 0;
    private Locale locale;
    private boolean firstCall = true;
    private boolean exhausted = false;
    /**
     * Null until the first group comparison, then TRUE if any visible property of the group has a
     * glue entry, else FALSE; FALSE turns grouping off for every later row.
     */
    private Boolean glueDetected;
    /**
     * currentRecord holds the row read most recently; groupedRecord is the group being built and
     * is what next returns.
     */
    private PropertyHolder2 currentRecord, groupedRecord;

    /**
     * Constructor assigns parameters only
     */
    public PagedQueryIterator(
            final ResultSet resultSet,
            final UserContext userContext,
            final SettingsStore settings,
            final DatabaseSession database,
            final long begin,
            final long end,
            final int options,
            final long countLimit
            )
    {
        super(resultSet, userContext, settings, database, begin, end);

        this.options = options;
        // The user's locale is captured once and passed to every aggregator call.
        locale = userContext.getLocale();
        this.countLimit = countLimit;
    }

    /**
     * Returns true only when glue columns exist and every visible non-glue property of grouped has
     * an equal value in current; two nulls count as equal.
     */
    private boolean matchesGroup(PropertyHolder2 current, PropertyHolder2 grouped)
    {
        // Once the rows are known to have no glue columns, every row starts its own group and no
        // properties are scanned.
        if (glueDetected != null && Boolean.FALSE.equals(glueDetected))
            return false;

        if (glueDetected == null)
        {
            boolean found = false;

            for (Iterator props = grouped.propertyIterator(); props.hasNext();)
            {
                DynamicProperty prop = (DynamicProperty) props.next();

                if (prop.isHidden())
                    continue;

                Map<String, AttributeEntry> info = (Map<String, AttributeEntry>) prop.getAttribute("property-info-list");

                AttributeEntry glue = (info != null ? info.get("glue") : null);

                if (glue != null)
                {
                    found = true;
                    break;
                }
            }

            glueDetected = found ? Boolean.TRUE : Boolean.FALSE;

            if (found == false)
                return false;
        }

        for (Iterator props = grouped.propertyIterator(); props.hasNext();)
        {
            DynamicProperty prop = (DynamicProperty) props.next();

            if (prop.isHidden())
                continue;

            Map<String, AttributeEntry> info =
                    (Map<String, AttributeEntry>) prop.getAttribute("property-info-list");

            AttributeEntry glue = (info != null ? info.get("glue") : null);

            if (glue == null)
            {
                Object origValue = current.getValue(prop.getName());
                Object newValue = prop.getValue();

                // Values are compared with equals on the current row's value, so values of
                // different types, such as an Integer 1 and a Long 1, do not match.
                if (origValue == null && newValue == null || 
                    origValue != null && origValue.equals(newValue) )
                    continue;

                return false;
            }
        }

        return true;
    }

    /**
     * Merges current's visible glue properties into grouped's in place: the group value, the
     * delimiter and the row value are joined, and the result is written back to grouped. For
     * example, a and b with the default delimiter give a, b. The nulls, limit, prefix, postfix and
     * dups attributes adjust this.
     */
    private static void applyGlue(
            final PropertyHolder2 current,
            final PropertyHolder2 grouped
    )
    {
        for (Iterator props = grouped.propertyIterator(); props.hasNext();)
        {
            DynamicProperty prop = (DynamicProperty) props.next();

            if (prop.isHidden())
                continue;

            Map<String, AttributeEntry> info = (Map<String, AttributeEntry>) prop.getAttribute("property-info-list");

            AttributeEntry glue = (info != null ? info.get("glue") : null);

            if (glue != null)
            {
                DynamicProperty origProp = current.getProperty(prop.getName());

                Object origValue = origProp.getValue();
                Object newValue = prop.getValue();

                if (origValue == null && newValue == null)
                    continue;

                Integer glueCount = (Integer) prop.getAttribute("glueCount");

                String nullsString = glue.getAttribute("nulls");
                // Null values are included unless nulls is false or no, case-insensitively.
                boolean includeNulls = (nullsString == null || 
                    !"false".equalsIgnoreCase(nullsString) && !"no".equalsIgnoreCase(nullsString));

                // A null or empty row value is merged only when nulls are included.
                if (origValue != null && !"".equals(origValue) || includeNulls)
                {
                    String delim = glue.getAttribute("delimiter");

                    if (delim == null)
                        delim = ", ";

                    String limitString = glue.getAttribute("limit");
                    // With no limit attribute the limit is -1; a limit that is not a number makes
                    // parseInt throw NumberFormatException.
                    int limit = (limitString != null ? Integer.parseInt(limitString) : -1);

                    // glueCount exists only after a limited merge. With limit 3, merges set it to
                    // 2 and then 3; the next row turns a, b, c into a, b, c, ... once, and further
                    // values are dropped while the count keeps rising.
                    if (glueCount != null && glueCount.intValue() >= limit)
                    {
                        String value = "" + newValue;

                        if (!value.endsWith("..."))
                            prop.setValue(value + delim + "...");

                        prop.setAttribute(
                                "glueCount",
                                new Integer(glueCount.intValue() + 1)
                        );
                        continue;
                    }

                    String prefix = glue.getAttribute("prefix");
                    String postfix = glue.getAttribute("postfix");

                    String dupsString = glue.getAttribute("dups");

                    boolean skipDups = (dupsString != null && 
                        ("false".equalsIgnoreCase(dupsString) || "no".equalsIgnoreCase(dupsString)));

                    // The prefix and postfix from the previous merge are stripped from the group
                    // value so they wrap the combined text only once; for example, prefix [ and
                    // postfix ] turn [a] plus b into [a, b].
                    if (newValue != null && (prefix != null || postfix != null))
                    {
                        String strValue = "" + newValue;

                        if (prefix != null && strValue.startsWith(prefix))
                            strValue = strValue.substring(prefix.length());

                        if (postfix != null && strValue.endsWith(postfix))
                            strValue = strValue.substring(0, strValue.length() - postfix.length());

                        newValue = strValue;
                    }

                    // With dups false or no, the row value is skipped when it equals the whole
                    // group value or appears as its first item, its last item, or an inner item
                    // between delimiters.
                    if (newValue != null && skipDups)
                    {
                        String value = "" + newValue;

                        if (newValue.equals(origValue) || 
                            value.startsWith("" + origValue + delim) || 
                            value.endsWith(delim + origValue) || 
                            value.indexOf(delim + origValue + delim) > 0
                        )
                            continue;
                    }

                    // With nulls excluded and an empty group value, the result is just the row
                    // value; otherwise it is the group value, the delimiter and the row value,
                    // where a null prints as null.
                    String newValue_ = (!includeNulls && (newValue == null || "".equals(newValue)) ?
                        "" + origValue : "" + newValue + delim + "" + origValue);

                    if (prefix != null)
                        newValue_ = prefix + newValue_;

                    if (postfix != null)
                        newValue_ = newValue_ + postfix;

                    prop.setValue(newValue_);

                    // Counting starts at 2 because the first merge already joins two values;
                    // without a positive limit, no count is kept.
                    if (limit > 0)
                        prop.setAttribute(
                                "glueCount",
                                new Integer(glueCount == null ? 2 : glueCount.intValue() + 1)
                        );
                }
            }
        }
    }

    /**
     * Applies aggregates to the record
     */
    final void applyAggregates(final PropertyHolder2 nextRecord)
    {
        // Without an aggregator, nothing is accumulated.
        if (aggregator == null)
            return;

        // columnIndex advances only for properties that pass every skip below, whether or not they
        // carry an aggregate.
        int columnIndex = 0;

        for (Iterator props = nextRecord.propertyIterator(); props.hasNext(); )
        {
            DynamicProperty prop = (DynamicProperty) props.next();

            if (prop.isHidden())
                // Skip calculated fields
                continue;

            // The aggregator's descriptor for the property supplies column settings; its
            // property-info-list holds plain strings, while the record's own list holds
            // AttributeEntry values.
            PropertyDescriptor descr = (aggregator.propertiesByName != null ? 
                (PropertyDescriptor) aggregator.propertiesByName.get(prop.getName()) : null
            );

            if (descr != null && "no".equals(descr.getValue("modifier-visible")))
                // Skip calculated fields from modifiers
                continue;

            Map propertyInfo = null;

            if (descr != null)
                propertyInfo = (Map) descr.getValue("property-info-list");

            // Perhaps sql query has grouping?

            if ((propertyInfo != null && "yes".equals(propertyInfo.get("grouping"))))
                continue;

            Map origPropertyInfo = (Map) prop.getAttribute("property-info-list");

            if (
                origPropertyInfo != null && origPropertyInfo.get("grouping") != null
            )
                continue;

            // An aggregate entry in the record's own property info takes precedence; only without
            // one is an entry built from the descriptor's aggregate function name.
            AttributeEntry aggregate = (AttributeEntry) (origPropertyInfo != null ? 
                origPropertyInfo.get("aggregate") : null);

            if (
                aggregate == null && 
                propertyInfo != null && propertyInfo.get("aggregate") != null
            )
            {
                String f = (String) propertyInfo.get("aggregate");
                // The function name and a Number or Date type are written as XML attributes, for
                // example function="f" type="Number" for a numeric column, and parsed back into an
                // AttributeEntry.
                String docText = "function=\"" + f + "\"";

                if (Number.class.isAssignableFrom(prop.getType()))
                    docText += " type=\"Number\"";

                if (java.util.Date.class.isAssignableFrom(prop.getType()))
                    docText += " type=\"Date\"";

                String propXml = ColumnSettingsManager.buildXmlTag("aggregate", docText);

                aggregate = new AttributeEntry(propXml);
            }

            // rowNumber is passed as the position of the record the value belongs to.
            if (aggregate != null)
                aggregator.addValue(
                    locale,
                    prop.getName(),
                    aggregate.getAttribute("function"),
                    aggregate.getAttribute("type"),
                    aggregate.getAttribute("format"),
                    prop.getValue(),
                    rowNumber,
                    columnIndex
                );

            columnIndex++;
        }
    }

    /**
     * Advances to next (glued) record
     */
    private boolean advance(final boolean skipCreation)
        throws SQLException
    {
        // Once the result set is used up, further calls return false without reading from it.
        if (exhausted)
            return false;

        int index = 0;

        // A new group starts here; the row that the previous call left in currentRecord, if any,
        // becomes its first member without a new read.
        groupedRecord = null;

        for (;;)
        {
            // Read one or more result set rows;
            // Then group to form a new DB entry

            if (groupedRecord != null || currentRecord == null)
            {
                // fetchedIndex counts every read attempt, including the final one that finds no
                // row.
                fetchedIndex++;

                // Advance to the next record

                if (!resultSet.next())
                {
                    currentRecord = null;
                    exhausted = true;
                    break;
                }

                // In skip mode the row is only stepped over: no record is built, groupedRecord
                // stays null, and neither glue nor aggregates are applied.
                if (skipCreation)
                    // 1-pass counting mode
                    return true;

                // Create a new grouped record from result set

                currentRecord = createRecord();
            }

            // Join to grouped one

            if (groupedRecord == null)
            // First time
            {
                groupedRecord = currentRecord;
                continue;
            }
            
            if (!matchesGroup(currentRecord, groupedRecord))
            // Start of next DB entry
            {
                // The non-matching row stays in currentRecord and opens the next group on the
                // following call.
                break;
            }

            applyGlue(currentRecord, groupedRecord);
        }

        // Aggregates are computed once per finished group, after all its rows have been glued.
        if (groupedRecord != null)
            // Calculate aggregates for this record
            applyAggregates(groupedRecord);

        return (groupedRecord != null);
    }

    /**
     * Moves to the next grouped record within the current limits
     *
     * @return true if a record is available
     */
    public boolean hasNext()
    {
        try
        {
            // After the first call, reaching end - 1 means the page is full; with end 10, the
            // record at index 9 is the last one returned.
            boolean endOfList = (!firstCall && recordIndex >= end - 1);

            if (endOfList)
            // Count the total size of the result set if count is needed
            {
                // Past the page, rows are read only to count them; with grouping off, no records
                // are built.
                boolean skipCreation = (
                    glueDetected != null && 
                    Boolean.FALSE.equals(glueDetected)
                );

                // With grouping off, counting stops once rowNumber reaches countLimit; otherwise
                // it runs to the end of the result set. Either way, hasNext then returns false.
                do
                {
                    if (!advance(skipCreation))
                        return false;

                    rowNumber++;
                } while (rowNumber < countLimit || glueDetected == null || !Boolean.FALSE.equals(glueDetected));

                return false;
            }

            // Initialize the limits and seek the absolute position in result set

            boolean foundNext = advance(false);

            boolean glueOff = (glueDetected != null && Boolean.FALSE.equals(glueDetected));

            if (firstCall)
            {
                firstCall = false;

                // With bit 1 set, recordIndex jumps to start - 1 without moving the cursor, so the
                // first record read counts as index start.
                if ((options & 1) > 0)
                {
                    recordIndex += start;
                } else
                {
                    // Move absolute in the ResultSet

                    if (aggregator == null && glueOff
                    )
                    {
                        // If not using aggregates, try to resolve result set cursor moves...

                        if (start > 0)
                        {
                            boolean seeked = false;

                            // Move cursor absolute

                            try
                            {
                                // Seeking is tried only without aggregates and with grouping off,
                                // because skipped rows then need neither. absolute(start) places
                                // the cursor on the start-th row, counting from one, so the next
                                // read yields the first row of the page.
                                resultSet.absolute((int) start);
                                // Both indices are set as if start rows had been read; if the
                                // driver throws because cursors are not scrollable, the rows are
                                // stepped over one by one below.
                                fetchedIndex = start - 1;
                                seeked = true;
                            } catch (Throwable ex)
                            {
                            // Scrollable cursors not supported
                            }

                            if (seeked)
                            {
                                // Update internal state

                                currentRecord = null;
                                recordIndex += start;

                                // Move to next record...
                                foundNext = advance(false);
                            }
                        }
                    }
                }
            }

            recordIndex++;

            // Skip the records if still before 'start'

            while (recordIndex < start && foundNext)
            {
                // Rows before start are stepped over without building records when grouping and
                // aggregates are off and the cursor is still before start - 1; otherwise whole
                // groups are built and discarded, so aggregates still include them.
                boolean doSkip = (
                    aggregator == null && glueOff && 
                    fetchedIndex < start - 1
                );

                foundNext = advance(doSkip);

                recordIndex++;
            }

            // For example, the first record of a page starting at 20 gives recordIndex 20 and
            // rowNumber 21.
            rowNumber = recordIndex + (foundNext ? 1 : 0);

            return foundNext && recordIndex < end;
        } catch (SQLException e)
        {
            // An SQL failure ends the iteration with false after a warning is logged.
            Logger.warn(log, "When getting nextRecord", e);

            return false;
        }
    }

    /**
     * Reads the result set row; creates an in-memory representation (including all columns) for it
     */
    private PropertyHolder2 createRecord()
    {
        // The anonymous subclass binds the record to this iterator's result set through
        // getResultSet.
        PropertyHolder2 record = new PropertyHolder2()
        {
            public ResultSet getResultSet()
            {
                return PagedQueryIterator.this.resultSet;
            }
        };

        // Read the properties while the row is current
        record.propertyIterator();

        return record;
    }

    public Object next()
    {
        // Does not advance; repeated calls return the same record until hasNext builds the next
        // one.
        return groupedRecord;
    }

    /**
     * This method is assumed to be called after main iteration,
     * to retrieve the total number of fetched records
     */
    public long getCount()
    {
        return rowNumber;
    }

    /*
     * Adjusts limit
     */
    public void setLimit(final long newEnd)
    {
        // end never drops below recordIndex, so a smaller limit ends the page after the current
        // record rather than before it.
        if (newEnd < recordIndex)
            end = recordIndex;
        else
            end = newEnd;
    }
}
