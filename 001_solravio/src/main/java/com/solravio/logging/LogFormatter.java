/*
 * Bridges java.util.logging output to the framework's record text by turning each JUL record into
 * a LogRecord and formatting it.
 */
package com.solravio.logging;

import java.util.logging.Formatter;

/**
 * java.util.logging formatter writing records through the level labels.
 */
public class LogFormatter extends Formatter {

    private final LevelLabels labels = new DefaultLevelLabels();

    public String format(java.util.logging.LogRecord record) {
        // formatMessage fills in the record's parameters. The level goes in by its JUL name, such
        // as WARNING.
        return labels.formatRecord(new LogRecord(record.getMillis(), record.getLevel().getName(),
                record.getSourceClassName(), formatMessage(record), record.getThrown()));
    }

}
