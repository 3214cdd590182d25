package com.solravio.request.wrap.adapter;

import junit.framework.TestCase;

/** A test class packed into the jar of TestRegistryTest. */
public class RegistryFixtureCase extends TestCase {
    public void testOne() {
    }

    public void testTwo() {
    }
}
