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
    private static JdbcConnector db;

    @BeforeClass
    public static void seed() throws Exception {
        db = Db.open();
        for (String sql : CLEANUP) {
            db.executeUpdate(sql);
        }
        db.executeUpdate("INSERT INTO users (user_name, email) VALUES ('qp_1', 'a'), ('qp_2', 'bb'), ('qp_3', 'ccc'),"
                + " ('qp_4', 'dddd'), ('qp_5', 'eeeee')");
        db.executeUpdate("INSERT INTO queries (ID, name, table_name, query, type, messageWhenEmpty) VALUES"
                + " (600, 'QP paged', 'users', 'SELECT user_name AS \"___ID\", user_name AS \"Name\", LENGTH(email) AS \"Length\""
                + " FROM users WHERE user_name LIKE ''qp!_%'' ESCAPE ''!''', 'Table', NULL),"
                + " (601, 'QP empty', 'users', 'SELECT user_name AS \"Name\" FROM users WHERE 1 = 0', 'Table', 'Nobody here'),"
                + " (602, 'QP secret', 'users', 'SELECT user_name AS \"Name\" FROM users', 'Table', NULL)");
        db.executeUpdate("INSERT INTO queries_per_role (queryID, role_name) VALUES (600, 'Administrator'), (601, 'Administrator')");
        db.executeUpdate("INSERT INTO querySettings (queryID, role_name, maxRecordsPerPage) VALUES (600, 'Administrator', 2)");
        db.executeUpdate("INSERT INTO operations_per_query (operID, queryID) VALUES (1, 600), (2, 600)");
        db.executeUpdate("INSERT INTO columnSettings (queryID, table_name, query_name, column_name, role_name, aggregate)"
                + " VALUES (600, 'users', 'QP paged', 'Length', 'Administrator', 'SUM')");
        db.executeUpdate("INSERT INTO classifications (categoryID, recordID, entity) VALUES (2, 'qp_4', 'users')");
    }

    @AfterClass
    public static void cleanUp() throws Exception {
        for (String sql : CLEANUP) {
            db.executeUpdate(sql);
        }
    }

    private static String render(Web web) throws Exception {
        web.servletPath = "/q";
        PageContext page = mock(PageContext.class);
        when(page.getRequest()).thenReturn(web.request());
        when(page.getResponse()).thenReturn(web.response());
        when(page.getSession()).thenReturn(web.request().getSession());
        when(page.getServletContext()).thenReturn(mock(ServletContext.class));
        PrintWriter writer = new PrintWriter(web.body);
        when(page.getOut()).thenReturn(mock(JspWriter.class, AdditionalAnswers.delegatesTo(writer)));
        ContainerFactory.createContainer(page).render();
        writer.flush();
        return web.body.toString();
    }

    private static int count(String text, String part) {
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    @Test
    public void pageOfSortedRecordsWithSelectionOperationsNavigatorAndTotals() throws Exception {
        String html = render(new Web().param("_q_", "600").param("_off_", "2").param("_desc_", "2").param("_rec_qp_2", "1"));
        // rows 3 and 4 of five, sorted by name descending; the ___ID column is hidden
        assertTrue(html, html.matches("(?s).*<td class=\"column0\">qp_3</td>.*<td class=\"column0\">qp_2</td>.*"));
        assertEquals(2, count(html, "class=\"recordCheckbox\""));
        assertFalse(html, html.contains("___ID"));
        assertTrue(html, html.contains("name=\"_rec_qp_2\" value=\"0\" checked"));
        assertFalse(html, html.contains("name=\"_rec_qp_3\" value=\"0\" checked"));
        assertTrue(html, html.contains("name=\"_op_1\"") && html.contains("name=\"_op_2\""));
        assertTrue(html, html.contains("<b>2</b>&nbsp;<a class=\"pageNavigatorLink\" href=\"q?_rec_qp_2=1&_desc_=2&_q_=600&_off_=4\">3</a>"));
        assertTrue(html, html.contains("<b>Total records:</b>&nbsp;5"));
        assertTrue(html, html.contains("<tr class=\"totalRow\"><td>Total</td><td></td><td>15</td></tr>"));
    }
}
