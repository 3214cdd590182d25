/*
 * Tests both SQL transformers against a new SQLite database for each test, made in a temporary
 * folder and closed after it. A molecule and a relation go in through put and come back through
 * getAll with their fields, and the molecule is deleted again. The example's main runs end to end,
 * and a plain Relation given to the relation transformer must throw.
 */
package pelrimex.examples.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pelrimex.standard.type.Relation;
import pelrimex.standard.type.SemanticRelation;
import pelrimex.standard.type.Substance;
import ru.welrenex.access.DataElement;
import ru.welrenex.access.VectorDataCollection;

public class SqlTransformersTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Connection con;
    /**
     * Both transformers are initialised with this collection, and elements read back must keep it
     * as their origin.
     */
    private final VectorDataCollection dc = new VectorDataCollection("dc", null, null);

    @Before
    public void createDatabase() throws Exception
    {
        con = SqlExample.createDatabase(folder.newFile("test.db"));
    }

    @After
    public void close() throws Exception
    {
        con.close();
    }

    @Test
    public void moleculeWrittenReadAndDeleted() throws Exception
    {
        MyMoleculeSqlTransformer transformer = new MyMoleculeSqlTransformer();
        transformer.init(dc);
        Substance s = new Substance(dc, "M1");
        s.setTitle("O'Water");
        s.setCompleteName("dihydrogen monoxide");
        SqlExample.put(con, transformer, s);

        List<DataElement> rows = SqlExample.getAll(con, transformer);
        assertEquals(1, rows.size());
        Substance read = (Substance)rows.get(0);
        assertEquals("M1", read.getName());
        assertEquals("O'Water", read.getTitle());
        // No description was set, so it must read back as null.
        assertNull(read.getDescription());
        assertEquals("dihydrogen monoxide", read.getCompleteName());
        // Identity, not equality: create must attach the element to the very collection given to
        // init.
        assertTrue(read.getOrigin() == dc);

        SqlExample.remove(con, transformer, "M1");
        assertEquals(0, SqlExample.getAll(con, transformer).size());
    }

    @Test
    public void relationWrittenAndReadAsSemanticRelation() throws Exception
    {
        MyRelationSqlTransformer transformer = new MyRelationSqlTransformer();
        transformer.init(dc);
        SemanticRelation r = new SemanticRelation(dc, "R1");
        r.setTitle("binding");
        r.setInputElementName("M1");
        r.setOutputElementName("M2");
        r.setParticipation("reactant");
        r.setRelationType("semantic");
        SqlExample.put(con, transformer, r);

        // getAll must build a SemanticRelation and not only a Relation, or this cast throws.
        SemanticRelation read = (SemanticRelation)SqlExample.getAll(con, transformer).get(0);
        assertEquals("R1", read.getName());
        assertEquals("binding", read.getTitle());
        assertEquals("M1", read.getInputElementName());
        assertEquals("M2", read.getOutputElementName());
        assertEquals("reactant", read.getParticipation());
        assertEquals("semantic", read.getRelationType());
    }

    @Test
    public void exampleLoadsTheSchemaShippedWithTheTransformers() throws Exception
    {
        // in 002's main classes, beside the transformers, not on the test path
        String classes = SqlExample.class.getProtectionDomain().getCodeSource().getLocation().toString();
        // The URL must equal the code source location plus the package path, which holds only when
        // the schema comes from the same root as SqlExample.
        assertEquals(classes + "pelrimex/examples/sql/schema.sql", SqlExample.class.getResource(SqlExample.SCHEMA).toString());

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        // System.out is swapped so main's printed lines can be checked, and it is restored in
        // finally even if main throws.
        System.setOut(new PrintStream(out, true));
        try
        {
            SqlExample.main(new String[0]);
        }
        finally
        {
            System.setOut(stdout);
        }
        assertTrue(out.toString().contains("relations: R1 | binding | M1 -> M2 | reactant | semantic"));
    }

    @Test(expected = ClassCastException.class)
    public void plainRelationRefused() throws Exception
    {
        MyRelationSqlTransformer transformer = new MyRelationSqlTransformer();
        transformer.init(dc);
        // Relation is not a SemanticRelation, and put is expected to throw ClassCastException for
        // it.
        SqlExample.put(con, transformer, new Relation(dc, "R2"));
    }
}
