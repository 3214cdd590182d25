package com.solravio.request.wrap.adapter;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;

/** A suite of the jar of TestRegistryTest that holds RegistryFixtureCase. */
public class RegistryFixtureSuite extends TestCase {
    public static Test suite() {
        TestSuite suite = new TestSuite("all");
        suite.addTest(new TestSuite(RegistryFixtureCase.class));
        return suite;
    }
}
