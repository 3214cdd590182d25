/*
 * Exercises the running web app over HTTP as a browser without scripts would. start sets the
 * httpunit options and starts the server once for the class, and stop stops it and resets the
 * options. Before each test, signIn signs admin in with a new WebConversation. Tests that write
 * rows open their own connection through Db.open and remove the rows in finally.
 */
package com.solravio.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;
import com.meterware.httpunit.HttpUnitOptions;
import com.meterware.httpunit.WebConversation;
import com.meterware.httpunit.WebForm;
import com.meterware.httpunit.WebResponse;
import com.solravio.core.Db;
import com.solravio.core.JdbcConnector;
import com.solravio.core.SqlUtil;
import com.solravio.page.BrowserSession;
import com.solravio.page.HandlerRegistry;
import com.solravio.page.NavigationPage;

/**
 * The web app (src/main/webapp, started by WebApp) asked over HTTP as a browser would (without scripts).
 */
public class WebAppTest {
    private static String base;
    /**
     * A new conversation per test, so no session cookie carries over between tests.
     */
    private WebConversation browser;

    @BeforeClass
    public static void start() throws Exception {
        HttpUnitOptions.setScriptingEnabled(false);
        // Error statuses return a response instead of throwing, so pages such as a refused sign-in
        // can still be read.
        HttpUnitOptions.setExceptionsThrownOnErrorStatus(false);
        base = WebApp.base();
    }

    @AfterClass
    public static void stop() throws Exception {
        WebApp.stop();
        HttpUnitOptions.reset();
    }

    @Before
    public void signIn() throws Exception {
        browser = new WebConversation();
        WebResponse login = browser.getResponse(base + "login");
        WebForm form = login.getFormWithID("formPropertyInspector");
        form.setParameter("j_username", "admin");
        form.setParameter("j_password", "admin");
        // The credentials are answered with a redirect back to login, which httpunit does not
        // follow. Asking for login again must then give the script that sends the top window to
        // index, proving the session is signed in.
        assertEquals(base + "login", form.submit().getHeaderField("Location"));
        assertTrue(browser.getResponse(base + "login").getText().contains("top.location = \"index\""));
    }

    @Test
    public void signedInUserGetsTheIndexAndAWrongPasswordIsRefused() throws Exception {
        WebResponse index = browser.getResponse(base + "index");
        // The path of the contentsFrame starts with "/"; substring(1) leaves "menu".
        assertEquals("menu", index.getSubframeContents("contentsFrame").getURL().getPath().substring(1));
        assertNotNull(browser.getFrameContents("detailsFrame"));

        WebConversation stranger = new WebConversation();
        WebForm form = stranger.getResponse(base).getFormWithID("formPropertyInspector");
        form.setParameter("j_username", "admin");
        form.setParameter("j_password", "wrong");
        assertTrue(form.submit().getText().contains("Wrong user name or password"));
        // Without a signed-in session, index shows the sign-in form instead.
        assertNotNull(stranger.getResponse(base + "index").getFormWithID("formPropertyInspector"));

        // logout ends at guest_index, after which index asks for sign-in again.
        assertEquals(base + "guest_index", browser.getResponse(base + "logout").getURL().toString());
        assertNotNull(browser.getResponse(base + "index").getFormWithID("formPropertyInspector"));
    }

    @Test
    public void guestSeesTheViewsOfRoleGuestOnly() throws Exception {
        WebConversation guest = new WebConversation();
        assertEquals(2, guest.getResponse(base + "guest_index").getFrameNames().length);
        String page = guest.getResponse(base + "welcome_page").getText();
        // Guest sees the daemons guest view but no "All records" view.
        assertTrue(page, page.contains("Daemons: Guest view"));
        assertTrue(page, !page.contains("All records"));
    }

