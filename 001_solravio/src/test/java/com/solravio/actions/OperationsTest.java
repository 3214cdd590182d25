/*
 * Runs integration tests against a live database. Each test starts from the fixture that open
 * builds, runs operations through run, then reads tables back with column and compares the string
 * forms of the lists. run adds its parameters to the Web it is given, so each call gets a new Web.
 * It also records the resolved operation in last, so a test can check that operation's redirect or
 * custom action afterwards.
 */
package com.solravio.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.solravio.beans.DynamicPropertySet;
import com.solravio.core.BeanInterface;
import com.solravio.core.DatabaseSession;
import com.solravio.core.Db;
import com.solravio.core.Operation;
import com.solravio.core.RequestParams;
import com.solravio.core.SqlUtil;
import com.solravio.core.Web;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Each operation of actions/ and columnsettings/ run as the operation page runs it: resolved
 * from the request (_op_ID, _t_, _rec_key), phase 1 with the request's values, phase 2, then its
 * redirect; the effect checked in the database.
 */
public class OperationsTest {
    private DatabaseSession db;

    @Before
    public void open() throws Exception {
        db = Db.open();
        // The underscore is escaped in the LIKE pattern so only names beginning with "t_" match;
        // an unescaped underscore would match any single character.
        db.executeUpdate("DELETE FROM users WHERE user_name LIKE 't\\_%'");
        db.executeUpdate("DELETE FROM user_roles WHERE user_name LIKE 't\\_%'");
        // columnSettings is emptied completely, so tests can assert its whole content.
        db.executeUpdate("DELETE FROM columnSettings");
        db.executeUpdate("INSERT INTO users (user_name, email) VALUES ('t_ann', 'ann@a'), ('t_bob', 'bob@b')");
        // t_bob gets two roles and t_ann none; assignsRolesToUsers relies on t_ann starting
        // without roles.
        db.executeUpdate("INSERT INTO user_roles (user_name, role_name) VALUES ('t_bob', 'Guest'), ('t_bob', 'Administrator')");
    }

    @After
    public void close() throws Exception {
        db.setConnection(null);
    }

    /** Runs operation operId of the request's entity on the selected keys; returns its report. */
    private String run(Web web, String operId, String entity, Map values, String... keys) throws Exception {
        web.param("_op_" + operId, "x").param("_t_", entity);
        for (String k : keys) {
            // One _rec_ parameter is added per selected key; with no keys the request selects no
            // record.
            web.param("_rec_" + k, "1");
        }
        RequestParams params = new RequestParams(web.request());
        Operation op = SqlUtil.resolveOperation(params, db);
        last = op;
        // Phase 1 gets a copy of values, so the caller's map stays unchanged, and the writer it
        // reports to is discarded.
        Object bean = op.execute(new StringWriter(), db, new HashMap(values));
        // When phase 1 returns a property set, only the properties it already has are filled from
        // values; other keys are ignored.
        if (bean instanceof DynamicPropertySet) {
            for (Object e : values.entrySet()) {
                Map.Entry v = (Map.Entry) e;
                if (((DynamicPropertySet) bean).getProperty((String) v.getKey()) != null) {
                    ((DynamicPropertySet) bean).setValue((String) v.getKey(), v.getValue());
                }
            }
        }
        StringWriter out = new StringWriter();
        // Phase 2 writes the report that run returns.
        SqlUtil.executeOperation(params, null, null, operId, op, out, db, null);
        return out.toString();
    }

    /**
     * The operation resolved by the latest run call, read by the tests that check a redirect URL
     * or custom action.
     */
    private Operation last;

    private List column(String sql) throws Exception {
        return SqlUtil.queryList(db, sql);
    }

