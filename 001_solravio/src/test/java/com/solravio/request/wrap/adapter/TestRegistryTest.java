/*
 * Builds a jar under a temporary catalina.home and checks what TestRegistry lists from it. The
 * jar's entries carry only names. writeJar creates webapps/<context>/WEB-INF/lib/tests.jar and
 * points catalina.home at the folder, and clearHome clears the property after each test. Of the
 * four entries, only RegistryFixtureSuite must be listed at the top. Its child is the fixture
 * case, whose two test methods are listed under it.
 */
package com.solravio.request.wrap.adapter;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TestRegistryTest {
    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    @After
    public void clearHome() {
        System.clearProperty("catalina.home");
    }

    /** Writes webapps/ctx/WEB-INF/lib/tests.jar under a fresh catalina.home with the given entries. */
    static void writeJar(File home, String... entries) throws Exception {
        // The context name "ctx" and the jar name "tests.jar" must match the TestRegistry
        // arguments below.
        File lib = new File(home, "webapps/ctx/WEB-INF/lib");
        lib.mkdirs();
        JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(lib, "tests.jar")));
        for (String entry : entries) {
            jar.putNextEntry(new ZipEntry(entry));
            jar.closeEntry();
        }
        jar.close();
        System.setProperty("catalina.home", home.getPath());
    }

    @Test
    public void listsTheTopLevelTestClassesOfAJarWithTheirSuitesAndTests() throws Exception {
        String dir = "com/solravio/request/wrap/adapter/";
        writeJar(home.getRoot(), dir + "RegistryFixtureCase.class", dir + "RegistryFixtureSuite.class",
                dir + "TestRegistryTest$1.class", dir + "ClassEntryBase.class");

        TestRegistry registry = new TestRegistry("tests.jar", "ctx");
        List top = registry.getTestClasses();
        // With the flag set to true, listTestClasses finds nothing in this jar.
        assertTrue(registry.listTestClasses(true).isEmpty());

        // The inner class TestRegistryTest$1, ClassEntryBase and the case listed inside the suite
        // do not count as top-level classes.
        assertEquals(1, top.size());
        TestClassEntry suite = (TestClassEntry) top.get(0);
        assertEquals("RegistryFixtureSuite", suite.simpleName);
        TestClassEntry child = (TestClassEntry) suite.getChildren().get(0);
        assertEquals(RegistryFixtureCase.class.getName(), child.className);
        assertEquals(2, child.getChildren().size());
        assertTrue(child.getChildren().contains("testOne"));
    }

    @Test(expected = Exception.class)
    public void aMissingJarIsRefused() throws Exception {
        // catalina.home is set but no jar is written, so the constructor must throw.
        System.setProperty("catalina.home", home.getRoot().getPath());
        new TestRegistry("tests.jar", "ctx");
    }
}
