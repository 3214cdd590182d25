/*
 * Drives the operation page the way its JSP does: FormEmitter is given a Web request double and a
 * mocked PageContext whose output goes into web.body. Each test then checks the HTML, the redirect
 * left in web.redirect, or rows in the database. operationPage renders the page, fill builds a
 * submission from the page's hidden inputs plus the given fields and Execute, submit renders that
 * submission, and follow fetches the redirect target from a file servlet. A Web object is reused
 * across the form and submit steps, so its params and body are cleared between renders. CLEANUP
 * runs once before seeding and once after all tests, because the seeded rows use fixed IDs.
 */
package com.solravio.operation;

import static org.junit.Assert.*;
import static org.mockito.Mockito.*;

import com.solravio.actions.ExportOptions;
import com.solravio.beans.DynamicProperty;
import com.solravio.beans.DynamicPropertySet;
import com.solravio.beans.DynamicPropertySetSupport;
import com.solravio.core.ActionBase;
import com.solravio.core.DaemonService;
import com.solravio.core.DatabaseSession;
import com.solravio.core.Db;
import com.solravio.core.JdbcConnector;
import com.solravio.core.SqlUtil;
import com.solravio.core.Web;
import com.solravio.process.DaemonServiceTest;
import com.solravio.query.ContainerFactory;
import com.solravio.web.html.HtmlFormPropertyInspector;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.PrintWriter;
import java.io.Writer;
import java.lang.reflect.Proxy;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mockito.AdditionalAnswers;

/**
 * The operation page as operation.jsp runs it, new FormEmitter(request, pageContext, new
 * HtmlFormPropertyInspector()).generate(): the form of an operation, its submission (the form's
 * hidden fields, the values and the Execute button) and where it then sends the user; views
 * 700-701 of users op_a, op_b and operation 49 (Upload, below).
 */
public class OperationPageTest {
    /**
     * In LIKE 'op!_%' ESCAPE '!', the '!' makes the underscore literal, so only names beginning
     * "op_" match, not any name beginning "op" plus one character.
     */
    private static final String[] CLEANUP = {
        "DELETE FROM users WHERE user_name LIKE 'op!_%' ESCAPE '!'",
        "DELETE FROM queries WHERE ID BETWEEN 700 AND 709",
        "DELETE FROM queries_per_role WHERE queryID BETWEEN 700 AND 709",
        "DELETE FROM operations_per_query WHERE queryID BETWEEN 700 AND 709",
        "DELETE FROM columnSettings WHERE table_name = 'op'",
        "DELETE FROM querySettings WHERE user_name LIKE 'op!_%' ESCAPE '!'",
        "DELETE FROM operations WHERE ID = 49",
    };
    private static JdbcConnector db;

    @BeforeClass
    public static void seed() throws Exception {
        db = Db.open();
        for (String sql : CLEANUP) {
            db.executeUpdate(sql);
        }
        db.executeUpdate("INSERT INTO users (user_name, email) VALUES ('op_a', 'a@x'), ('op_b', 'b@y')");
        // View 700 builds Mail as "<b>email</b><br>x" so the CSV test has tags and a BR to handle.
        // Doubled single quotes are quotes inside the SQL string literal. View 701 returns ___ID
        // so its rows can be selected by record ID.
        db.executeUpdate("INSERT INTO queries (ID, name, table_name, query, type) VALUES"
                + " (700, 'OP export', 'users', 'SELECT user_name AS \"Name\", CONCAT(''<b>'', email, ''</b><br>x'') AS \"Mail\""
                + " FROM users WHERE user_name LIKE ''op!_%'' ESCAPE ''!'' ORDER BY user_name', 'Table'),"
                + " (701, 'OP order', 'columnSettings', 'SELECT ID AS \"___ID\", column_name AS \"Column\" FROM columnSettings"
                + " WHERE table_name = ''op'' ORDER BY ___order', 'Table')");
        db.executeUpdate("INSERT INTO queries_per_role (queryID, role_name) VALUES (700, 'Administrator'), (701, 'Administrator')");
        // Linking operation 13 to view 701 is what makes the query page offer the "_op_13" button
        // the move test looks for.
        db.executeUpdate("INSERT INTO operations_per_query (operID, queryID) VALUES (13, 701)");
        // ___order values 1, 2, 3 give the starting order c1, c2, c3 that the move test changes.
        db.executeUpdate("INSERT INTO columnSettings (table_name, column_name, ___order) VALUES ('op', 'c1', 1), ('op', 'c2', 2), ('op', 'c3', 3)");
        // Operation 49 is a Java operation named by class, so the page runs the Upload class
        // below.
        db.executeUpdate("INSERT INTO operations (ID, name, table_name, type, code) VALUES (49, 'Upload', 'users', 'Java', '" + Upload.class.getName() + "')");
    }

