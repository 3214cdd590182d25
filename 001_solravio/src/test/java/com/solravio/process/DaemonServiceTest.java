/*
 * Tests the daemon service with Worker, a job that writes one journal line and returns "done".
 * setUp empties the daemons and daemonLogs tables and the TestDaemon settings, so each test sees
 * only the daemon that addDaemon creates. addDaemon stores that daemon's STATUS and its row, and
 * afterRun polls the row until ___finished is set. The tests cover a scheduled run through a
 * registered data source, a second start after a schedule is refused, Run now and Re-initialise as
 * operations 30 and 31, a notification through the servlet, and a disabled daemon. tearDown shuts
 * the service down after every test.
 */
package com.solravio.process;

import static org.junit.Assert.*;

import com.meterware.httpunit.HttpUnitOptions;
import com.meterware.servletunit.ServletRunner;
import com.mysql.cj.jdbc.MysqlDataSource;
import com.solravio.core.DaemonService;
import com.solravio.core.DataSourceFactory;
import com.solravio.core.Db;
import com.solravio.core.JdbcConnector;
import com.solravio.core.Operation;
import com.solravio.core.SqlUtil;
import com.solravio.core.UserContext;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class DaemonServiceTest {
    /** The daemon of these tests: a journal entry and "done". */
    public static class Worker extends AbstractDaemonJob {
        /**
         * The returned "done" is what the tests read back from ___lastResult. The journal line
         * shows up in daemonLogs as "Test daemon: worked" under the test's CONCAT.
         */
        public String doWork() {
            journal("worked");
            return "done";
        }
    }

    private JdbcConnector db;

    @Before
    public void setUp() throws Exception {
        db = Db.open();
        // Emptying the whole table keeps other daemons from running against these tests' settings
        // and rows.
        db.executeUpdate("DELETE FROM daemons");
        db.executeUpdate("DELETE FROM daemonLogs");
        db.executeUpdate("DELETE FROM systemSettings WHERE section_name = 'TestDaemon'");
    }

    @After
    public void tearDown() throws Exception {
        DaemonService.shutdown();
        db.setConnection(null);
    }

    /**
     * Returns the inserted row's ID as a string. Two callers pass a null schedule for daemons that
     * run only when asked.
     */
    private String addDaemon(String schedule, String status) throws Exception {
        db.executeUpdate("INSERT INTO systemSettings VALUES ('TestDaemon', 'STATUS', '" + status + "')");
        return db.executeInsert("INSERT INTO daemons (name, className, schedule, configSection) VALUES ('Test daemon', '"
                + Worker.class.getName() + "', " + SqlUtil.quote(db, schedule, true) + ", 'TestDaemon')");
    }

    /** Waits up to 10 s for the daemon's run to finish and returns its row's column. */
    private String afterRun(String id, String column) throws Exception {
        // The ID is bound to the '?' placeholder. The loop waits at most 100 × 100 ms = 10 s and
        // then reads the column even if the run never finished.
        for (int i = 0; i < 100 && SqlUtil.queryList(db, "SELECT ___finished FROM daemons WHERE ID = ?", id).get(0) == null; i++) {
            Thread.sleep(100);
        }
        // The column name is spliced into the SQL, so callers pass fixed column names only.
        return (String) SqlUtil.queryList(db, "SELECT " + column + " FROM daemons WHERE ID = ?", id).get(0);
    }

    private List journal() throws Exception {
        return SqlUtil.queryList(db, "SELECT CONCAT(daemonName, ': ', message) FROM daemonLogs");
    }

    @Test
    public void scheduledDaemonRunsAndRecordsItsRun() throws Exception {
        // In Quartz cron the first field is seconds, so "* * * * * ?" fires every second, with '?'
        // leaving the day of the week open.
        String id = addDaemon("* * * * * ?", "enabled");
        // Connection settings come from the jdbc.url, jdbc.user and jdbc.password system
        // properties, with local defaults. The pool is registered as "testPool" and named in each
        // daemon row's dataSource column.
        MysqlDataSource pool = new MysqlDataSource();
        pool.setURL(System.getProperty("jdbc.url", "jdbc:mysql://localhost:3306/solravio"));
        pool.setUser(System.getProperty("jdbc.user", "solravio"));
        pool.setPassword(System.getProperty("jdbc.password", "solravio"));
        DataSourceFactory.register("testPool", pool);
        db.executeUpdate("UPDATE daemons SET dataSource = 'testPool'");
        DaemonService.start(db);
        assertEquals("done", afterRun(id, "___lastResult"));
        DaemonService.shutdown(); // waits for a run the next second may have started
        // After shutdown the row has to show "not working" and keep the start time of the run it
        // recorded.
        assertEquals("not working", afterRun(id, "___status"));
        assertNotNull(afterRun(id, "___started"));
        assertEquals("Test daemon: worked", journal().get(0));
    }

    @Test
    public void startsAgainAfterADaemonItCouldNotSchedule() throws Exception {
        // Quartz cannot parse "no schedule", so start must fail. A working start afterwards shows
        // the failed attempt left nothing in the way.
        String id = addDaemon("no schedule", "enabled");
        try {
            DaemonService.start(db);
            fail("a schedule Quartz refuses");
        } catch (Exception expected) {
        }
        db.executeUpdate("UPDATE daemons SET schedule = '* * * * * ?' WHERE ID = " + id);
        DaemonService.start(db);
        assertEquals("done", afterRun(id, "___lastResult"));
    }

    /** Runs operation operId (Run now, Re-initialise) on the daemon as the operation page does. */
    private void operate(String operId, String id) throws Exception {
        // Operation 30 or 31 is built for the single record id, then executed twice: first the
        // form step with a parameter map, then the run step, as the operation page does.
        Operation op = SqlUtil.createOperation(db, operId, UserContext.DEFAULT, null, "HTML", "daemons", new String[] {id}, null, null);
        op.execute(new StringWriter(), db, new HashMap());
        op.execute(new StringWriter(), db);
    }

    private void rename(String id, String name) throws Exception {
        // ___finished is reset so afterRun waits for the next run instead of returning the
        // previous run's result at once.
        db.executeUpdate("UPDATE daemons SET name = '" + name + "', ___finished = NULL WHERE ID = " + id);
    }

    @Test
    public void runNowAndReinitialiseAlsoThroughTheNotificationUrl() throws Exception {
        String id = addDaemon(null, "enabled");
        DaemonService.start(db);
        operate("30", id);
        assertEquals("done", afterRun(id, "___lastResult"));

        rename(id, "Renamed");
        // Re-initialising before the run is what lets the journal show the new name "Renamed".
        operate("31", id);
        operate("30", id);
        afterRun(id, "___lastResult");
        assertTrue(journal().contains("Renamed: worked"));

        rename(id, "Notified");
        // ServletRunner is given an inline web.xml that maps DaemonService to
        // /daemonsNotification. Scripting is turned off because the response is never parsed as a
        // page.
        HttpUnitOptions.setScriptingEnabled(false);
        ServletRunner runner = new ServletRunner(new ByteArrayInputStream(("<web-app><servlet><servlet-name>d</servlet-name>"
                + "<servlet-class>" + DaemonService.class.getName() + "</servlet-class></servlet>"
                + "<servlet-mapping><servlet-name>d</servlet-name><url-pattern>/daemonsNotification</url-pattern>"
                + "</servlet-mapping></web-app>").getBytes()));
        // The notification GET carries the daemon's ID as daemonId. The journal line expected
        // afterwards bears the name "Notified" set after the earlier runs.
        runner.newClient().getResponse("http://localhost/daemonsNotification?daemonId=" + id);
        DaemonService.runDaemon(db, id, false);
        afterRun(id, "___lastResult");
        assertTrue(journal().contains("Notified: worked"));
    }

    @Test
    public void disabledDaemonDoesNoWork() throws Exception {
        String id = addDaemon(null, "disabled");
        // With STATUS disabled, the run must leave ___lastResult empty and write no journal line.
        DaemonService.runDaemon(db, id, true);
        assertNull(afterRun(id, "___lastResult"));
        assertTrue(journal().isEmpty());
    }
}
