/*
 * Runs three servlets through Web as the admin, against one session shared by the whole class. The
 * seed deletes any view 710 before inserting it, so a row left behind by a run that stopped before
 * @AfterClass cannot break the fixed-ID insert. The view yields three (x, y) rows for the chart.
 */
package com.solravio.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solravio.query.FrameSplitterServlet;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.Collections;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The redirect servlet (*.redir), the frame splitter (splitter) and the XY chart (xyChart) as the
 * signed-in admin gets them; view 710 of the chart.
 */
public class ServletPagesTest {
    private static JdbcConnector db;

    @BeforeClass
    public static void seed() throws Exception {
        db = Db.open();
        cleanUp();
        db.executeUpdate("INSERT INTO queries (ID, name, table_name, query, type) VALUES (710, 'OP chart', 'users',"
                + " 'SELECT 1 AS \"x\", 10 AS \"y\" UNION SELECT 2, 40 UNION SELECT 3, 20', 'Table')");
    }

    @AfterClass
    public static void cleanUp() throws Exception {
        db.executeUpdate("DELETE FROM queries WHERE ID = 710");
    }

    @Test
    public void redirectsToTheOperationNamedOfTheTable() throws Exception {
        Web web = new Web().param("_on_", "Edit");
        web.servletPath = "/users.redir";
        web.get(new RedirectServlet(), Collections.emptyMap());
        // The operation named Edit is expected to resolve to _op_2 on view 1 of users.
        assertEquals("http://localhost:8080/o?_q_=1&_t_=users&_op_2=Edit", web.redirect);
    }

    @Test
    public void splitsTheParameterFormFromTheViewInFrames() throws Exception {
        Web web = new Web().param("_q_", "1").param("_t_", "users").param("_op_2", "").param("_off_", "20");
        web.servletPath = "/splitter";
        String html = web.get(new FrameSplitterServlet(), Collections.emptyMap());
        // the form of operation 2 over the view, without the view's paging
        assertTrue(html, html.contains("<frame name=\"paramFrame\" src=\"o?_t_=users&_q_=1&_optarget_=_parent&_op_2=&_singleline_=true\""));
        // Both frame URLs drop _off_, and only the parameter frame gets _optarget_ and
        // _singleline_.
        assertTrue(html, html.contains("<frame name=\"queryFrame\" src=\"q?_t_=users&_q_=1\">"));
    }

    @Test
    public void drawsTheFirstTwoColumnsOfAStoredView() throws Exception {
        Web web = new Web().param("_q_", "710");
        // The chart is written to the response's output stream, which web.bytes captures. ImageIO
        // decodes it so its size can be checked against the servlet's constants.
        web.get(new XYChartServlet(), Collections.emptyMap());
        assertEquals("image/jpeg", web.contentType);
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(web.bytes.toByteArray()));
        assertEquals(XYChartServlet.CHART_WIDTH, image.getWidth());
        assertEquals(XYChartServlet.CHART_HEIGHT, image.getHeight());
    }
}