    @Test
    public void editsOneAndSeveralRecords() throws Exception {
        Map values = new HashMap();
        values.put("email", "new@a");
        String report = run(new Web(), "2", "users", values, "t_ann");
        // Operation 2 with one selected key reports a single record.
        assertTrue(report, report.startsWith("1 records in"));
        assertEquals("new@a", column("SELECT email FROM users WHERE user_name = 't_ann'").get(0));

        values.put("email", "both@x");
        // The same operation with two keys sets both rows, and the LIKE query lists both test
        // users.
        run(new Web(), "2", "users", values, "t_ann", "t_bob");
        assertEquals("[both@x, both@x]", column("SELECT email FROM users WHERE user_name LIKE 't\\_%'").toString());
    }

    @Test
    public void ownerEditChangesOnlyTheGivenField() throws Exception {
        Map values = new HashMap();
        values.put("email", "owner@a");
        run(new Web(), "23", "users", values, "t_ann");
        assertEquals("[t_ann]", column("SELECT user_name FROM users WHERE email = 'owner@a'").toString());
        // With no selected key the operation reports that it found no collection owner.
        String report = run(new Web(), "23", "users", values);
        assertTrue(report, report.startsWith("No collection owner found"));
    }

    @Test
    public void deletesWithTheRowsOfItsCollections() throws Exception {
        db.executeUpdate("INSERT INTO columnSettings (column_name, user_name) VALUES ('email', 't_bob'), ('email', 't_ann')");
        run(new Web(), "10", "users", new HashMap(), "t_bob");
        assertEquals("[]", column("SELECT user_name FROM users WHERE user_name = 't_bob'").toString());
        // Deleting t_bob also removes his columnSettings row, while t_ann's row and user remain.
        assertEquals("[t_ann]", column("SELECT user_name FROM columnSettings").toString());
        assertEquals("[t_ann]", column("SELECT user_name FROM users WHERE user_name LIKE 't\\_%'").toString());
    }

    @Test
    public void insertsARecord() throws Exception {
        // roles is not reset in open, so the test row is removed both before and after the test.
        db.executeUpdate("DELETE FROM roles WHERE role_name = 't_Editor'");
        Map values = new HashMap();
        values.put("role_name", "t_Editor");
        run(new Web(), "11", "roles", values);
        assertEquals("[t_Editor]", column("SELECT role_name FROM roles WHERE role_name = 't_Editor'").toString());
        db.executeUpdate("DELETE FROM roles WHERE role_name = 't_Editor'");
    }

    @Test
    public void assignsRolesToUsers() throws Exception {
        Map values = new HashMap();
        values.put("user__t_ann", "on");
        values.put("Guest___t_ann", "on");
        // t_ann ends up with only the Guest role.
        run(new Web(), "12", "users", values);
        assertEquals("[Guest]", column("SELECT role_name FROM user_roles WHERE user_name = 't_ann'").toString());
    }

    @Test
    public void insertAndEditKeepBackslashes() throws Exception {
        Map values = new HashMap();
        values.put("user_name", "t_bs");
        // The Java literal "a\\b" is the three characters a, backslash, b; it must reach the
        // database unchanged, and so must the trailing backslash of "end\\" on edit.
        values.put("email", "a\\b");
        run(new Web(), "1", "users", values);
        assertEquals("a\\b", column("SELECT email FROM users WHERE user_name = 't_bs'").get(0));
        values.put("email", "end\\");
        run(new Web(), "2", "users", values, "t_bs");
        assertEquals("end\\", column("SELECT email FROM users WHERE user_name = 't_bs'").get(0));
    }

    @Test
    public void movesRowsUpAndDown() throws Exception {
        for (int i = 1; i <= 3; i++) {
            // Inserts three rows with IDs 1 to 3, each with ___order equal to its ID and named c1
            // to c3.
            db.executeUpdate("INSERT INTO columnSettings (ID, table_name, column_name, ___order) VALUES (" + i + ", 'users', 'c" + i + "', " + i + ")");
        }
        run(new Web(), "13", "columnSettings", new HashMap(), "3");
        // After operation 13 on ID 3 the order reads c1, c3, c2, so c3 has moved one place
        // earlier.
        assertEquals("[c1, c3, c2]", column("SELECT column_name FROM columnSettings ORDER BY ___order").toString());
        run(new Web(), "14", "columnSettings", new HashMap(), "2");
        // After operation 14 on ID 2, c2 sorts first.
        assertEquals("c2", column("SELECT column_name FROM columnSettings ORDER BY ___order").get(0));
    }

