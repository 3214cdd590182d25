/*
 * Maps Substance elements to rows of the molecules table and back. init sets the inherited table
 * and owner fields, which the queries, the inserts and create rely on, so it must run first.
 * create reads columns by position in the getSelectQuery order, and addInsertCommands writes the
 * same five columns, storing the element name in id.
 */
package pelrimex.examples.sql;

import pelrimex.standard.type.Substance;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import ru.welrenex.access.DataCollection;
import ru.welrenex.access.DataElement;
import ru.welrenex.access.SqlTransformerSupport;

public class MyMoleculeSqlTransformer extends SqlTransformerSupport
{
    @Override
    public boolean init(DataCollection dc)
    {
        table = "molecules";
        owner = dc;
        return true;
    }

    @Override
    public Class getTemplateClass()
    {
        return Substance.class;
    }

    @Override
    public String getSelectQuery()
    {
        // The column order here fixes the positions create reads, for example 1 is id and 5 is
        // completeName.
        return "SELECT id, title, description, comment, completeName FROM " + table;
    }

    @Override
    public DataElement create(ResultSet rs, Connection con) throws Exception
    {
        // The id column becomes the substance name, which is the same value addInsertCommands
        // later writes back as id.
        Substance substance = new Substance(owner, rs.getString( 1 ));
        substance.setTitle(rs.getString(2));
        substance.setDescription(rs.getString(3));
        substance.setComment(rs.getString(4));
        substance.setCompleteName(rs.getString(5));
        return substance;
    }

    @Override
    public void addInsertCommands(Statement st, DataElement de) throws Exception
    {
        StringBuffer result = new StringBuffer("INSERT INTO " + table
                + " (id, title, description, comment, completeName) " + "VALUES(");
        Substance substance = (Substance)de;

        // Each value goes through validateValue before it is spliced into the statement text, and
        // the values follow the order of the column list.
        result.append(validateValue(substance.getName()));
        result.append(", " + validateValue(substance.getTitle()));
        result.append(", " + validateValue(substance.getDescription()));
        result.append(", " + validateValue(substance.getComment()));
        result.append(", " + validateValue(substance.getCompleteName()));

        result.append(")");

        st.addBatch(result.toString());
    }

    @Override
    public void addDeleteCommands(Statement st, String name) throws Exception
    {
        st.addBatch("DELETE FROM " + table + " WHERE id=" + validateValue(name));
    }
}