    @Test
    public void signingInOnTheGuestIndexGivesTheMenuOfTheUsersRoles() throws Exception {
        BrowserSession session = new BrowserSession();
        NavigationPage menu = session.openWithLogin(base + "guest_index", "admin", "admin");
        // Admin's roles are Administrator and Guest. The signed-in menu links q?_q_=1, while an
        // anonymous menu does not.
        assertEquals(Arrays.asList("Administrator", "Guest"), Arrays.asList(menu.getEnabledRoles()));
        assertTrue(menu.getWebResponse().getText().contains("href=\"q?_q_=1\""));
        WebConversation guest = new WebConversation();
        assertTrue(!guest.getResponse(base + "menu").getText().contains("href=\"q?_q_=1\""));

        // with a request handler, opening a page without a user sends no sign-in
        String[] sent = new String[2];
        // The handler records the method and data of each request BrowserSession sends, then
        // forwards it with getResponse so the page still loads. It is cleared in finally so it
        // does not reach other tests.
        HandlerRegistry.setHandler((conversation, method, url, data) -> {
            sent[0] = method;
            sent[1] = data;
            return conversation.getResponse(url);
        });
        try {
            new BrowserSession().openUrl(base + "menu");
            assertEquals("GET", sent[0]);
            // A GET with no data means no sign-in form was posted.
            assertNull(sent[1]);
        } finally {
            HandlerRegistry.setHandler(null);
        }
    }

    @Test
    public void viewShowsTheRecordsOfItsQuery() throws Exception {
        String page = browser.getResponse(base + "q?_q_=1").getText();
        assertTrue(page, page.contains("<title>Users: All records"));
        assertTrue(page, page.contains("guest@localhost"));
        // %22 is a double quote. The preset value a"b must appear in the page script escaped as
        // a\"b.
        page = browser.getResponse(base + "q?_q_=1&_search_presets_=a%22b").getText();
        assertTrue(page, page.contains("_search_presets_=a\\\"b\";"));
    }

    @Test
    public void categoryListsItsUsersAndUncategorizedTheOthers() throws Exception {
        // Files guest under category 2. _cat_=2 then lists only guest, and _cat_=0 lists the
        // records in no category, here admin.
        Db.open().executeUpdate("INSERT INTO classifications (categoryID, recordID, entity) VALUES (2, 'guest', 'users')");
        try {
            String staff = browser.getResponse(base + "q?_q_=1&_cat_=2").getText();
            assertTrue(staff, staff.contains("column0\">guest<") && !staff.contains("column0\">admin<"));
            String others = browser.getResponse(base + "q?_q_=1&_cat_=0").getText();
            assertTrue(others, others.contains("column0\">admin<") && !others.contains("column0\">guest<"));
        } finally {
            Db.open().executeUpdate("DELETE FROM classifications WHERE recordID = 'guest'");
        }
    }

    @Test
    public void chosenColourSchemeDrawsThePagesUnlessTheViewNamesOne() throws Exception {
        String schemes = browser.getResponse(base + "q?_q_=60").getText();
        assertTrue(schemes, schemes.contains("name=\"_rec_2\"") && schemes.contains("name=\"_op_22\""));
        try {
            // Runs operation 22 on record 2, the pair the schemes page offers. After this, both
            // views and forms draw with that scheme's colours.
            browser.getResponse(base + "o?_t_=colorSchemes&_op_22=&_rec_2=0");
            String view = browser.getResponse(base + "q?_q_=1").getText();
            assertTrue(view, view.contains("<body bgcolor=\"#F0FFF0\">") && view.contains("bordercolor=\"#336633\""));
            String form = browser.getResponse(base + "o?_t_=users&_op_1=").getText();
            assertTrue(form, form.contains("<body bgcolor=\"#F0FFF0\">") && form.contains("bgcolor=\"#DDFFDD\""));
            // A querySettings row for query 1 and role Administrator names scheme 1. It takes
            // precedence over the user's choice, so the border changes from #336633 to #336699.
            Db.open().executeUpdate("INSERT INTO querySettings (queryID, role_name, colorSchemeID) VALUES (1, 'Administrator', 1)");
            view = browser.getResponse(base + "q?_q_=1").getText();
            assertTrue(view, view.contains("bordercolor=\"#336699\""));
        } finally {
            Db.open().executeUpdate("DELETE FROM querySettings WHERE queryID = 1 AND colorSchemeID = 1");
            // The chosen scheme is kept in user_settings as color-scheme; both rows are removed so
            // that later tests get the default colours.
            Db.open().executeUpdate("DELETE FROM user_settings WHERE user_name = 'admin' AND pref_name = 'color-scheme'");
        }
    }

