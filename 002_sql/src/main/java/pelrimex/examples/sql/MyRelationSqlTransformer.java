package pelrimex.examples.sql;

import pelrimex.standard.type.Relation;
import pelrimex.standard.type.SemanticRelation;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import ru.welrenex.access.DataCollection;
import ru.welrenex.access.DataElement;
import ru.welrenex.access.SqlTransformerSupport;

public class MyRelationSqlTransformer extends SqlTransformerSupport
{
    @Override
    public boolean init(DataCollection dc)
    {
        table = "relations";
        owner = dc;
        return true;
    }

    @Override
    public Class getTemplateClass()
    {
        return Relation.class;
    }

    @Override
    public String getSelectQuery()
    {
        // The column order fixes the indices read in create, from 1 for id to 8 for relationType;
        // changing it means updating both methods.
        return "SELECT id, title, description, comment, inputElement, outputElement, participation, relationType FROM " + table;
    }

    @Override
    public DataElement create(ResultSet rs, Connection con) throws Exception
    {
        // Rows always come back as SemanticRelation, and the id column becomes the element name
        // that addInsertCommands writes back as id.
        SemanticRelation test = new SemanticRelation(owner, rs.getString(1));
        test.setTitle(rs.getString(2));
        test.setDescription(rs.getString(3));
        test.setComment(rs.getString(4));
        test.setInputElementName(rs.getString(5));
        test.setOutputElementName(rs.getString(6));
        test.setParticipation(rs.getString(7));
        test.setRelationType(rs.getString(8));
        return test;
    }

    @Override
    public void addInsertCommands(Statement st, DataElement de) throws Exception
    {
        // The column list must stay in the same order as the values appended below.
        StringBuffer result = new StringBuffer("INSERT INTO " + table
                + " (id, title, description, comment, inputElement, outputElement, participation, relationType) " + "VALUES(");
        // Any element passed here must be a SemanticRelation, or the cast throws
        // ClassCastException, even though the template class is Relation.
        SemanticRelation test = (SemanticRelation)de;

        result.append(validateValue(test.getName()));
        result.append(", " + validateValue(test.getTitle()));
        result.append(", " + validateValue(test.getDescription()));
        result.append(", " + validateValue(test.getComment()));
        result.append(", " + validateValue(test.getInputElementName()));
        result.append(", " + validateValue(test.getOutputElementName()));
        result.append(", " + validateValue(test.getParticipation()));
        result.append(", " + validateValue(test.getRelationType()));
        result.append(")");

        st.addBatch(result.toString());
    }

    @Override
    public void addDeleteCommands(Statement st, String name) throws Exception
    {
        // Rows are deleted by id, the column that stores the element name.
        st.addBatch("DELETE FROM " + table + " WHERE id=" + validateValue(name));
    }
}