    @AfterClass
    public static void cleanUp() throws Exception {
        for (String sql : CLEANUP) {
            db.executeUpdate(sql);
        }
    }

    /**
     * PageContext is mocked so FormEmitter and the query container read web's request, response
     * and session. getOut is a JspWriter whose calls Mockito forwards to the PrintWriter methods
     * of the same signature, so everything the page writes lands in web.body.
     */
    private static PageContext page(Web web, PrintWriter writer) {
        PageContext page = mock(PageContext.class);
        when(page.getRequest()).thenReturn(web.request());
        when(page.getResponse()).thenReturn(web.response());
        when(page.getSession()).thenReturn(web.request().getSession());
        when(page.getServletContext()).thenReturn(mock(ServletContext.class));
        when(page.getOut()).thenReturn(mock(JspWriter.class, AdditionalAnswers.delegatesTo(writer)));
        return page;
    }

    /** The operation page (o) for the request of web. */
    static String operationPage(Web web) throws Exception {
        web.servletPath = "/o";
        // Emptying the shared buffer makes the returned string hold only this render, not an
        // earlier form as well.
        web.body.getBuffer().setLength(0);
        PrintWriter writer = new PrintWriter(web.body);
        new FormEmitter(web.request(), page(web, writer), new HtmlFormPropertyInspector()).generate();
        writer.flush();
        return web.body.toString();
    }

    /** Submits the form of page in the session of web: its hidden fields, the given fields and Execute. */
    static String submit(Web web, String page, String... fields) throws Exception {
        return operationPage(fill(web, page, fields));
    }

    /**
     * Only inputs that carry type="hidden" and both a name and a value are copied, so visible
     * fields reach the submission only through fields. For example, <input type="hidden"
     * name="_t_" value="users"> becomes the parameter _t_=users. fields holds name, value pairs
     * and must have an even length, or fields[i + 1] throws. Params are cleared first, so nothing
     * from the request that produced the page is sent again unless the page repeats it.
     */
    static Web fill(Web web, String page, String... fields) {
        web.params.clear();
        Matcher input = Pattern.compile("<input ([^>]*)>").matcher(page);
        while (input.find()) {
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(input.group(1));
            Matcher value = Pattern.compile("value=\"([^\"]*)\"").matcher(input.group(1));
            // The name and value matchers are only advanced for hidden inputs, because && stops at
            // the first false test.
            if (input.group(1).contains("type=\"hidden\"") && name.find() && value.find()) {
                web.param(name.group(1), value.group(1));
            }
        }
        for (int i = 0; i < fields.length; i += 2) {
            web.param(fields[i], fields[i + 1]);
        }
        // Adding _internal_Execute is what marks the request as the press of Execute rather than a
        // first display of the form.
        return web.param("_internal_Execute", "Execute");
    }

