/*
 * Seeds two users, view 740 and operation 746 for the Administrator role, once for the whole
 * class. It then renders the view's records through each beautifier and formatter, and the
 * operation's form, and matches the HTML text. The view's beautifier comes either from the
 * querySettings row, set by view() before each render, or from the request's _bn_ or _b_
 * parameter. The cleanup statements run before seeding and again after all tests, so rows left by
 * an earlier run do not collide with the inserts.
 */
package com.solravio.web.html;

import static org.junit.Assert.*;
import static org.mockito.Mockito.*;

import com.solravio.core.Db;
import com.solravio.core.JdbcConnector;
import com.solravio.core.Web;
import com.solravio.operation.FormEmitter;
import com.solravio.query.QueryPageTest;

import java.io.PrintWriter;

import javax.servlet.ServletContext;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mockito.AdditionalAnswers;

/**
 * The records of view 740 on the query page through each beautifier, and the form of operation 746
 * on the operation page (FormEmitter with HtmlFormPropertyInspector).
 */
public class HtmlRenderingTest {
    /**
     * Removes every row the seed writes. The LIKE pattern escapes _ with !, so it matches only
     * names starting with hr_ and not hr followed by any one character.
     */
    private static final String[] CLEANUP = {
        "DELETE FROM users WHERE user_name LIKE 'hr!_%' ESCAPE '!'",
        "DELETE FROM queries WHERE ID = 740",
        "DELETE FROM queries_per_role WHERE queryID = 740",
        "DELETE FROM querySettings WHERE queryID = 740",
        "DELETE FROM operations WHERE ID = 746",
        "DELETE FROM operations_per_role WHERE operID = 746",
    };
    private static JdbcConnector db;

    @BeforeClass
    public static void seed() throws Exception {
        db = Db.open();
        for (String sql : CLEANUP) {
            db.executeUpdate(sql);
        }
        db.executeUpdate("INSERT INTO users (user_name, email) VALUES ('hr_1', 'one@hr'), ('hr_2', 'two@hr')");
        // The doubled quotes are SQL escaping inside the literal. The tests expect the label
        // Mail|Address to split at | into a two-row header, Mail over Address, with Name spanning
        // both rows (rowspan 2).
        db.executeUpdate("INSERT INTO queries (ID, name, table_name, query, type) VALUES (740, 'HR list', 'users', 'SELECT"
                + " u.user_name AS \"Name\", u.email AS \"Mail|Address\" FROM users u WHERE u.user_name LIKE ''hr!_%'' ESCAPE ''!''', 'Table')");
        db.executeUpdate("INSERT INTO queries_per_role (queryID, role_name) VALUES (740, 'Administrator')");
        // This row must exist, because view() changes the beautifier only by updating it.
        db.executeUpdate("INSERT INTO querySettings (queryID, role_name) VALUES (740, 'Administrator')");
        db.executeUpdate("INSERT INTO operations (ID, name, table_name, type, code) VALUES (746, 'HR fields', 'users', 'Java',"
                + " 'com.solravio.web.html.FormFieldsAction')");
        db.executeUpdate("INSERT INTO operations_per_role (operID, role_name) VALUES (746, 'Administrator')");
    }

    @AfterClass
    public static void cleanUp() throws Exception {
        for (String sql : CLEANUP) {
            db.executeUpdate(sql);
        }
    }

    /** The view with the beautifier class of its settings (null: none), and the request's _bn_ name or _b_ class. */
    private static String view(String beautifier, String param, String value) throws Exception {
        // A null beautifier writes NULL, so the default applies unless the request names one. For
        // example, view(null, "_bn_", "WideTabularHtmlBeautifier") clears the setting and chooses
        // by name in the request.
        db.executeUpdate("UPDATE querySettings SET beautifier = " + (beautifier == null ? "NULL" : "'com.solravio.web.html." + beautifier + "'")
                + " WHERE queryID = 740");
        Web web = new Web().param("_q_", "740");
        return QueryPageTest.render(param == null ? web : web.param(param, value));
    }

