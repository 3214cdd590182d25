/*
 * Seeds five users qp_1 to qp_5 and views 600 to 607, then renders the query page through
 * ContainerFactory with a mocked PageContext and checks the HTML it writes. The checks cover
 * paging, sorting, record selection, category and quick filters, the empty message, permission
 * refusal, container templates and PagedQuery rows. seed runs once before every test and cleanUp
 * once after all of them, and both run the same CLEANUP deletes. Each test builds a Web with
 * request parameters, and render wires its request, response, session and body into the page
 * context. The tests share the seeded rows, so a test that changes a setting restores it in a
 * finally block.
 */
package com.solravio.query;

import static org.junit.Assert.*;
import static org.mockito.Mockito.*;

import com.solravio.core.Db;
import com.solravio.core.JdbcConnector;
import com.solravio.core.Web;

import java.io.PrintWriter;

import javax.servlet.ServletContext;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mockito.AdditionalAnswers;

/**
 * The query page as query.jsp runs it, ContainerFactory.createContainer(pageContext).render(), on
 * views 600-605 of users qp_1..qp_5.
 */
public class QueryPageTest {
    /**
     * The deletes match the ID range 600 to 699 and the names that start with "qp_". '!' is the
     * LIKE escape, so the underscore matches only a literal underscore rather than any one
     * character: 'qp!_%' matches qp_1 but not qpx1.
     */
    private static final String[] CLEANUP = {
        "DELETE FROM users WHERE user_name LIKE 'qp!_%' ESCAPE '!'",
        "DELETE FROM queries WHERE ID BETWEEN 600 AND 699",
        "DELETE FROM queries_per_role WHERE queryID BETWEEN 600 AND 699",
        "DELETE FROM querySettings WHERE queryID BETWEEN 600 AND 699",
        "DELETE FROM operations_per_query WHERE queryID BETWEEN 600 AND 699",
        "DELETE FROM columnSettings WHERE queryID BETWEEN 600 AND 699",
        "DELETE FROM classifications WHERE recordID LIKE 'qp!_%' ESCAPE '!'",
        "DELETE FROM compositePages WHERE ownerID BETWEEN 600 AND 699",
        "DELETE FROM formTemplates WHERE opName = 'QP page'",
        "DELETE FROM quickFilterOptions WHERE queryID BETWEEN 600 AND 699",
    };
    /**
     * Opened by seed and shared by cleanUp and the PagedQuery test.
     */
    private static JdbcConnector db;