    @Test
    public void operationFormFilledAndExecutedInsertsTheRecord() throws Exception {
        WebForm form = browser.getResponse(base + "o?_t_=roles&_op_11=").getFormWithID("formPropertyInspector");
        form.setParameter("role_name", "WebAppTest");
        browser.getResponse(form.getRequest(form.getSubmitButton("_internal_Execute"))); // sent once (submit(button) sends twice)
        // A count of 1 deleted rows proves the role was inserted exactly once, and it also cleans
        // up.
        assertEquals(1, Db.open().executeUpdate("DELETE FROM roles WHERE role_name = 'WebAppTest'"));
    }

    @Test
    public void redirectLinkOpensTheViewOfItsTable() throws Exception {
        // Auto-redirect is off so the Location header can be read instead of followed.
        browser.getClientProperties().setAutoRedirect(false);
        assertEquals(base + "q?_q_=1&_t_=users&user_name=admin",
                browser.getResponse(base + "users.redir?user_name=admin").getHeaderField("Location"));
    }

    @Test
    public void erDiagramIsAnImageOfTheEntities() throws Exception {
        WebResponse image = browser.getResponse(base + "erDiagram?origin=system&ent=users&ent=user_roles&depth=1");
        assertEquals("image/png", image.getContentType());
        // ImageIO.read returns null when no reader recognises the bytes, so this checks that a
        // real image was sent.
        assertNotNull(ImageIO.read(image.getInputStream()));
    }

    @Test
    public void daemonServiceStartedWithTheApp() throws Exception {
        assertEquals(200, browser.getResponse(base + "daemonsNotification?daemonId=0").getResponseCode());
    }

    @Test
    public void welcomePageRendersEachTag() throws Exception {
        // The message is deleted in finally right after the page is read, before the assertions,
        // so a failed check does not leave the row behind.
        Db.open().executeUpdate("INSERT INTO localizedMessages (langCode, entity, topic, messageKey, message)"
                + " VALUES ('en', 'welcome_page', 'page', 'Welcome', 'Welcome to Solravio')");
        String page;
        try {
            page = browser.getResponse(base + "welcome_page").getText();
        } finally {
            Db.open().executeUpdate("DELETE FROM localizedMessages WHERE entity = 'welcome_page'");
        }
        assertTrue(page, page.contains("<title>Solravio</title>"));
        assertTrue(page, page.contains("<h2>Welcome to Solravio</h2>"));
        assertTrue(page, page.contains("<a href=\"q?_q_=1\">Users: All records</a>"));
        assertTrue(page, page.contains("Language: English"));
    }

    @Test
    public void exportsATableAsSqlAViewAsPdfAndCsvAndARecordAsVCard() throws Exception {
        // The export format follows the path's extension: .sql takes a table (_t_), .pdf and .csv
        // take a query (_q_), and .vcf takes a record key.
        WebResponse sql = browser.getResponse(base + "users.sql?_t_=users");
        assertEquals("text/sql", sql.getContentType());
        assertTrue(sql.getText(), sql.getText().contains("VALUES ('guest', 'guest', 'guest@localhost')"));

        WebResponse pdf = browser.getResponse(base + "users.pdf?_q_=1");
        assertEquals("application/pdf", pdf.getContentType());
        String text = new PdfTextExtractor(new PdfReader(pdf.getInputStream())).getTextFromPage(1);
        assertTrue(text, text.contains("guest@localhost"));

        WebResponse csv = browser.getResponse(base + "users.csv?_q_=1&_nrownum_=yes");
        // The CSV header uses the view's column titles, and every line ends with CRLF.
        assertTrue(csv.getText(), csv.getText().startsWith("Name,E-mail\r\n") && csv.getText().contains("\r\nguest,guest@localhost\r\n"));

        WebResponse vcard = browser.getResponse(base + "users.vcf?user_name=guest");
        assertTrue(vcard.getText(), vcard.getText().contains("EMAIL;CHARSET=UTF-8:guest@localhost"));
    }
    @Test
    public void presetFieldsFillTheFormAndRoleParametersAssignRoles() throws Exception {
        // The link URL is relative, so it is joined to base. The settings form opens with queryID
        // 1 and the current user, admin.
        String link = browser.getResponse(base + "q?_q_=1").getLinkWithID("viewOptionsLink").getURLString();
        WebForm settings = browser.getResponse(base + link).getFormWithID("formPropertyInspector");
        assertEquals("1", settings.getParameterValue("queryID"));
        assertEquals("admin", settings.getParameterValue("user_name"));

        JdbcConnector db = Db.open();
        db.executeUpdate("INSERT INTO users (user_name, email) VALUES ('carol', 'carol@x')");
        try {
            // The request names carol (user__carol) and the pair Guest and carol (Guest___carol).
            // After operation 12, Guest must be carol's only role.
            browser.getResponse(base + "o?_t_=users&_op_12=&user__carol=1&Guest___carol=1");
            assertEquals(Arrays.asList("Guest"), SqlUtil.queryList(db, "SELECT role_name FROM user_roles WHERE user_name = 'carol'"));
        } finally {
            db.executeUpdate("DELETE FROM user_roles WHERE user_name = 'carol'");
            db.executeUpdate("DELETE FROM users WHERE user_name = 'carol'");
        }
    }