    @Test
    public void recordsThroughEachBeautifier() throws Exception {
        // The default beautifier, the settings' TabularHtmlBeautifier and the request's _bn_ name
        // must give identical header and record cells. They differ only in the table and row
        // attributes checked below.
        String[] tables = {view(null, null, null), view("TabularHtmlBeautifier", null, null),
            view(null, "_bn_", "WideTabularHtmlBeautifier")};
        for (String html : tables) {
            assertTrue(html, html.contains("<td class=\"columnHeader0\" rowspan=\"2\" nowrap><font color=\"#FFFFFF\">Name</font></td>\n"
                    + "    <td class=\"columnHeader1\" nowrap><font color=\"#FFFFFF\">Mail</font></td>\n</tr>\n"));
            assertTrue(html, html.contains("<td class=\"columnHeader1\" nowrap><font color=\"#FFFFFF\">Address</font></td>"));
            assertTrue(html, html.matches("(?s).*<td class=\"column0\">hr_1</td>\n    <td class=\"column1\">one@hr</td>\n</tr>\n"
                    + "<tr .*<td class=\"column0\">hr_2</td>\n    <td class=\"column1\">two@hr</td>\n</tr>\n</table>.*"));
        }
        // HtmlTableBeautifier (the default) lights a row under the mouse, TabularHtmlBeautifier not
        assertTrue(tables[0].contains("<table id=\"tabularPropertyInspector\" cellpadding=\"3\" cellspacing=\"0\" border=\"1\" bordercolor=\"#336699\">"));
        assertTrue(tables[0].contains("<tr bgcolor=\"#EEEEEE\" onmouseover="));
        assertTrue(tables[1].contains("<tr bgcolor=\"#EEEEEE\" class=\"oddRow\">"));
        assertTrue(tables[2].contains("<table width=\"100%\" id=\"tabularPropertyInspector\""));

        // Both the formatter and the nested beautifier list a record as label and value rows, with
        // the label left whole as Mail|Address. The formatter wraps them in the outer
        // tabularPropertyInspector table; the nested beautifier has no such table.
        String nested = "  <tr><td class=\"column0\" valign=\"top\">Name</td><td width=2>&nbsp;</td><td class=\"column0\">hr_2</td></tr>\n"
                + "  <tr><td class=\"column1\" valign=\"top\">Mail|Address</td><td width=2>&nbsp;</td><td class=\"column1\">two@hr</td></tr>\n";
        String html = view("PropertyTableFormatter", null, null);
        assertTrue(html, html.contains("<table id=\"tabularPropertyInspector\"") && html.contains(nested + "</table></td></tr>\n"));
        html = view("NestedTableBeautifier", null, null);
        assertTrue(html, !html.contains("tabularPropertyInspector") && html.contains("<table cellpadding=\"2\" cellspacing=\"0\" border=\"0\">\n"
                + nested + "</table>\n"));

        // The plain formatters end right before an HTML comment: commas between all values, a <br
        // /> between records, or nothing at all. _b_ takes a full class name, while view()
        // prefixes the package to the simple name.
        assertTrue(view(null, "_b_", "com.solravio.web.html.CommaSeparatedFormatter").contains("\nhr_1, one@hr, hr_2, two@hr<!--"));
        assertTrue(view("BreakSeparatedFormatter", null, null).contains("\nhr_1, one@hr<br />hr_2, two@hr<!--"));
        assertTrue(view("BlankFormatter", null, null).contains("\nhr_1one@hrhr_2two@hr<!--"));
    }

    @Test
    public void operationFormWithEachKindOfField() throws Exception {
        // _op_746 with an empty value picks the operation, and _t_ picks its table. The mocked
        // PageContext hands FormEmitter the Web fixture's request, response and session.
        Web web = new Web().param("_op_746", "").param("_t_", "users");
        PageContext page = mock(PageContext.class);
        when(page.getRequest()).thenReturn(web.request());
        when(page.getResponse()).thenReturn(web.response());
        when(page.getSession()).thenReturn(web.request().getSession());
        when(page.getServletContext()).thenReturn(mock(ServletContext.class));
        PrintWriter writer = new PrintWriter(web.body);
        // The JspWriter mock forwards every call to a PrintWriter over web.body, so the flush
        // after generate() is needed before the body is read.
        when(page.getOut()).thenReturn(mock(JspWriter.class, AdditionalAnswers.delegatesTo(writer)));
        new FormEmitter(web.request(), page, new HtmlFormPropertyInspector()).generate();
        writer.flush();
        String html = web.body.toString();

        assertTrue(html, html.contains("<form id=\"formPropertyInspector\" method=\"POST\" action=\"o\" onSubmit=\"return validate( this )\">"));
        // Each match ties one FormFieldsAction property to its input: the tag list to a select,
        // TRUE to a checked checkbox, the password attribute to a password input, the File type to
        // a file input, and group 7 to an Address row. A script array then lists the containers
        // for city and zip.
        assertTrue(html, html.matches("(?s).*<select id=\"kind\" name=\"kind\" [^>]*>\n<option value=\"s\">Small\n<option selected value=\"l\">Large\n</select>.*"));
        assertTrue(html, html.matches("(?s).*<input id=\"active\" name=\"active\" [^>]*type=\"checkbox\" checked >.*"));
        assertTrue(html, html.matches("(?s).*<textarea id=\"notes\" name=\"notes\" [^>]* cols=\"40\" rows=\"4\">a &lt;b&gt; note</textarea>.*"));
        assertTrue(html, html.matches("(?s).*<input id=\"secret\" name=\"secret\" [^>]*type=\"password\" value=\"\" >.*"));
        assertTrue(html, html.matches("(?s).*<input id=\"upload\" name=\"upload\" [^>]*type=\"file\" >.*"));
        assertTrue(html, html.matches("(?s).*<input id=\"owner\" name=\"owner\" [^>]*type=\"hidden\" value=\"admin\">admin\n.*"));
        assertTrue(html, html.matches("(?s).*<tr id=\"group_7\" .*<b>Address</b></td></tr><tr id=\"city_container\" class=\"propertyBox\">.*"));
        assertTrue(html, html.contains("   [\"7\",\r\n        [\"city_container\"],\r\n        [\"zip_container\"]\r\n   ]"));
    }
}
