package com.solravio.request.wrap.adapter;

import static org.junit.Assert.*;

import com.solravio.beans.DynamicPropertySet;
import com.solravio.core.Db;
import com.solravio.core.JdbcConnector;
import com.solravio.core.RequestParams;
import com.solravio.core.SqlUtil;
import com.solravio.core.UserContext;
import com.solravio.core.Web;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TestsIteratorTest {
    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    private final JdbcConnector db = Db.open();

    @After
    public void clear() throws Exception {
        System.clearProperty("catalina.home");
        db.executeUpdate("DELETE FROM tests WHERE user_name = 'tests-iterator'");
    }

    @Test
    public void listsTheTestMethodsOfTheTestClassesInTheWebAppsTestsJar() throws Exception {
        String dir = "com/solravio/request/wrap/adapter/";
        // the registry of context it2me is read first, then the jar of the application (system/APP_NAME)
        for (String app : new String[] {"it2me", SqlUtil.getAppInfo(null, db, null).getAppName()}) {
            File lib = new File(home.getRoot(), "webapps/" + app + "/WEB-INF/lib");
            lib.mkdirs();
            JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(lib, "tests.jar")));
            for (String entry : new String[] {dir, dir + "RegistryFixtureCase.class", dir + "TestRegistryTest.class"}) {
                jar.putNextEntry(new ZipEntry(entry));
                jar.closeEntry();
            }
            jar.close();
        }
        System.setProperty("catalina.home", home.getRoot().getPath());

        TestsIterator tests = new TestsIterator(new UserContext("tests-iterator", "('Guest')", Locale.US),
                new RequestParams(new Web().request()), db, 0, 100);
        List names = new ArrayList();
        while (tests.hasNext()) {
            DynamicPropertySet row = (DynamicPropertySet) tests.next();
            names.add(row.getValue("Class name") + "." + row.getValue("Method name"));
        }

        String fixture = RegistryFixtureCase.class.getName();
        assertEquals(Arrays.asList(fixture + ".testOne", fixture + ".testTwo"), names);
        assertEquals(Arrays.asList("testOne", "testTwo"),
                SqlUtil.queryList(db, "SELECT testName FROM tests WHERE user_name = ? ORDER BY testID", "tests-iterator"));
    }
}
