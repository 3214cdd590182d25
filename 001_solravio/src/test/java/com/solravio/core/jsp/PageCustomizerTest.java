/*
 * Checks PageCustomizer on a fresh SQLite file for each test, made by Db.openSqlite in a JUnit
 * temporary folder. Scripts come from pageCustomisation rows. Headers come from web resources,
 * which a Mockito ServletContext supplies through the mocked PageContext.
 */
package com.solravio.core.jsp;

import static org.junit.Assert.*;
import static org.mockito.Mockito.*;

import com.solravio.core.Db;
import com.solravio.core.JdbcConnector;
import com.solravio.core.UserContext;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;

import javax.servlet.ServletContext;
import javax.servlet.jsp.PageContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PageCustomizerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private JdbcConnector db;
    private final PageContext page = mock(PageContext.class);
    private final ServletContext context = mock(ServletContext.class);
    private final UserContext admin = new UserContext("admin", "('Administrator')", Locale.ENGLISH);

    @Before
    public void setUp() throws Exception {
        db = Db.openSqlite(new File(folder.getRoot(), "solravio.db"));
        // Three scripts for /query: one with no role, one for Administrator holding placeholders,
        // and one for Guest.
        db.executeUpdate("INSERT INTO pageCustomisation (\"key\", value, role) VALUES ('/query.js', 'var all;', NULL), "
                + "('/query.admin.js', 'var user = \"<var:userName />\", n = {{{n}}};', 'Administrator'), "
                + "('/query..en.js', 'var guest;', 'Guest')");
        when(page.getServletContext()).thenReturn(context);
    }

    @After
    public void tearDown() throws Exception {
        db.setConnection(null);
    }

    @Test
    public void scriptJoinsTheTablesVariantsOfTheUsersRoles() throws Exception {
        StringWriter out = new StringWriter();
        // For admin, whose role list holds Administrator, the test expects the role-less script
        // and the Administrator script, and not the Guest one. <var:userName /> becomes admin and
        // {{{n}}} becomes the map's 2, and each script sits in its own script block.
        new PageCustomizer(page, db, admin, Collections.singletonMap("n", "2"), "admin", "en", "/query").writeScript(out);
        String before = "<script language=\"Javascript1.1\">\n<!--\n", after = "\n//-->\n</script>\n";
        assertEquals(before + "var all;" + after + before + "var user = \"admin\", n = 2;" + after, out.toString());
    }

    @Test
    public void headerIsTheMostSpecificFile() throws Exception {
        // Two header files exist, but content is stubbed only for the ..en one, and that file is
        // the expected output.
        when(context.getResourcePaths("/")).thenReturn(new HashSet(Arrays.asList("/query.header.html", "/query.header..en.html")));
        when(context.getResourceAsStream("/query.header..en.html")).thenReturn(new ByteArrayInputStream("<h1>Query</h1>".getBytes()));
        StringWriter out = new StringWriter();
        new PageCustomizer(page, db, admin, null, "admin", "en", "/query").writeHeader(out);
        assertEquals("<h1>Query</h1>", out.toString());
    }
}
