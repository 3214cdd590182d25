/*
 * Serves GETs through Web as admin on the test database. The script servlets insert, update and
 * delete users rows, and an insert is refused when no user is signed in. Context help and a vCard
 * are written. A saved system setting is published to a cluster host. Rows whose names start with
 * t_ are removed before and after each test, and close restores admin's email, which the update
 * test changes.
 */
package com.solravio.core.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solravio.actions.SystemSettingsPage;
import com.solravio.actions.VCardPage;
import com.solravio.core.DatabaseSession;
import com.solravio.core.Db;
import com.solravio.core.ServletContextHolder;
import com.solravio.core.SettingsChangeServlet;
import com.solravio.core.SettingsListener;
import com.solravio.core.SqlUtil;
import com.solravio.core.Web;
import com.solravio.core.jsp.ContextHelpServlet;

import com.sun.net.httpserver.HttpServer;

import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The servlets on BaseServlet served a GET of the signed-in admin, on the rows of the test database.
 */
public class ServletsTest {
    private DatabaseSession db;

    @Before
    public void open() throws Exception {
        db = Db.open();
        // In the LIKE pattern the escaped underscore matches only a literal underscore, so only
        // names starting with t_ are deleted.
        db.executeUpdate("DELETE FROM users WHERE user_name LIKE 't\\_%'");
    }

    @After
    public void close() throws Exception {
        db.executeUpdate("DELETE FROM users WHERE user_name LIKE 't\\_%'");
        db.executeUpdate("UPDATE users SET email = 'admin@localhost' WHERE user_name = 'admin'"); // the seeded address
        db.setConnection(null);
    }

    private List column(String sql) throws Exception {
        return SqlUtil.queryList(db, sql);
    }

    @Test
    public void insertsUpdatesAndDeletesForScripts() throws Exception {
        // _jsvar_ names the variable that the reply assigns, and the new record's key, t_A, is its
        // value.
        Web web = new Web().param("_t_", "users").param("_jsvar_", "r").param("user_name", "t_A");
        assertEquals("var r = t_A;", web.get(new InsertJSServlet(), Collections.emptyMap()));
        assertEquals("[t_A]", column("SELECT user_name FROM users WHERE user_name LIKE 't\\_%'").toString());

        // _rec_ followed by a key selects that record, and the reply gives 1, the number of
        // records updated.
        web = new Web().param("_t_", "users").param("_rec_admin", "1").param("email", "root@localhost");
        assertEquals("var updateResult = 1;", web.get(new UpdateJSServlet(), Collections.emptyMap()));
        assertEquals("root@localhost", column("SELECT email FROM users WHERE user_name = 'admin'").get(0));

        web = new Web().param("_t_", "users").param("_rec_t_A", "1");
        web.get(new DeleteJSServlet(), Collections.emptyMap());
        assertEquals("[]", column("SELECT user_name FROM users WHERE user_name LIKE 't\\_%'").toString());
    }

    @Test
    public void refusesAUserWithoutTheOperation() throws Exception {
        Web web = new Web().param("_t_", "roles").param("role_name", "t_B");
        // With no remote user the insert is refused: the reply gives 0 and no role row appears.
        web.user = null;
        assertEquals("var insertResult = 0;", web.get(new InsertJSServlet(), Collections.emptyMap()));
        assertEquals("[]", column("SELECT role_name FROM roles WHERE role_name LIKE 't\\_%'").toString());
    }

    @Test
    public void writesTheContextHelpOfAView() throws Exception {
        String html = new Web().param("queryId", "1").get(new ContextHelpServlet(), Collections.emptyMap());
        assertTrue(html, html.contains("The users who may sign in."));
    }

    @Test
    public void streamsARecordAsVCard() throws Exception {
        Web web = new Web().param("user_name", "admin");
        web.servletPath = "/users.vcf";
        String card = web.get(new VCardPage.VCardServlet(), Collections.emptyMap());
        // vCard lines end in CR LF. The name comes from user_name, and the email line is expected
        // next.
        assertTrue(card, card.startsWith("BEGIN:VCARD\r\nVERSION:2.1\r\nN;CHARSET=UTF-8:admin\r\nEMAIL;CHARSET=UTF-8:"));
    }

    @Test
    public void publishesASavedSettingToTheHostsInCluster() throws Exception {
        // Holds the one notification the test expects; the listener adds section.key to it.
        BlockingQueue heard = new ArrayBlockingQueue(1);
        SettingsListener listener = new SettingsListener() {
            public String getName() {
                return "test";
            }

            public Map getFilters() {
                return null;
            }

            public void onSettingChanged(String section, String key) {
                heard.add(section + "." + key);
            }
        };
        // Port 0 lets the system pick a free port. The handler turns the notification's query into
        // Web parameters, replays them into SettingsChangeServlet, and answers 200 with no body.
        HttpServer host = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        host.createContext("/systemSettingsNotification", exchange -> {
            Web web = new Web();
            for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
                // Pairs without '=' are skipped, and each value is URL-decoded.
                if (pair.contains("=")) web.param(pair.split("=")[0], URLDecoder.decode(pair.split("=")[1], "UTF-8"));
            }
            try {
                web.get(new SettingsChangeServlet(), Collections.emptyMap());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        host.start();
        Map init = Collections.singletonMap("hostsInCluster", "http://localhost:" + host.getAddress().getPort());
        // The context proxy answers every call with the init value named by its first argument,
        // which gives hostsInCluster the local server's address.
        new ServletContextHolder().contextInitialized(new ServletContextEvent((ServletContext) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class[] {ServletContext.class}, (p, m, a) -> init.get(a[0]))));
        SystemSettingsPage.addListener(listener);
        try {
            Web web = new Web().param("_op_19", "x").param("_t_", "systemSettings");
            // _op_19 on systemSettings resolves to the settings page.
            SystemSettingsPage page = (SystemSettingsPage) SqlUtil.resolveOperation(new com.solravio.core.RequestParams(web.request()), db);
            Map params = new HashMap();
            params.put("Section", "system");
            // The first execute, given Section system, returns the form with the current values.
            // The second execute, after the form is changed, saves it.
            com.solravio.beans.DynamicPropertySet form = (com.solravio.beans.DynamicPropertySet) page.execute(new StringWriter(), db, params);
            assertEquals("false", form.getValue("STRICT_SECURITY"));
            form.setValue("STRICT_SECURITY", "true");
            page.execute(new StringWriter(), db);
            assertEquals("true", SqlUtil.getSystemSetting(db, "system", "STRICT_SECURITY"));
            // The notification reaches the listener over HTTP on another thread, so poll waits up
            // to 20 seconds.
            assertEquals("system.STRICT_SECURITY", heard.poll(20, TimeUnit.SECONDS));
        } finally {
            // Restores the setting, removes the listener and stops the server even when the test
            // fails.
            SqlUtil.saveSetting(db, "system", "STRICT_SECURITY", "false");
            SystemSettingsPage.removeListener(listener);
            host.stop(0);
        }
    }
}