    /** The GET of the URL the operation page redirected to, served by servlet. */
    static String follow(Web web, javax.servlet.http.HttpServlet servlet) throws Exception {
        // Splits the redirect at its first '?' only. For example, "users.csv?_t_=users" gives
        // servlet path "/users.csv" and the pair _t_=users. The URL must contain a '?' and every
        // pair an '=', or the array reads throw.
        String[] url = web.redirect.split("\\?", 2);
        // A new Web keeps the submitted form's params out of the GET, so the servlet sees only
        // what the redirect URL carries.
        Web next = new Web();
        next.servletPath = "/" + url[0];
        for (String pair : url[1].split("&")) {
            String[] nv = pair.split("=", 2);
            next.param(URLDecoder.decode(nv[0], "UTF-8"), URLDecoder.decode(nv[1], "UTF-8"));
        }
        return next.get(servlet, Collections.emptyMap());
    }

    @Test
    public void exportOptionsFormSubmittedSendsTheViewAsCsv() throws Exception {
        // _op_40 with an empty value asks for operation 40 on view 700 without submitting anything
        // yet.
        Web web = new Web().param("_q_", "700").param("_t_", "users").param("_op_40", "");
        String form = operationPage(web);
        // On the first display the options form is shown and no redirect is set, which shows the
        // operation waits for its options.
        assertTrue(form, form.contains("name=\"semicolonSeparator\"") && form.contains("name=\"removeHTMLTags\""));
        assertNull(web.redirect);

        // removeHTMLTags is left off, so the tags stay in the output. The field holding a
        // converted line break is quoted in the CSV, as the expected text shows.
        submit(web, form, "semicolonSeparator", "on", "convertBRsToLineBreaks", "on");
        assertTrue(web.redirect, web.redirect.startsWith("users.csv?"));
        // tags kept, line breaks converted, row numbers written
        assertEquals("#;Name;Mail\r\n1;op_a;\"<b>a@x</b>\nx\"\r\n2;op_b;\"<b>b@y</b>\nx\"\r\n",
                follow(web, new ExportOptions.CsvServlet()));
    }

    @Test
    public void tableExportAndVCardSendTheUserToTheirFiles() throws Exception {
        // nothing to ask: the operation runs at once and sends the user to the file (its servlet)
        Web web = new Web().param("_t_", "entities").param("_op_41", "").param("_rec_users", "0");
        // For the entities table the selected record key is the table name itself, so _rec_users
        // turns into the redirect parameter _t_=users.
        operationPage(web);
        assertEquals("users.sql?_t_=users", web.redirect);

        // Here the record key is a user name, passed on as user_name=op_b in the vCard URL.
        web = new Web().param("_t_", "users").param("_op_20", "").param("_rec_op_b", "0");
        operationPage(web);
        assertEquals("users.vcf?user_name=op_b", web.redirect);
    }

    @Test
    public void recordSelectedOnTheQueryPageIsMovedByTheOperation() throws Exception {
        // The IDs are read in ___order, so ids.get(2) is the ID of c3, the record selected below.
        java.util.List ids = SqlUtil.queryList(db, "SELECT ID FROM columnSettings WHERE table_name = 'op' ORDER BY ___order");
        Web web = new Web().param("_q_", "701");
        // "/q" with ContainerFactory renders the query page itself, whose form is then posted to
        // the operation page.
        web.servletPath = "/q";
        PrintWriter writer = new PrintWriter(web.body);
        ContainerFactory.createContainer(page(web, writer)).render();
        writer.flush();
        String query = web.body.toString();
        // The checkbox name is "_rec_" plus the row's ___ID, the same form the submission below
        // uses to select c3.
        String box = "name=\"_rec_" + ids.get(2) + "\"";
        assertTrue(query, query.contains(box) && query.contains("name=\"_op_13\""));

        // the query page's form posted to the operation page with the third record checked
        submit(web, query.replaceAll("<input type=\"checkbox\"[^>]*>", ""), "_rec_" + ids.get(2), "0", "_op_13", "Move up");
        // Moving c3 up one place swaps it with c2, which turns c1, c2, c3 into c1, c3, c2.
        assertEquals("[c1, c3, c2]", SqlUtil.queryList(db, "SELECT column_name FROM columnSettings WHERE table_name = 'op' ORDER BY ___order").toString());
    }

