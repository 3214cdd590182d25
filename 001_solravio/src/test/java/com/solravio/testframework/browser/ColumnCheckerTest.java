/*
 * Checks ColumnChecker, which receives the expected columns one at a time through checkColumn and
 * compares them with the properties of a row. reportMissing, checkOrder and reportSkipped then add
 * sections to a text report, read through getReport, and set isFailed.
 */
package com.solravio.testframework.browser;

import static org.junit.Assert.*;

import com.solravio.beans.DynamicProperty;
import com.solravio.beans.DynamicPropertySetSupport;

import org.junit.Test;

public class ColumnCheckerTest {
    /**
     * Only the names matter: every property is a String holding "v", added in the given order.
     */
    private static DynamicPropertySetSupport row(String... names) throws Exception {
        DynamicPropertySetSupport row = new DynamicPropertySetSupport();
        for (String name : names) {
            row.add(new DynamicProperty(name, String.class, "v"));
        }
        return row;
    }

    @Test
    public void passesWhenEveryColumnIsThereInOrder() throws Exception {
        ColumnChecker checker = new ColumnChecker(row("ID", "name"));
        checker.checkColumn("ID");
        checker.checkColumn("name");
        checker.reportMissing();
        checker.checkOrder();
        checker.reportSkipped();
        assertFalse(checker.getReport(), checker.isFailed());
    }

    @Test
    public void reportsMissingColumnsTheWrongOrderAndSkippedColumns() throws Exception {
        ColumnChecker checker = new ColumnChecker(row("ID", "name", "extra"));
        checker.checkColumn("name");
        checker.checkColumn("ID");
        // Worked example: expected name, ID, absent against a row of ID, name, extra. absent is
        // not present, the order name, ID differs from the row's ID, name, and extra is skipped.
        checker.checkColumn("absent");
        checker.reportMissing();
        checker.checkOrder();
        checker.reportSkipped();
        assertTrue(checker.isFailed());
        String report = checker.getReport();
        assertTrue(report, report.contains("not present:\n'absent'"));
        assertTrue(report, report.contains("expected:\n'name', 'ID', \nbut was:\n'ID', 'name', "));
        assertTrue(report, report.contains("skipped:\n'extra'"));
    }
}