    @BeforeClass
    public static void seed() throws Exception {
        db = Db.open();
        // Running the deletes before the inserts removes rows left by an earlier run that stopped
        // before cleanUp.
        for (String sql : CLEANUP) {
            db.executeUpdate(sql);
        }
        // The email lengths run 1 to 5, which gives the Length totals of 15 and the quick-filter
        // values len 1 to len 5 asserted below.
        db.executeUpdate("INSERT INTO users (user_name, email) VALUES ('qp_1', 'a'), ('qp_2', 'bb'), ('qp_3', 'ccc'),"
                + " ('qp_4', 'dddd'), ('qp_5', 'eeeee')");
        // Inside the SQL string literals, doubled single quotes stand for one quote. 600 exposes a
        // ___ID column, which the page uses as the record id (_rec_qp_2). 601 returns nothing and
        // carries messageWhenEmpty. 603 yields value/label pairs for the quick filter. 604
        // cross-joins the five users into 25 rows. 605 is a container, 606 is static and 607 has
        // an OR condition.
        db.executeUpdate("INSERT INTO queries (ID, name, table_name, query, type, messageWhenEmpty) VALUES"
                + " (600, 'QP paged', 'users', 'SELECT u.user_name AS \"___ID\", u.user_name AS \"Name\","
                + " LENGTH(u.email) AS \"Length\" FROM users u WHERE u.user_name LIKE ''qp!_%'' ESCAPE ''!''', 'Table', NULL),"
                + " (601, 'QP empty', 'users', 'SELECT user_name AS \"Name\" FROM users WHERE 1 = 0', 'Table', 'Nobody here'),"
                + " (602, 'QP secret', 'users', 'SELECT user_name AS \"Name\" FROM users', 'Table', NULL),"
                + " (603, 'QP lengths', 'users', 'SELECT DISTINCT LENGTH(u.email), CONCAT(''len '', LENGTH(u.email))"
                + " FROM users u WHERE u.user_name LIKE ''qp!_%'' ESCAPE ''!''', 'Table', NULL),"
                + " (604, 'QP pairs', 'users', 'SELECT a.user_name AS \"A\", b.user_name AS \"B\" FROM users a, users b"
                + " WHERE a.user_name LIKE ''qp!_%'' ESCAPE ''!'' AND b.user_name LIKE ''qp!_%'' ESCAPE ''!''', 'Table', NULL),"
                + " (605, 'QP page', 'users', NULL, 'container', NULL), (606, 'QP static', 'users', 'static.jsp', 'static', NULL),"
                + " (607, 'QP either', 'users', 'SELECT u.user_name AS \"Name\" FROM users u WHERE u.user_name = ''qp_5'' OR u.user_name = ''qp_4''', 'Table', NULL)");
        // Container 605 holds view 600 and static view 606, which the template places.
        db.executeUpdate("INSERT INTO compositePages (ownerID, queryID) VALUES (605, 600), (605, 606)");
        // Links the container named 'QP page' to the /qp.html resource that the template test
        // serves from its mocked context.
        db.executeUpdate("INSERT INTO formTemplates (opName, table_name, resourceType, formResource)"
                + " VALUES ('QP page', 'users', 'container', '/qp.html')");
        // 602 and 606 get no role row, which is why 602 serves as the view refused under strict
        // security.
        db.executeUpdate("INSERT INTO queries_per_role (queryID, role_name) VALUES (600, 'Administrator'), (601, 'Administrator'),"
                + " (603, 'Administrator'), (604, 'Administrator'), (605, 'Administrator'), (607, 'Administrator')");
        // Two records per page: five rows of 600 make three pages, and the 25 rows of 604 make 13
        // pages, more than ten.
        db.executeUpdate("INSERT INTO querySettings (queryID, role_name, maxRecordsPerPage) VALUES (600, 'Administrator', 2), (604, 'Administrator', 2)");
        // The options of 600's quick filter come from view 'QP lengths' (603), whose first column
        // becomes the len parameter and whose second column becomes the link text, as in "len=1"
        // shown as "len 1".
        db.executeUpdate("INSERT INTO quickFilterOptions (queryID, label, table_name, view_name, filterParam)"
                + " VALUES (600, 'Length', 'users', 'QP lengths', 'len')");
        // Operations 1 and 2 of view 600 come out as the _op_1 and _op_2 inputs.
        db.executeUpdate("INSERT INTO operations_per_query (operID, queryID) VALUES (1, 600), (2, 600)");
        // The SUM on Length produces the totals row 1+2+3+4+5 = 15.
        db.executeUpdate("INSERT INTO columnSettings (queryID, table_name, query_name, column_name, role_name, aggregate)"
                + " VALUES (600, 'users', 'QP paged', 'Length', 'Administrator', 'SUM')");
        // Puts qp_4 alone into category 2, which the category test filters on.
        db.executeUpdate("INSERT INTO classifications (categoryID, recordID, entity) VALUES (2, 'qp_4', 'users')");
    }

    @AfterClass
    public static void cleanUp() throws Exception {
        for (String sql : CLEANUP) {
            db.executeUpdate(sql);
        }
    }

    /**
     * An unstubbed Mockito ServletContext mock answers null for every call, so views that need
     * context resources use the two-argument overload.
     */
    public static String render(Web web) throws Exception {
        return render(web, mock(ServletContext.class));
    }

    private static String render(Web web, ServletContext context) throws Exception {
        // With servlet path "/q", navigator and filter links come out relative as "q?...".
        web.servletPath = "/q";
        PageContext page = mock(PageContext.class);
        when(page.getRequest()).thenReturn(web.request());
        when(page.getResponse()).thenReturn(web.response());
        when(page.getSession()).thenReturn(web.request().getSession());
        when(page.getServletContext()).thenReturn(context);
        PrintWriter writer = new PrintWriter(web.body);
        // JspWriter is abstract, so the mock forwards each call to the same method of writer, and
        // the page output lands in web.body.
        when(page.getOut()).thenReturn(mock(JspWriter.class, AdditionalAnswers.delegatesTo(writer)));
        ContainerFactory.createContainer(page).render();
        // Flushing pushes any output still held by writer into web.body before it is read.
        writer.flush();
        return web.body.toString();
    }

