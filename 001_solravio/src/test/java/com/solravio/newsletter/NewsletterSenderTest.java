/*
 * Runs the newsletter daemon end to end against a local GreenMail SMTP server. setUp starts the
 * server on a free port and seeds the mail settings that point at it, a Java operation built on
 * Greeting, a newsletter that uses that operation, one user and two subscriptions. The test
 * registers NewsletterSender as a daemon row and starts a run. It then polls that row until
 * ___finished is set and checks the one message the server received. tearDownRows runs before
 * seeding as well as after each test, so rows left by an aborted run cannot collide with the fixed
 * IDs inserted here.
 */
package com.solravio.newsletter;

import static org.junit.Assert.*;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.solravio.core.ActionBase;
import com.solravio.core.DaemonService;
import com.solravio.core.DatabaseSession;
import com.solravio.core.Db;
import com.solravio.core.JdbcConnector;
import com.solravio.core.SqlUtil;

import java.io.Writer;
import java.net.ServerSocket;

import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class NewsletterSenderTest {
    /** The subscribed operation: greets the user the newsletter is made for. */
    public static class Greeting extends ActionBase {
        /**
         * The test expects this text wrapped in html and body tags as the mail body, so for user
         * t_reader the mail reads "<html><body>Hello t_reader</body></html>".
         */
        public void execute(Writer out, DatabaseSession session) throws Exception {
            out.write("Hello " + userContext.getUserName());
        }
    }

    private JdbcConnector db;
    private GreenMail smtp;

    @Before
    public void setUp() throws Exception {
        // Binding port 0 lets the system pick a free port, which is read and released so GreenMail
        // can bind it and the same number can be written into SMTP_PORT.
        ServerSocket free = new ServerSocket(0);
        int port = free.getLocalPort();
        free.close();
        smtp = new GreenMail(new ServerSetup(port, "127.0.0.1", "smtp"));
        smtp.start();
        db = Db.open();
        tearDownRows();
        // The 'Newsletter' section name matches the daemon's configSection below, which is how
        // STATUS enabled and FROM_ADDRESS reach that daemon.
        db.executeUpdate("INSERT INTO systemSettings VALUES ('Mail', 'SMTP_HOST', '127.0.0.1'), ('Mail', 'SMTP_PORT', '" + port
                + "'), ('Newsletter', 'STATUS', 'enabled'), ('Newsletter', 'FROM_ADDRESS', 'news@localhost')");
        db.executeUpdate("INSERT INTO operations (ID, name, table_name, type, code) VALUES (90, 'Greeting', 'users', 'Java', '"
                + Greeting.class.getName() + "')");
        db.executeUpdate("INSERT INTO newsletters (ID, name, operationID) VALUES (90, 'Daily greeting', 90)");
        db.executeUpdate("INSERT INTO users (user_name, email) VALUES ('t_reader', 'reader@localhost')");
        // Both masks use the five cron fields (minute, hour, day, month, weekday). '* * * * *'
        // matches every minute, while '0 0 31 2 *' asks for February 31, which never occurs, so
        // the test's count of exactly one mail rules out a mail for the second subscription.
        db.executeUpdate("INSERT INTO subscriptions (newsletterID, user_name, whenMask) VALUES (90, 't_reader', '* * * * *'),"
                + " (90, 't_reader', '0 0 31 2 *')");
    }

    private void tearDownRows() throws Exception {
        // All daemon rows are removed, not only this test's, because the wait loop below reads the
        // first row of the whole table.
        db.executeUpdate("DELETE FROM daemons");
        db.executeUpdate("DELETE FROM systemSettings WHERE section_name IN ('Mail', 'Newsletter')");
        db.executeUpdate("DELETE FROM operations WHERE ID = 90");
        db.executeUpdate("DELETE FROM newsletters WHERE ID = 90");
        db.executeUpdate("DELETE FROM subscriptions");
        db.executeUpdate("DELETE FROM users WHERE user_name = 't_reader'");
    }

    @After
    public void tearDown() throws Exception {
        // Daemon threads are stopped before the SMTP server and the seeded rows they read are
        // taken away.
        DaemonService.shutdown();
        smtp.stop();
        tearDownRows();
        db.setConnection(null);
    }

    @Test
    public void mailsTheSubscribedOutputWhenTheMaskMatchesNow() throws Exception {
        String id = db.executeInsert("INSERT INTO daemons (name, className, configSection) VALUES ('Newsletter', '"
                + NewsletterSender.class.getName() + "', 'Newsletter')");
        DaemonService.runDaemon(db, id, true);
        // Waits at most 100 × 100 ms = 10 s for the run to set ___finished, then falls through to
        // the assertions either way.
        for (int i = 0; i < 100 && SqlUtil.queryList(db, "SELECT ___finished FROM daemons").get(0) == null; i++) {
            Thread.sleep(100);
        }
        // "OK" in ___lastResult is the run's own verdict, checked before the mail that the run
        // produced.
        assertEquals("OK", SqlUtil.queryList(db, "SELECT ___lastResult FROM daemons").get(0));
        MimeMessage[] mails = smtp.getReceivedMessages();
        assertEquals(1, mails.length);
        assertEquals("Daily greeting", mails[0].getSubject());
        assertEquals("reader@localhost", mails[0].getAllRecipients()[0].toString());
        assertEquals("<html><body>Hello t_reader</body></html>", GreenMailUtil.getBody(mails[0]));
    }
}