    @Test
    public void emptyOrInvalidFieldIsRefusedWithItsMessage() throws Exception {
        // Operation 42 on querySettings shows an input form whose script lists queryID as required
        // and carries the message that check shows.
        Web web = new Web().param("_t_", "querySettings").param("_op_42", "");
        String form = operationPage(web);
        assertTrue(form, form.contains("nonNullList[ \"queryID\" ] = \"queryID\";")
                && form.contains("var LOC_MSG_REQUIRED = \"is a required field. Please fill it in and try again\";"));

        // The empty queryID still reaches the server, and the expected reason is the database's
        // complaint that queryID has no default value.
        String page = submit(web, form, "queryID", "", "user_name", "op_a");
        assertTrue(page, page.contains("<h3>Operation caused an exception</h3><span class=\"errorDetail\">Reason:Field 'queryID' doesn't have a default value"));
        // Params are cleared so the fields of the failed submission are not sent along with the
        // new form's request.
        web.params.clear();
        // A non-numeric queryID is refused, and the error page quotes the value 'abc'.
        page = submit(web, operationPage(web.param("_t_", "querySettings").param("_op_42", "")), "queryID", "abc", "user_name", "op_a");
        assertTrue(page, page.contains("<h3>Operation caused an exception</h3>") && page.contains("'abc'"));
        // Neither refused submission may leave a row behind for op_a.
        assertEquals("[]", SqlUtil.queryList(db, "SELECT ID FROM querySettings WHERE user_name = 'op_a'").toString());
    }

    /** An operation whose form takes a file and reports its text. */
    public static class Upload extends ActionBase {
        /**
         * The form is instance state shared by both execute methods: the one with params declares
         * the file field and returns the set for the page to show and fill, and the two-argument
         * one reads the filled value. Both calls must therefore go to the same Upload instance.
         */
        private DynamicPropertySet form = new DynamicPropertySetSupport();

        public Object execute(Writer out, DatabaseSession session, Map params) {
            form.add(new DynamicProperty("file", File.class, null));
            return form;
        }

        /**
         * Reads the whole uploaded file as UTF-8, so the part body "line one" shows up as
         * "uploaded: line one".
         */
        public void execute(Writer out, DatabaseSession session) throws Exception {
            out.write("uploaded: " + new String(Files.readAllBytes(((File) form.getValue("file")).toPath()), "UTF-8"));
        }
    }

