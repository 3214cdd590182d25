package ru.welrenex.table;

/**
 * Stand-in for the workbench's TableColumn: the name and value type of one table column.
 */
public class TableColumn
{
    public enum DataType
    {
        Text, Float
    }

    private final String name;
    private final DataType type;

    public TableColumn(String name, DataType type)
    {
        this.name = name;
        this.type = type;
    }

    public String getName()
    {
        return name;
    }

    public DataType getType()
    {
        return type;
    }
}
