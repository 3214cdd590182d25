/*
 * Holds one log entry and renders it as text: a timestamped header line, followed by the stack
 * trace when a throwable is present.
 */
package com.solravio.logging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * One logged message: time, level, category, text and the throwable if any.
 */
public class LogRecord {

    private final long millis;
    private final String level;
    private final String category;
    private final String message;
    private final Throwable throwable;

    public LogRecord(long millis, String level, String category, String message, Throwable throwable) {
        this.millis = millis;
        this.level = level;
        this.category = category;
        this.message = message;
        this.throwable = throwable;
    }

    public String toString() {
        StringWriter out = new StringWriter();
        // A new SimpleDateFormat is made per call because its instances must not be shared between
        // threads. The time uses the default time zone, to milliseconds, and is followed by level,
        // [category] and message.
        out.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(millis)) + " "
                + level + " [" + category + "] " + message + System.lineSeparator());
        if (throwable != null) {
            // The stack trace comes after the line separator, so the message keeps a line of its
            // own.
            throwable.printStackTrace(new PrintWriter(out));
        }
        return out.toString();
    }

}
