/*
 * Checks that the Logger facade passes messages to java.util.logging only for levels in the
 * current mask. It also checks that info maps to INFO and error to SEVERE with the exception
 * attached, and that the calling class is recorded as the source. After each test, restore sets
 * the mask back to fatal, error, warn and info.
 */
package com.solravio.logging;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.junit.After;
import org.junit.Test;

public class LoggerTest {

    @After
    public void restore() {
        Logger.setLevelMask(AbstractLogger.FATAL_MASK | AbstractLogger.ERROR_MASK | AbstractLogger.WARN_MASK
                | AbstractLogger.INFO_MASK, null);
    }

    @Test
    public void facadeWritesThroughJulAtTheLevelsSet() {
        // With only error and info in the mask, the debug and warn calls below must produce no
        // record.
        Logger.setLevelMask(AbstractLogger.ERROR_MASK | AbstractLogger.INFO_MASK, null);
        List<LogRecord> records = new ArrayList<>();
        // The handler sits on the "com.solravio" logger; records from the logger of this test's
        // class reach it because java.util.logging passes records up to parent loggers' handlers.
        java.util.logging.Logger.getLogger("com.solravio").addHandler(new Handler() {
            public void publish(LogRecord record) { records.add(record); }
            public void flush() { }
            public void close() { }
        });
        LoggingHandle handle = Logger.getHandle(LoggerTest.class);
        Exception failure = new Exception("boom");

        Logger.debug(handle, "not written");
        Logger.warn(handle, "not written either");
        Logger.info(handle, "started");
        Logger.error(handle, "failed", failure);

        assertFalse(Logger.isDebugEnabled(handle));
        // Two records, the info one first and then the error, in call order.
        assertEquals(2, records.size());
        assertEquals(Level.INFO, records.get(0).getLevel());
        assertEquals("started", records.get(0).getMessage());
        assertEquals(LoggerTest.class.getName(), records.get(0).getSourceClassName());
        assertEquals(Level.SEVERE, records.get(1).getLevel());
        assertSame(failure, records.get(1).getThrown());
    }
}
