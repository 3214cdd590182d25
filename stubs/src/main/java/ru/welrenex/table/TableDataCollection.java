package ru.welrenex.table;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.welrenex.access.DataCollection;
import ru.welrenex.access.DataElement;
import ru.welrenex.access.DataElementSupport;

/**
 * Stand-in for the workbench's TableDataCollection: a table of typed columns and keyed rows (the
 * key is the gene id); each row is an element of the collection. Keys and matrix rows keep the
 * order in which rows were added.
 */
public class TableDataCollection extends DataElementSupport implements DataCollection
{
    /** One row of the table: its key and one value per column. */
    public static class Row extends DataElementSupport
    {
        private final Object[] values;

        public Row(String key, TableDataCollection origin, Object[] values)
        {
            super(key, origin);
            this.values = values;
        }

        public Object[] getValues()
        {
            return values;
        }
    }

    private final List<TableColumn> columns = new ArrayList<>();
    private final Map<String, Row> rows = new LinkedHashMap<>();
    private String description;

    public TableDataCollection(DataCollection origin, String name)
    {
        super(name, origin);
    }

    public void addColumn(String name, TableColumn.DataType type)
    {
        columns.add(new TableColumn(name, type));
    }

    public int getColumnCount()
    {
        return columns.size();
    }

    public TableColumn getColumnInfo(int index)
    {
        return columns.get(index);
    }

    /** Returns null for a name that is no column of this table. */
    public TableColumn getColumnInfo(String name)
    {
        int index = getColumnIndex(name);
        return index < 0 ? null : columns.get(index);
    }

    private int getColumnIndex(String name)
    {
        for( int i = 0; i < columns.size(); i++ )
            if( columns.get(i).getName().equals(name) )
                return i;
        return -1;
    }

    public void addRow(String key, Object[] values)
    {
        rows.put(key, new Row(key, this, values));
    }

    public List<String> getKeys()
    {
        return new ArrayList<>(rows.keySet());
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    /** All columns as numbers, one row per key. */
    public double[][] getMatrix()
    {
        String[] names = new String[columns.size()];
        for( int i = 0; i < names.length; i++ )
            names[i] = columns.get(i).getName();
        return getMatrix(names, Double.NEGATIVE_INFINITY, Double.NaN);
    }

    /**
     * The given columns as numbers, one row per key. A value equal to mdCode (missing data) becomes
     * NaN, a value below threshold becomes threshold. A column the table does not have is refused.
     */
    public double[][] getMatrix(String[] columnNames, double threshold, double mdCode)
    {
        int[] index = new int[columnNames.length];
        for( int j = 0; j < columnNames.length; j++ )
        {
            index[j] = getColumnIndex(columnNames[j]);
            if( index[j] < 0 )
                throw new IllegalArgumentException("No column " + columnNames[j] + " in table " + getName());
        }
        double[][] matrix = new double[rows.size()][columnNames.length];
        int i = 0;
        for( Row row : rows.values() )
        {
            for( int j = 0; j < index.length; j++ )
            {
                double value = toDouble(row.getValues()[index[j]]);
                matrix[i][j] = value == mdCode ? Double.NaN : value < threshold ? threshold : value;
            }
            i++;
        }
        return matrix;
    }

    /** All values of the row as numbers, or null for an unknown key. */
    public double[] getRowMatrix(String key)
    {
        Row row = rows.get(key);
        if( row == null )
            return null;
        double[] result = new double[row.getValues().length];
        for( int j = 0; j < result.length; j++ )
            result[j] = toDouble(row.getValues()[j]);
        return result;
    }

    private static double toDouble(Object value)
    {
        if( value instanceof Number )
            return ( (Number)value ).doubleValue();
        try
        {
            return Double.parseDouble(String.valueOf(value));
        }
        catch( NumberFormatException e )
        {
            return Double.NaN;
        }
    }

    public boolean contains(String name)
    {
        return rows.containsKey(name);
    }

    public DataElement get(String name)
    {
        return rows.get(name);
    }

    public DataElement put(DataElement element)
    {
        Row row = (Row)element;
        return rows.put(row.getName(), new Row(row.getName(), this, row.getValues()));
    }

    public void remove(String name)
    {
        rows.remove(name);
    }

    public int getSize()
    {
        return rows.size();
    }

    public List getNameList()
    {
        return getKeys();
    }

    public Class getDataElementType()
    {
        return Row.class;
    }
}
