/*
 * Drives an SqlTransformerSupport through a JDBC connection. put and remove run the transformer's
 * insert or delete commands as one statement batch. getAll runs its select query and turns each
 * row into an element with create. createDatabase opens a SQLite file and runs the schema resource
 * on it. main shows the needed order: create the database, init each transformer with its
 * collection, then put, getAll and remove, and finally delete the file.
 */
package pelrimex.examples.sql;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import pelrimex.standard.type.SemanticRelation;
import pelrimex.standard.type.Substance;
import ru.welrenex.access.DataElement;
import ru.welrenex.access.SqlTransformerSupport;
import ru.welrenex.access.VectorDataCollection;

/**
 * Does the workbench's part for the SQL transformers: creates the molecules and relations tables
 * in a new SQLite file from the schema that ships beside the transformers, writes one element
 * into each through its transformer's insert commands and reads the rows back through its select
 * query and create.
 */
public class SqlExample
{
    /** The resource, beside the transformers, that creates the tables they read and write. */
    public static final String SCHEMA = "schema.sql";

    /** Runs the transformer's insert commands for the element as one batch. */
    public static void put(Connection con, SqlTransformerSupport transformer, DataElement element) throws Exception
    {
        // try-with-resources closes the statement even when a command fails. The added commands
        // reach the database only at executeBatch.
        try (Statement st = con.createStatement())
        {
            transformer.addInsertCommands(st, element);
            st.executeBatch();
        }
    }

    /** Runs the transformer's delete commands for the name as one batch. */
    public static void remove(Connection con, SqlTransformerSupport transformer, String name) throws Exception
    {
        try (Statement st = con.createStatement())
        {
            transformer.addDeleteCommands(st, name);
            st.executeBatch();
        }
    }

    /** All rows of the transformer's table as elements. */
    public static List<DataElement> getAll(Connection con, SqlTransformerSupport transformer) throws Exception
    {
        List<DataElement> result = new ArrayList<>();
        // Elements come in the order the select query returns rows, and an empty table gives an
        // empty list. create also gets the connection, which stays open while rows are read.
        try (Statement st = con.createStatement(); ResultSet rs = st.executeQuery(transformer.getSelectQuery()))
        {
            while( rs.next() )
                result.add(transformer.create(rs, con));
        }
        return result;
    }

    /**
     * Opens the file through the SQLite JDBC driver and runs each ;-separated schema statement on
     * it. The caller owns the returned connection. On failure the connection is closed here and
     * the first exception is rethrown, with any close failure attached as suppressed.
     */
    public static Connection createDatabase(File file) throws Exception
    {
        Connection con = DriverManager.getConnection("jdbc:sqlite:" + file.getAbsolutePath());
        try (Statement st = con.createStatement(); InputStream in = SqlExample.class.getResourceAsStream(SCHEMA))
        {
            // The split is plain text splitting. For example, "CREATE A(x);CREATE B(y);" gives
            // three pieces, and the blank third piece is skipped.
            for( String sql : new String(in.readAllBytes(), StandardCharsets.UTF_8).split(";") )
                if( !sql.isBlank() )
                    st.executeUpdate(sql);
        }
        catch( Exception e )
        {
            try
            {
                con.close();
            }
            catch( Exception ce )
            {
                e.addSuppressed(ce);
            }
            throw e;
        }
        return con;
    }

    public static void main(String[] args) throws Exception
    {
        // createTempFile gives a unique name. Deleting the file at once leaves SQLite to create it
        // from nothing.
        File file = File.createTempFile("sql-example", ".db");
        file.delete();
        try (Connection con = createDatabase(file))
        {
            VectorDataCollection molecules = new VectorDataCollection("molecules", null, null);
            MyMoleculeSqlTransformer moleculeTransformer = new MyMoleculeSqlTransformer();
            moleculeTransformer.init(molecules);
            Substance water = new Substance(molecules, "M1");
            // SqlTransformersTest reads this apostrophe back unchanged.
            water.setTitle("O'Water");
            water.setDescription("H2O");
            water.setCompleteName("dihydrogen monoxide");
            put(con, moleculeTransformer, water);
            for( DataElement de : getAll(con, moleculeTransformer) )
            {
                Substance s = (Substance)de;
                System.out.println("molecules: " + s.getName() + " | " + s.getTitle() + " | " + s.getDescription() + " | "
                        + s.getComment() + " | " + s.getCompleteName());
            }

            VectorDataCollection relations = new VectorDataCollection("relations", null, null);
            MyRelationSqlTransformer relationTransformer = new MyRelationSqlTransformer();
            relationTransformer.init(relations);
            SemanticRelation binding = new SemanticRelation(relations, "R1");
            binding.setTitle("binding");
            binding.setInputElementName("M1");
            binding.setOutputElementName("M2");
            binding.setParticipation("reactant");
            binding.setRelationType("semantic");
            put(con, relationTransformer, binding);
            for( DataElement de : getAll(con, relationTransformer) )
            {
                SemanticRelation r = (SemanticRelation)de;
                System.out.println("relations: " + r.getName() + " | " + r.getTitle() + " | " + r.getInputElementName() + " -> "
                        + r.getOutputElementName() + " | " + r.getParticipation() + " | " + r.getRelationType());
            }

            // With M1 removed, the molecules table is empty, so this prints 0.
            remove(con, moleculeTransformer, "M1");
            System.out.println("molecules after delete of M1: " + getAll(con, moleculeTransformer).size());
        }
        finally
        {
            // try-with-resources closes the connection before this runs, and the file is deleted
            // even when a step throws.
            file.delete();
        }
    }
}