    @Test
    public void multipartFormKeepsNonAsciiText() throws Exception {
        WebForm form = browser.getResponse(base + "o?_t_=users&_op_1=").getFormWithID("formPropertyInspector");
        StringBuilder body = new StringBuilder();
        for (String name : new String[] {"_enc_", "_opcache_", "_t_", "_op_1", "user_name", "email", "_internal_Execute"}) {
            String value = name.equals("user_name") ? "fr\u00e4nk" : name.equals("email") ? "f@x" : form.getParameterValue(name);
            body.append("--b0undary\r\nContent-Disposition: form-data; name=\"" + name + "\"\r\n\r\n" + value + "\r\n");
        }
        HttpURLConnection post = (HttpURLConnection) new URL(base + "o").openConnection();
        post.setDoOutput(true);
        post.setRequestProperty("Content-Type", "multipart/form-data; boundary=b0undary");
        // Sends the conversation's session cookie, so the hand-built POST runs as the signed-in
        // admin.
        post.setRequestProperty("Cookie", "JSESSIONID=" + browser.getCookieValue("JSESSIONID"));
        post.getOutputStream().write((body + "--b0undary--\r\n").getBytes("UTF-8"));
        assertEquals(200, post.getResponseCode());
        assertEquals(1, Db.open().executeUpdate("DELETE FROM users WHERE user_name = 'fr\u00e4nk'"));
    }

    @Test
    public void columnSettingsLinkOpensTheViewsSettingsWhereAColumnIsHidden() throws Exception {
        JdbcConnector db = Db.open();
        // the column settings link as the page writes it (httpunit drops the space of "All records")
        Matcher link = Pattern.compile("href=\"frameWithColSettings(\\?[^\"]*)\"").matcher(browser.getResponse(base + "q?_q_=1").getText());
        assertTrue(link.find());
        try {
            // the operation that frameWithColSettings frames above the view
            String settings = browser.getResponse(base + "o" + link.group(1).replace(" ", "%20")).getText();
            assertTrue(settings, settings.contains("<title>Column settings: All records</title>") && settings.contains(">E-mail<"));
            Object id = SqlUtil.queryList(db, "SELECT ID FROM columnSettings WHERE table_name = 'users' AND column_name = 'E-mail'").get(0);
            // The ID of the E-mail column's settings row selects the record for the edit form, as
            // _rec_<ID>=1.
            WebForm form = browser.getResponse(base + "o?_t_=columnSettings&_op_25=&_q_=21&_rec_" + id + "=1").getFormWithID("formPropertyInspector");
            form.setParameter("visible", "no");
            browser.getResponse(form.getRequest(form.getSubmitButton("_internal_Execute")));
            String view = browser.getResponse(base + "q?_q_=1").getText();
            // With visible set to no, E-mail disappears and Name becomes column0.
            assertTrue(view, !view.contains("E-mail") && view.contains("<td class=\"column0\">guest</td>"));
        } finally {
            // Removes every users column setting, so other tests see all columns again.
            db.executeUpdate("DELETE FROM columnSettings WHERE table_name = 'users'");
        }
    }

    @Test
    public void roleListOfTheMenuChoosesTheRolesOfItsItems() throws Exception {
        WebForm roles = browser.getResponse(base + "menu").getFormWithName("roleList");
        roles.setCheckbox("Administrator", false);
        String menu = roles.submit().getText();
        assertTrue(menu, !menu.contains("Administration") && menu.contains(">Daemons<"));
        // Takes the form from the new page before ticking Administrator again.
        roles = browser.getCurrentPage().getFormWithName("roleList");
        roles.setCheckbox("Administrator", true);
        assertTrue(roles.submit().getText().contains("Administration"));
    }
}
