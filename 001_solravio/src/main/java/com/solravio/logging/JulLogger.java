/*
 * Routes the framework's log calls into one java.util.logging logger. The constructor rebuilds
 * that logger's handlers; write filters by the level mask, maps the level and passes the message
 * on.
 */
package com.solravio.logging;

import java.util.logging.Handler;
import java.util.logging.Level;

/**
 * Writes the enabled levels through java.util.logging, to the console and, when a log file
 * pattern is given, to that file.
 */
class JulLogger extends LevelMaskLogger {

    private final java.util.logging.Logger jlog = java.util.logging.Logger.getLogger("com.solravio");

    JulLogger(int levelMask, String logFile) {
        super(levelMask);
        // Records do not go on to parent handlers, and the logger itself passes every level, so
        // only the mask in write filters.
        jlog.setUseParentHandlers(false);
        jlog.setLevel(Level.ALL);
        // getLogger returns the same JVM-wide logger each time, so handlers from an earlier
        // instance are removed and closed here. Without this, each new instance would add more
        // handlers.
        for (Handler handler : jlog.getHandlers()) {
            jlog.removeHandler(handler);
            handler.close();
        }
        JulHandlerSetup.addFileHandler(jlog, logFile);
        // Each handler attached at this point is set to pass all levels and to format with
        // LogFormatter.
        for (Handler handler : jlog.getHandlers()) {
            handler.setLevel(Level.ALL);
            handler.setFormatter(new LogFormatter());
        }
    }

    protected void write(LoggingHandle loggingHandle, String level, String message, Throwable throwable) {
        if (!isLevelEnabled(loggingHandle, level)) {
            return;
        }
        // Debug maps to FINE, info to INFO, warn to WARNING, and every other level to SEVERE.
        Level julLevel = DEBUG_LEVEL.equals(level) ? Level.FINE : INFO_LEVEL.equals(level) ? Level.INFO
                : WARN_LEVEL.equals(level) ? Level.WARNING : Level.SEVERE;
        // The handle name goes in as the source class, which LogFormatter reads back as the
        // category.
        jlog.logp(julLevel, loggingHandle.getName(), null, message, throwable);
    }

}
