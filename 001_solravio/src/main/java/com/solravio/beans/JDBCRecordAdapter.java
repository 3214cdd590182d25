/*
 * Presents one row of a JDBC result set as a DynamicPropertySet. Properties are kept in a Vector
 * in column order, plus maps by exact and by upper-case name, which addProperty fills together.
 * Reading is lazy: lookups, size, iteration and asMap go through readOnce, which runs initialize
 * once, if no property has been added and getResultSet is not null. The base getResultSet returns
 * null, so without an override or added properties the record stays empty. Values are copied when
 * the row is read, so later cursor moves do not change them.
 */
package com.solravio.beans;

import java.beans.IntrospectionException;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

/**
 * A record over the current row of getResultSet(): initialize() makes one DynamicProperty per
 * column, holding the column's value.
 */
public class JDBCRecordAdapter implements DynamicPropertySet {
    /**
     * The column order; getColumnIndex and the iterators depend on these positions.
     */
    protected Vector properties = new Vector();
    protected Map propHash = new HashMap();
    protected Map propHashUpper = new HashMap();
    /**
     * Set even when the row has no columns, so an empty result is not read again.
     */
    private boolean read;

    /**
     * The result set whose current row initialize() reads; subclasses supply it.
     */
    public ResultSet getResultSet() {
        // Null keeps readOnce from reading anything.
        return null;
    }

    protected ResultSetMetaData getMetaData(ResultSet rs) throws SQLException {
        return rs.getMetaData();
    }

    /**
     * Reads the current row of getResultSet() into properties named by the column labels.
     */
    protected void initialize() {
        ResultSet rs = getResultSet();
        try {
            ResultSetMetaData meta = getMetaData(rs);
            for (int i = 1; i <= meta.getColumnCount(); i++) {
                // Uses column labels, so SQL aliases become the property names.
                DynamicProperty property = makeProperty(rs, meta.getColumnLabel(i), (short) meta.getColumnType(i), i, false);
                // The value is stored as the driver returns it and is not converted to the class
                // valueClass chose.
                property.setValue(rs.getObject(i));
                // With duplicate labels the Vector keeps both columns, while name lookups find
                // only the last one.
                addProperty(property);
            }
        } catch (SQLException e) {
            // Checked JDBC and introspection errors are wrapped, so the DynamicPropertySet methods
            // can stay without throws clauses.
            throw new RuntimeException(e.getMessage(), e);
        } catch (IntrospectionException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /**
     * Reads the row on first use where the subclass has not (the query iterators' records are
     * read through propertyIterator() while their row is current).
     */
    private void readOnce() {
        if (!read && properties.isEmpty() && getResultSet() != null) {
            // Set before initialize, so a read that fails with an exception is not retried on the
            // next access.
            read = true;
            initialize();
        }
    }

    /**
     * A property for one column; the value class follows the SQL type. Columns named ___* (the
     * record's ID and the like) are hidden.
     */
    protected DynamicProperty makeProperty(ResultSet rs, String name, short sqlType, int pos, boolean metadataRow)
            throws IntrospectionException, SQLException {
        DynamicProperty property = new DynamicProperty(name, name, valueClass(sqlType), null);
        // For example, "___id" is hidden and "id___" is not.
        property.setHidden(name.startsWith("___"));
        return property;
    }

    /**
     * For example, NUMERIC gives BigDecimal and BIGINT gives Long; unlisted types such as VARCHAR
     * or BLOB give String.
     */
    private static Class valueClass(short sqlType) {
        switch (sqlType) {
            case java.sql.Types.INTEGER: case java.sql.Types.SMALLINT: case java.sql.Types.TINYINT: return Integer.class;
            case java.sql.Types.BIGINT: return Long.class;
            case java.sql.Types.DECIMAL: case java.sql.Types.NUMERIC: return java.math.BigDecimal.class;
            case java.sql.Types.REAL: case java.sql.Types.FLOAT: case java.sql.Types.DOUBLE: return Double.class;
            case java.sql.Types.DATE: return java.sql.Date.class;
            case java.sql.Types.TIME: return java.sql.Time.class;
            case java.sql.Types.TIMESTAMP: return java.sql.Timestamp.class;
            case java.sql.Types.BIT: case java.sql.Types.BOOLEAN: return Boolean.class;
            default: return String.class;
        }
    }

    /**
     * Does not trigger readOnce. Adding before the first access makes properties non-empty, so the
     * row is then never read.
     */
    public void addProperty(DynamicProperty property) {
        properties.add(property);
        propHash.put(property.getName(), property);
        propHashUpper.put(property.getName().toUpperCase(), property);
    }

    protected DynamicProperty findProperty(String name) {
        readOnce();
        return (DynamicProperty) propHash.get(name);
    }

    /**
     * 1-based position of the named column, or 0.
     */
    public int getColumnIndex(String name) {
        // A missing name gives indexOf(null) = -1, hence 0; the third column gives 2 + 1 = 3.
        return properties.indexOf(findProperty(name)) + 1;
    }

    public void add(DynamicProperty property) {
        addProperty(property);
    }

    public DynamicProperty getProperty(String name) {
        return findProperty(name);
    }

    public Object getValue(String name) {
        DynamicProperty property = findProperty(name);
        return property == null ? null : property.getValue();
    }

    /**
     * Unknown names are ignored here, whereas DynamicPropertySetSupport would add a new property.
     */
    public void setValue(String name, Object value) {
        DynamicProperty property = findProperty(name);
        if (property != null) {
            property.setValue(value);
        }
    }

    public boolean replaceWith(String name, DynamicProperty property) {
        DynamicProperty old = findProperty(name);
        if (old == null) {
            return false;
        }
        // The new property takes the old one's position; both old name keys are removed first, so
        // a renamed property is found only under its new name.
        properties.set(properties.indexOf(old), property);
        propHash.remove(name);
        propHashUpper.remove(name.toUpperCase());
        propHash.put(property.getName(), property);
        propHashUpper.put(property.getName().toUpperCase(), property);
        return true;
    }

    public DynamicProperty remove(String name) {
        // Skips readOnce, so before the first read nothing is found and null is returned.
        DynamicProperty old = (DynamicProperty) propHash.remove(name);
        if (old != null) {
            properties.remove(old);
            propHashUpper.remove(name.toUpperCase());
        }
        return old;
    }

    public int size() {
        readOnce();
        return properties.size();
    }

    public Iterator nameIterator() {
        // Built from an asMap snapshot, so duplicate labels appear once and later changes do not
        // show.
        return asMap().keySet().iterator();
    }

    public Iterator propertyIterator() {
        readOnce();
        // Iterates the live Vector rather than a copy.
        return properties.iterator();
    }

    public Map asMap() {
        readOnce();
        // On a duplicate label the first column's position is kept while the later value replaces
        // it, since LinkedHashMap keeps the original insertion order.
        Map map = new LinkedHashMap();
        for (Iterator i = properties.iterator(); i.hasNext();) {
            DynamicProperty property = (DynamicProperty) i.next();
            map.put(property.getName(), property.getValue());
        }
        return map;
    }
}
