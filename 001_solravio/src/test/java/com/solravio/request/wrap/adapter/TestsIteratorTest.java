/*
 * Writes a tests.jar under a temporary catalina.home for context it2me and for the application
 * name that SqlUtil.getAppInfo reports. The test then signs into the web app as admin and opens
 * view 71. The page must list the fixture class with its test methods, and the tests table must
 * hold admin's rows in method order. clear removes the property and admin's rows after each test,
 * and stopWebApp stops the web app once all tests have run.
 */
package com.solravio.request.wrap.adapter;

import static org.junit.Assert.*;

import com.meterware.httpunit.HttpUnitOptions;
import com.solravio.core.Db;
import com.solravio.core.JdbcConnector;
import com.solravio.core.SqlUtil;
import com.solravio.web.WebApp;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TestsIteratorTest {
    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    /**
     * Opened for each test instance, and used for clear and for the final check of the tests
     * table.
     */
    private final JdbcConnector db = Db.open();

    @After
    public void clear() throws Exception {
        System.clearProperty("catalina.home");
        db.executeUpdate("DELETE FROM tests WHERE user_name = 'admin'");
    }

    @AfterClass
    public static void stopWebApp() throws Exception {
        WebApp.stop();
        HttpUnitOptions.reset();
    }

    @Test
    public void theAdministratorsTestListShowsTheTestMethodsOfTheTestClassesInTheWebAppsTestsJar() throws Exception {
        String dir = "com/solravio/request/wrap/adapter/";
        // the registry of context it2me is read first, then the jar of the application (system/APP_NAME)
        for (String app : new String[] {"it2me", SqlUtil.getAppInfo(null, db, null).getAppName()}) {
            File lib = new File(home.getRoot(), "webapps/" + app + "/WEB-INF/lib");
            lib.mkdirs();
            JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(lib, "tests.jar")));
            // A directory entry and two class entries, only one of which, RegistryFixtureCase,
            // holds the listed test methods.
            for (String entry : new String[] {dir, dir + "RegistryFixtureCase.class", dir + "TestRegistryTest.class"}) {
                jar.putNextEntry(new ZipEntry(entry));
                jar.closeEntry();
            }
            jar.close();
        }
        System.setProperty("catalina.home", home.getRoot().getPath());

        // View 71, opened by an administrator, renders the test list from these jars.
        String page = WebApp.signIn("admin", "admin").getResponse(WebApp.base() + "q?_q_=71").getText();
        String fixture = RegistryFixtureCase.class.getName();
        assertTrue(page, page.contains(fixture) && page.contains("testOne") && page.contains("testTwo"));
        // Ordered by testID, so testOne must have been stored before testTwo.
        assertEquals(Arrays.asList("testOne", "testTwo"),
                SqlUtil.queryList(db, "SELECT testName FROM tests WHERE user_name = ? ORDER BY testID", "admin"));
    }
}
