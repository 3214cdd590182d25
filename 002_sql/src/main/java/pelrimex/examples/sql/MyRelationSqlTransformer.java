/*
 * Maps relation elements to rows of the relations table in both directions. init sets the
 * inherited table and owner fields. create builds a SemanticRelation from the eight select columns
 * by position. addInsertCommands and addDeleteCommands queue statements on the caller's Statement
 * rather than running them. The id column holds the element name in both directions.
 */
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
        // The template class is Relation, while create builds SemanticRelation instances and
        // addInsertCommands casts to SemanticRelation.
        return Relation.class;
    }

    @Override
    public String getSelectQuery()
    {
        return "SELECT id, title, description, comment, inputElement, outputElement, participation, relationType FROM " + table;
    }

    @Override
    public DataElement create(ResultSet rs, Connection con) throws Exception
    {
        // Positions 1 to 8 follow the select list: id becomes the name, and columns 5 and 6 hold
        // the input and output element names as plain strings.
        SemanticRelation relation = new SemanticRelation(owner, rs.getString(1));
        relation.setTitle(rs.getString(2));
        relation.setDescription(rs.getString(3));
        relation.setComment(rs.getString(4));
        relation.setInputElementName(rs.getString(5));
        relation.setOutputElementName(rs.getString(6));
        relation.setParticipation(rs.getString(7));
        relation.setRelationType(rs.getString(8));
        return relation;
    }

    @Override
    public void addInsertCommands(Statement st, DataElement de) throws Exception
    {
        StringBuffer result = new StringBuffer("INSERT INTO " + table
                + " (id, title, description, comment, inputElement, outputElement, participation, relationType) " + "VALUES(");
        // The element must be a SemanticRelation, the type that create returns, or this cast
        // throws ClassCastException.
        SemanticRelation relation = (SemanticRelation)de;

        result.append(validateValue(relation.getName()));
        result.append(", " + validateValue(relation.getTitle()));
        result.append(", " + validateValue(relation.getDescription()));
        result.append(", " + validateValue(relation.getComment()));
        result.append(", " + validateValue(relation.getInputElementName()));
        result.append(", " + validateValue(relation.getOutputElementName()));
        result.append(", " + validateValue(relation.getParticipation()));
        result.append(", " + validateValue(relation.getRelationType()));
        result.append(")");

        // The statement is only queued with addBatch, so nothing runs until the caller executes
        // the batch.
        st.addBatch(result.toString());
    }

    @Override
    public void addDeleteCommands(Statement st, String name) throws Exception
    {
        st.addBatch("DELETE FROM " + table + " WHERE id=" + validateValue(name));
    }
}
