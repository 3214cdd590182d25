/*
 * Checks replication against a second test database whose URL is jdbc.url plus "_slave". Jndi
 * hands out a proxy Context whose lookup of "jdbc/slave" returns a MySQL data source on that
 * database. setUp installs Jndi through the initial-context system property and registers
 * jdbc/slave in slaveConnectors. It sets the Replication Mode to Simple and clears
 * ReplicationFactory's static factory field, so each test chooses the mode afresh. The tests check
 * that a replicated view in the running web app shows slave rows, and which database createHandler
 * and createIterator run on in each mode.
 */
package com.solravio.replication;

import static org.junit.Assert.*;

import com.meterware.httpunit.HttpUnitOptions;
import com.mysql.cj.jdbc.MysqlDataSource;
import com.solravio.core.BaseQueryView;
import com.solravio.core.DatabaseSession;
import com.solravio.core.Db;
import com.solravio.core.JdbcConnector;
import com.solravio.core.JndiConnection;
import com.solravio.core.SqlUtil;
import com.solravio.core.UserContext;
import com.solravio.web.WebApp;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.spi.InitialContextFactory;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;

/**
 * Replication on a second database of the tests (jdbc.url + "_slave", loaded by scripts/db.sh),
 * bound as data source jdbc/slave in an in-memory JNDI context, and as the web app binds it (jetty-env.xml).
 */
public class ReplicationFactoryTest {
    /** JNDI holding only jdbc/slave. */
    public static class Jndi implements InitialContextFactory {
        public Context getInitialContext(Hashtable env) {
            MysqlDataSource slave = new MysqlDataSource();
            // The jdbc.* system properties override the local defaults, and the slave database is
            // the main database's name plus "_slave".
            slave.setURL(System.getProperty("jdbc.url", "jdbc:mysql://localhost:3306/solravio") + "_slave");
            slave.setUser(System.getProperty("jdbc.user", "solravio"));
            slave.setPassword(System.getProperty("jdbc.password", "solravio"));
            // Any other lookup, and every other Context method, answers null.
            return (Context) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {Context.class},
                    (proxy, method, args) -> method.getName().equals("lookup") && "jdbc/slave".equals(args[0]) ? slave : null);
        }
    }

    private JdbcConnector db;

    @Before
    public void setUp() throws Exception {
        // New InitialContext instances read this property and use Jndi.
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, Jndi.class.getName());
        db = Db.open();
        db.executeUpdate("DELETE FROM slaveConnectors");
        db.executeUpdate("DELETE FROM systemSettings WHERE section_name = 'Replication'");
        db.executeUpdate("INSERT INTO slaveConnectors VALUES ('jdbc/slave')");
        db.executeUpdate("INSERT INTO systemSettings VALUES ('Replication', 'Mode', 'Simple')");
        // The static field is private, so it is cleared by reflection.
        Field factory = ReplicationFactory.class.getDeclaredField("factory");
        factory.setAccessible(true);
        factory.set(null, null); // the first caller in this JVM chose it
    }

    @After
    public void tearDown() throws Exception {
        System.clearProperty(Context.INITIAL_CONTEXT_FACTORY);
        db.executeUpdate("DELETE FROM slaveConnectors");
        db.executeUpdate("DELETE FROM systemSettings WHERE section_name = 'Replication'");
        db.setConnection(null);
    }

    @AfterClass
    public static void stopWebApp() throws Exception {
        // Stops the web app signed into by the first test and restores HttpUnit's default options.
        WebApp.stop();
        HttpUnitOptions.reset();
    }

    @Test
    public void aViewMarkedReplicatedShowsTheRowsOfTheSlaveThatTheWebAppBinds() throws Exception {
        JndiConnection slave = new JndiConnection();
        slave.setConnectString("jdbc/slave");
        // The statements below run with the property cleared, so jdbc/slave resolves through the
        // web app's own binding.
        System.clearProperty(Context.INITIAL_CONTEXT_FACTORY); // the app's JNDI (jetty-env.xml)
        // This row exists only on the slave, so the page shows it only when view 1 reads from the
        // slave.
        slave.executeUpdate("INSERT INTO users (user_name, email) VALUES ('t_slave', 'only@slave')");
        db.executeUpdate("UPDATE queries SET isReplicated = 'yes' WHERE ID = 1");
        try {
            String page = WebApp.signIn("admin", "admin").getResponse(WebApp.base() + "q?_q_=1").getText();
            assertTrue(page, page.contains("only@slave"));
        } finally {
            // View 1 is set back and the slave row is removed, even when the check fails.
            db.executeUpdate("UPDATE queries SET isReplicated = 'no' WHERE ID = 1");
            slave.executeUpdate("DELETE FROM users WHERE user_name = 't_slave'");
        }
    }

    private String database(DatabaseSession session) throws Exception {
        // DATABASE() names the current schema, which tells the main database apart from its
        // "_slave" copy.
        return (String) SqlUtil.queryList(session, "SELECT DATABASE()").get(0);
    }

    @Test
    public void simpleModeRunsReplicatedViewsOnTheSlaveNotReplicatedOnTheMainDatabase() throws Exception {
        String main = database(db);
        // Reads the Simple mode written in setUp.
        ReplicationFactory.loadMode(db);
        UserContext ann = new UserContext("t_ann", "('Administrator')", null);
        // In Simple mode the handler connects to the slave.
        assertEquals(main + "_slave", database(ReplicationFactory.createHandler(ann, db)));

        // The instance initializer of the anonymous subclass marks the view as replicated.
        BaseQueryView replicated = new BaseQueryView() { { isReplicated = "yes"; } };
        assertEquals(main + "_slave", database(ReplicationFactory.createIterator(replicated, ann,
                db.executeQuery("SELECT 1"), null, db, 0, 10, 0, 1).getDatabase()));
        // A view that is not marked replicated keeps the main session itself.
        assertSame(db, ReplicationFactory.createIterator(new BaseQueryView(), ann,
                db.executeQuery("SELECT 1"), null, db, 0, 10, 0, 1).getDatabase());

        // With Mode set to NotReplicated, createHandler hands back the main session.
        db.executeUpdate("UPDATE systemSettings SET setting_value = 'NotReplicated' WHERE section_name = 'Replication'");
        assertSame(db, ReplicationFactory.createHandler(new UserContext("t_bob", "('Administrator')", null), db));
    }
}