    @Test
    public void fileUploadedWithTheFormReachesTheOperation() throws Exception {
        Web web = new Web().param("_t_", "users").param("_op_49", "");
        // The first render supplies the hidden fields of Upload's form, which fill copies along
        // with Execute.
        fill(web, operationPage(web));
        // Builds a multipart/form-data body by hand: one part per collected param, using its first
        // value, then the file part a.txt with the text "line one", closed by the boundary with a
        // trailing "--".
        String boundary = "b0undary";
        StringBuilder body = new StringBuilder();
        for (Object name : web.params.keySet()) {
            body.append("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + name + "\"\r\n\r\n"
                    + ((String[]) web.params.get(name))[0] + "\r\n");
        }
        body.append("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"a.txt\"\r\n"
                + "Content-Type: text/plain\r\n\r\nline one\r\n--" + boundary + "--\r\n");
        // The encoded byte count is what getContentLength reports, so it is taken from the same
        // bytes the stream serves.
        byte[] bytes = body.toString().getBytes("UTF-8");
        HttpServletRequest plain = web.request();
        HttpSession session = plain.getSession();
        ByteArrayInputStream in = new ByteArrayInputStream(bytes);
        // getParameterNames and getParameter are answered as empty, so the page can only learn the
        // fields by parsing the body. Calls not named in the switch go to the plain request.
        HttpServletRequest multipart = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {HttpServletRequest.class}, (p, m, a) -> {
                    switch (m.getName()) {
                        case "getMethod": return "POST";
                        case "getContentType": return "multipart/form-data; boundary=" + boundary;
                        case "getContentLength": return bytes.length;
                        case "getCharacterEncoding": return "UTF-8";
                        case "getParameterNames": return Collections.emptyEnumeration();
                        case "getParameter": return null;
                        // Every call gets a new stream object, but all of them read the single
                        // ByteArrayInputStream, which returns -1 once the body is used up.
                        case "getInputStream": return new ServletInputStream() {
                            public int read() {
                                return in.read();
                            }
                        };
                        // The session proxy swaps in a mocked ServletContext and forwards every
                        // other call to the plain request's session.
                        case "getSession": return Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {HttpSession.class},
                                (p2, m2, a2) -> "getServletContext".equals(m2.getName()) ? mock(ServletContext.class) : m2.invoke(session, a2));
                        default: return m.invoke(plain, a);
                    }
                });
        web.body.getBuffer().setLength(0);
        PrintWriter writer = new PrintWriter(web.body);
        new FormEmitter(multipart, page(web, writer), new HtmlFormPropertyInspector()).generate();
        writer.flush();
        assertTrue(web.body.toString(), web.body.toString().contains("uploaded: line one"));
    }

    /**
     * Only log lines of daemons named "OP ..." are read, so entries left by other daemons cannot
     * satisfy the wait.
     */
    private static List journal() throws Exception {
        return SqlUtil.queryList(db, "SELECT CONCAT(daemonName, ': ', message) FROM daemonLogs WHERE daemonName LIKE 'OP %'");
    }

    @Test
    public void daemonReinitialisedAndRunFromItsPrompts() throws Exception {
        // The daemon row below names the config section OpDaemon, so this STATUS setting decides
        // whether it runs.
        db.executeUpdate("INSERT INTO systemSettings VALUES ('OpDaemon', 'STATUS', 'enabled')");
        String id = db.executeInsert("INSERT INTO daemons (name, className, configSection) VALUES ('OP daemon', '"
                + DaemonServiceTest.Worker.class.getName() + "', 'OpDaemon')");
        DaemonService.start(db);
        try {
            // The rename happens after the service has started, so the expected journal entry "OP
            // renamed: worked" can only come from a re-initialised daemon.
            db.executeUpdate("UPDATE daemons SET name = 'OP renamed' WHERE ID = " + id);
            Web web = new Web().param("_t_", "daemons").param("_op_31", "").param("_rec_" + id, "0");
            String form = operationPage(web);
            assertTrue(form, form.contains("You are going to re-initialize the daemon") && form.contains("OP renamed"));
            // This submission is operation 31, the re-initialisation confirmed on the form above.
            submit(web, form);

            web.params.clear();
            // Operation 30 runs the daemon, and its form is checked for the run prompt before it
            // is submitted.
            form = operationPage(web.param("_t_", "daemons").param("_op_30", "").param("_rec_" + id, "0"));
            assertTrue(form, form.contains("You are going to run the daemon"));
            submit(web, form);
            // Waits at most 10 s for the first log line written by the run.
            for (int i = 0; i < 100 && journal().isEmpty(); i++) {
                Thread.sleep(100);
            }
            assertEquals("[OP renamed: worked]", journal().toString());
        } finally {
            // Cleanup sits in finally because this test adds its own daemon, log and setting rows,
            // which CLEANUP does not cover.
            DaemonService.shutdown();
            db.executeUpdate("DELETE FROM daemons WHERE name LIKE 'OP %'");
            db.executeUpdate("DELETE FROM daemonLogs WHERE daemonName LIKE 'OP %'");
            db.executeUpdate("DELETE FROM systemSettings WHERE section_name = 'OpDaemon'");
        }
    }
}