    private static int count(String text, String part) {
        // Quoting makes part literal, and limit -1 keeps trailing empty pieces, so a match at the
        // very end still counts: "a-b-" splits on "-" into 3 pieces, giving 2.
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    @Test
    public void pageOfSortedRecordsWithSelectionOperationsNavigatorAndTotals() throws Exception {
        // _off_=2 skips two rows, and _desc_=2 sorts descending: qp_5, qp_4, qp_3, qp_2, qp_1
        // leaves qp_3 and qp_2 on the page. _rec_qp_2=1 marks qp_2 as already selected.
        String html = render(new Web().param("_q_", "600").param("_off_", "2").param("_desc_", "2").param("_rec_qp_2", "1"));
        // rows 3 and 4 of five, sorted by name descending; the ___ID column is hidden
        assertTrue(html, html.matches("(?s).*<td class=\"column0\">qp_3</td>.*<td class=\"column0\">qp_2</td>.*"));
        assertEquals(2, count(html, "class=\"recordCheckbox\""));
        assertFalse(html, html.contains("___ID"));
        assertTrue(html, html.contains("name=\"_rec_qp_2\" value=\"0\" checked"));
        assertFalse(html, html.contains("name=\"_rec_qp_3\" value=\"0\" checked"));
        assertTrue(html, html.contains("name=\"_op_1\"") && html.contains("name=\"_op_2\""));
        // Page 2 is bold, and the link to page 3 moves the offset to 4 while carrying the other
        // request parameters along.
        assertTrue(html, html.contains("<b>2</b>&nbsp;<a class=\"pageNavigatorLink\" href=\"q?_rec_qp_2=1&_desc_=2&_q_=600&_off_=4\">3</a>"));
        // With only three pages, the record count is written inline; contrast view 604 below.
        assertTrue(html, html.contains("<b>Total records:</b>&nbsp;5"));
        assertTrue(html, html.contains("<tr class=\"totalRow\"><td>Total</td><td></td><td>15</td></tr>"));
    }

    @Test
    public void categoryQuickFilterAjaxAndEmptyView() throws Exception {
        // _cat_=2 keeps only the records classified in category 2, which is qp_4 alone.
        String html = render(new Web().param("_q_", "600").param("_cat_", "2"));
        assertEquals(1, count(html, "class=\"recordCheckbox\""));
        assertTrue(html, html.contains("<td class=\"column0\">qp_4</td>"));
        assertTrue(html, html.contains("<td><b>Staff</b><br /></td>"));
        // the records in no category of a view whose condition has an OR: qp_4 is in Staff
        html = render(new Web().param("_q_", "607").param("_cat_", "0"));
        // _cat_=0 selects the records in no category; qp_4 must drop out even though the view's OR
        // condition matches it.
        assertTrue(html, html.contains(">qp_5</td>") && !html.contains(">qp_4</td>"));

        // _u_out_=ajax yields a fragment without a head. The selected option len 3 appears as
        // plain text, while the other options become links with &amp; separators and
        // _search_=true.
        html = render(new Web().param("_q_", "600").param("_u_out_", "ajax").param("len", "3"));
        assertFalse(html, html.contains("<head>"));
        assertTrue(html, html.contains("<a href=\"q?_q_=600&amp;_u_out_=ajax\">All</a>,\n"
                + "<a href=\"q?_q_=600&amp;_u_out_=ajax&amp;len=1&amp;_search_=true\">len 1</a>"));
        assertTrue(html, html.contains(",\nlen 3,\n"));
        assertTrue(html, html.contains("<td class=\"column0\">qp_1</td>"));

        // View 601 returns no rows, so its messageWhenEmpty text is shown.
        assertTrue(render(new Web().param("_q_", "601")).contains("Nobody here"));
    }

    @Test
    public void recordCountBeyondTenPagesComesThroughAjaxDivServlet() throws Exception {
        // 13 pages exceed ten, so instead of a count the page holds a placeholder div whose
        // numeric id is read back below.
        String html = render(new Web().param("_q_", "604"));
        java.util.regex.Matcher div = java.util.regex.Pattern.compile("<div id=\"ajax_div_(\\d+)\">").matcher(html);
        assertTrue(html, div.find());
        assertFalse(html, html.contains("Total records"));
        // A second request passes that id as rid to AjaxDivServlet, which then writes the total of
        // 5 × 5 = 25 rows.
        String later = new Web().param("rid", div.group(1)).get(com.solravio.core.render.AjaxDivServlet.getInstance(),
                java.util.Collections.emptyMap());
        assertTrue(later, later.contains("<b>Total records:</b>&nbsp;25"));
    }

    @Test
    public void aViewTheUserMayNotOpenIsRefusedOnce() throws Exception {
        // Strict security is switched on in systemSettings and switched back off in finally, so
        // the other tests keep the default.
        db.executeUpdate("UPDATE systemSettings SET setting_value = 'true' WHERE setting_name = 'STRICT_SECURITY'");
        try {
            Web web = new Web().param("_q_", "602");
            // qp_1 is given no role, so neither view 602 nor the Administrator-only view 601 may
            // be opened.
            web.user = "qp_1";
            String html = render(web);
            // The refusal must appear exactly once, and the view's inspector must not be rendered
            // after it.
            assertEquals(html, 1, count(html, "<h3>You don't have a permission to view this page</h3>"));
            assertFalse(html, html.contains("tabularPropertyInspector"));
            web = new Web().param("_q_", "601");
            web.user = "qp_1";
            assertTrue(render(web).contains("You don't have a permission"));
        } finally {
            db.executeUpdate("UPDATE systemSettings SET setting_value = 'false' WHERE setting_name = 'STRICT_SECURITY'");
        }
    }

    @Test
    public void containerTemplatePlacesTheViewAndTheStaticFragment() throws Exception {
        ServletContext context = mock(ServletContext.class);
        // thenAnswer builds a fresh stream on every call, so each read of the template starts at
        // its beginning. @table:view name@ marks where each view goes.
        when(context.getResourceAsStream("/qp.html")).thenAnswer(call -> new java.io.ByteArrayInputStream(("<html><head><title>T</title>"
                + "<style>.qp {}</style></head><body><div id=\"top\">@users:QP static@</div><div id=\"main\">@users:QP paged@</div>"
                + "</body></html>").getBytes("UTF-8")));
        javax.servlet.RequestDispatcher include = mock(javax.servlet.RequestDispatcher.class);
        // The dispatcher mock writes "Static text" into the response passed as the second argument
        // of include.
        doAnswer(call -> {
            ((javax.servlet.ServletResponse) call.getArgument(1)).getWriter().write("Static text");
            return null;
        }).when(include).include(any(), any());
        // The static view is included through its query text with _cid_=606 appended.
        when(context.getRequestDispatcher("/static.jsp?_cid_=606")).thenReturn(include);
        String html = render(new Web().param("_q_", "605"), context);
        assertTrue(html, html.contains(".qp {}"));
        // The template's lower-case div tags are expected back as upper-case DIV, with the static
        // text and the view's rows placed into them.
        assertTrue(html, html.matches("(?s).*<DIV id=\"top\">Static text</DIV><DIV id=\"main\">.*"
                + "<td class=\"column0\">qp_1</td>.*</DIV>.*"));
    }

    @Test
    public void pagedQueryRunsAViewByIdAndByTableAndName() throws Exception {
        // Roles are given as the SQL-style list "('Administrator')".
        com.solravio.core.UserContext admin = new com.solravio.core.UserContext("admin", "('Administrator')", java.util.Locale.US);
        // Runs view 600 by its id, with _desc_=2 read from the request parameters.
        PagedQuery byId = new PagedQuery(db, admin, new com.solravio.core.RequestParams(new Web().param("_desc_", "2").request()));
        byId.executeQuery("600");
        String[][] rows = byId.toStringArrays();
        assertEquals(5, rows.length);
        // Each row holds Name and Length only; the hidden ___ID column is left out.
        assertArrayEquals(new String[] {"qp_1", "1"}, rows[0]);
        PagedQuery byName = new PagedQuery(db, admin, new com.solravio.core.RequestParams(new Web().request()));
        // Offset 3 leaves qp_4 and qp_5. With the header flag set, toStringRows puts the column
        // names first, which makes 3 rows.
        byName.setOffset(3);
        byName.executeNamedQuery("users", "QP paged");
        rows = byName.toStringRows(new String[] {"Name"}, true);
        assertEquals(3, rows.length);
        assertArrayEquals(new String[] {"Name"}, rows[0]);
        assertArrayEquals(new String[] {"qp_4"}, rows[1]);
    }
}