    @Test
    public void editsTheColumnSettingsOfAView() throws Exception {
        db.executeUpdate("INSERT INTO columnSettings (table_name, query_name, column_name, user_name, visible, display_name, cell)"
                + " VALUES ('users', 'All records', 'E-mail', 'admin', 'no', 'Mail', 'align=\"right\"')");
        Map values = new HashMap();
        values.put("_cs_q_", "1");
        values.put("_cs_t_", "users");
        values.put("_cs_qn_", "All records");
        // The _cs_ values pick the view: table users, query "All records".
        String report = run(new Web(), "24", "columnSettings", values);
        // every column of the view in its order, the user's earlier setting kept
        assertEquals(report, "[1 users All records Name -, 1 users All records E-mail no Mail]", column(
                "SELECT CONCAT_WS(' ', queryID, table_name, query_name, column_name, IFNULL(visible, '-'), display_name)"
                + " FROM columnSettings WHERE user_name = 'admin' ORDER BY ___order").toString());
        // The cell setting from the inserted row survives the edit.
        assertEquals("[align=\"right\"]", column("SELECT cell FROM columnSettings WHERE user_name = 'admin' AND column_name = 'E-mail'").toString());
        assertEquals("q?_t_=columnSettings&query_name=All+records&table_name=users&user_name=admin", ((BeanInterface) last).getRedirectUrl());
    }

    @Test
    public void clearsAndCopiesColumnSettings() throws Exception {
        db.executeUpdate("INSERT INTO columnSettings (table_name, query_name, column_name, user_name) VALUES ('users', 'All records', 'email', 'admin')");
        Map values = new HashMap();
        values.put("table_name", "users");
        values.put("query_name", "All records");
        // Operation 17 adds a row for the Administrator role next to admin's row, so email appears
        // twice.
        run(new Web(), "17", "columnSettings", values);
        assertEquals("[email, email]", column("SELECT column_name FROM columnSettings").toString());
        assertEquals("[Administrator]", column("SELECT role_name FROM columnSettings WHERE role_name IS NOT NULL").toString());
        run(new Web(), "15", "columnSettings", values);
        // Operation 15 removes only admin's rows.
        assertEquals("[]", column("SELECT column_name FROM columnSettings WHERE user_name = 'admin'").toString());
        run(new Web(), "16", "columnSettings", values);
        // Operation 16 removes the rest.
        assertEquals("[]", column("SELECT column_name FROM columnSettings").toString());
        run(new Web(), "18", "columnSettings", values);
        assertEquals("q?_t_=users&_qn_=All+records", ((BeanInterface) last).getRedirectUrl());
    }

    @Test
    public void showsTheQueryOfAView() throws Exception {
        Map values = new HashMap();
        values.put("table_name", "users");
        // _qn_ goes into the request parameters, not into values.
        Web web = new Web().param("_qn_", "All records");
        String report = run(web, "21", "queries", values);
        // The report is HTML-escaped, so the quotes around the aliases appear as &quot;.
        assertTrue(report, report.contains("SELECT users.user_name AS &quot;___ID&quot;, users.user_name AS &quot;Name&quot;"));
    }

    @Test
    public void vCardOperationRedirectsToTheRecordsCard() throws Exception {
        run(new Web(), "20", "users", new HashMap(), "t_ann");
        assertEquals("users.vcf?user_name=t_ann", ((BeanInterface) last).getRedirectUrl());
        // The card is reached by redirect alone, with no custom action set.
        assertNull(((BeanInterface) last).getCustomAction());
    }
}
