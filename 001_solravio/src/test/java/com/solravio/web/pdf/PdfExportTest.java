/*
 * Seeds users and views 747 and 748 before each test and removes them after it. export() runs the
 * PDF servlet on a request for /users.pdf, using a mocked response whose output stream collects
 * the bytes, then reads the text of page 1 with iText. The tests match that text against a #
 * column, the headers and one numbered row per record.
 */
package com.solravio.web.pdf;

import static org.junit.Assert.*;
import static org.mockito.Mockito.*;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;
import com.solravio.core.Db;
import com.solravio.core.JdbcConnector;
import com.solravio.core.Web;

import java.io.ByteArrayOutputStream;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * "Get as PDF": the *.pdf servlet exports a view through PdfTableExporter.
 */
public class PdfExportTest {
    private static final String[] CLEANUP = {
        "DELETE FROM users WHERE user_name LIKE 'pdf!_%' ESCAPE '!'",
        "DELETE FROM queries WHERE ID IN (747, 748)",
        "DELETE FROM queries_per_role WHERE queryID IN (747, 748)",
    };
    private JdbcConnector db;

    @Before
    public void seed() throws Exception {
        db = Db.open();
        for (String sql : CLEANUP) {
            db.executeUpdate(sql);
        }
        db.executeUpdate("INSERT INTO users (user_name, email) VALUES ('pdf_1', 'one@pdf'), ('pdf_2', 'two@pdf'), ('pdf_3', 'a <> b')");
        // View 747 keeps pdf_1 and pdf_2, since pdf_3 fails the < ''pdf_3'' test, and splits
        // Contact|Mail into two header parts. View 748 reads only pdf_3, showing its email under
        // both Mail and Contact|Mail.
        db.executeUpdate("INSERT INTO queries (ID, name, table_name, query, type) VALUES (747, 'PDF list', 'users',"
                + " 'SELECT u.user_name AS \"Name\", u.email AS \"Contact|Mail\" FROM users u WHERE u.user_name LIKE ''pdf!_%'' ESCAPE ''!'' AND u.user_name < ''pdf_3''', 'Table'),"
                + " (748, 'PDF labels', 'users', 'SELECT u.email AS \"Mail\", u.email AS \"Contact|Mail\", u.user_name AS \"Name\""
                + " FROM users u WHERE u.user_name = ''pdf_3''', 'Table')");
        db.executeUpdate("INSERT INTO queries_per_role (queryID, role_name) VALUES (747, 'Administrator'), (748, 'Administrator')");
    }

    @After
    public void cleanUp() throws Exception {
        for (String sql : CLEANUP) {
            db.executeUpdate(sql);
        }
    }

    @Test
    public void aViewExportedAsPdfHoldsItsRecords() throws Exception {
        String text = export("747");
        // The \\s+ gaps let header parts and cells be separated by spaces or line breaks; each row
        // starts with its number.
        assertTrue(text, text.matches("(?s)# Name\\s+Contact\\s+Mail\\s+1 pdf_1 one@pdf\\s+2 pdf_2 two@pdf\\s*"));
    }

    @Test
    public void aLabelBesideTheSameMergedLabelAndACellWithAnEmptyTag() throws Exception {
        String text = export("748");
        // The headers read Mail, then Contact over Mail, then Name. The test expects the <> of the
        // email a <> b to leave only a and b in the text of both cells.
        assertTrue(text, text.matches("(?s)# Mail\\s+Contact\\s+Name\\s+Mail\\s+1 a\\s+b a\\s+b pdf_3\\s*"));
    }

    /** The page's text of the view queryId exported by the *.pdf servlet. */
    private String export(String queryId) throws Exception {
        Web web = new Web().param("_q_", queryId);
        // The servlet path names the file: the test expects the attachment filename users.pdf.
        web.servletPath = "/users.pdf";
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        HttpServletResponse response = mock(HttpServletResponse.class);
        // Only write(int) is overridden, and it copies every byte into pdf.
        when(response.getOutputStream()).thenReturn(new ServletOutputStream() {
            public void write(int b) {
                pdf.write(b);
            }
        });
        ServletConfig config = mock(ServletConfig.class);
        when(config.getServletContext()).thenReturn(mock(ServletContext.class));
        PdfTableExporter.PdfServlet servlet = new PdfTableExporter.PdfServlet();
        // GenericServlet.init keeps the config, so later getServletContext calls return the mocked
        // context.
        servlet.init(config);
        servlet.service(web.request(), response);

        verify(response).setContentType("application/pdf");
        verify(response).setHeader("Content-Disposition", "attachment; filename=users.pdf");
        return new PdfTextExtractor(new PdfReader(pdf.toByteArray())).getTextFromPage(1);
    }
}
