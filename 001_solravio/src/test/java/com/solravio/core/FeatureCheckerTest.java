/*
 * Checks that getEnabledFeatures, run on the test database, reports context help, column settings
 * and full-text search, the features the test expects from that database's tables.
 */
package com.solravio.core;

import static org.junit.Assert.*;

import java.util.Set;

import org.junit.Test;

public class FeatureCheckerTest {
    @Test
    public void featuresFollowTheTablesPresent() throws Exception {
        JdbcConnector db = Db.open();
        Set features = FeatureChecker.getEnabledFeatures(db);
        db.setConnection(null);
        assertTrue(features.contains(FeatureChecker.CONTEXT_HELP));
        assertTrue(features.contains(FeatureChecker.COLUMN_SETTINGS));
        assertTrue(features.contains(FeatureChecker.FULL_TEXT_SEARCH));
    }
}
