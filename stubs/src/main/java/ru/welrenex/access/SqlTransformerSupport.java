package ru.welrenex.access;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * Stand-in for the workbench kernel's SqlTransformerSupport: maps the rows of one SQL table to
 * data elements. The host collection runs getSelectQuery() and the batched commands.
 */
public abstract class SqlTransformerSupport
{
    protected String table;
    protected DataCollection owner;

    public boolean init(DataCollection owner)
    {
        this.owner = owner;
        return true;
    }

    public abstract Class getTemplateClass();

    public abstract String getSelectQuery();

    public abstract DataElement create(ResultSet rs, Connection con) throws Exception;

    public abstract void addInsertCommands(Statement st, DataElement de) throws Exception;

    public abstract void addDeleteCommands(Statement st, String name) throws Exception;

    /** A complete SQL literal: NULL, or the text quoted with its quotes doubled. */
    public String validateValue(String value)
    {
        if( value == null )
            return "NULL";
        return "'" + value.replace("'", "''") + "'";
    }
}
