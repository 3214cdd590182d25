/*
 * Logs the start of query pages and operations at debug level, and after the run logs each
 * collected page error, or an operation's exception, at warn level. The before and start hooks
 * take the error holder and record but do not read them.
 */
package com.solravio.core.execution;

import com.solravio.core.Operation;
import com.solravio.core.QueryContext;
import com.solravio.logging.Logger;
import com.solravio.logging.LoggingHandle;

import java.util.Iterator;

/**
 * Hooks around the run of a query page and of an operation: they log what the run left.
 */
public class ExecutionEvents {
    private static final LoggingHandle log = Logger.getHandle(ExecutionEvents.class);

    public static void beforeExecution(QueryContext context, ErrorHandler errors) {
        Logger.debug(log, "Query page started");
    }

    public static void afterExecution(QueryContext context, ErrorHandler errors) {
        // Warns once per exception, in the order handle received them; an empty list logs nothing.
        for (Iterator i = errors.getErrors().iterator(); i.hasNext();) {
            Logger.warn(log, "Query page error", (Throwable) i.next());
        }
    }

    public static void onStart(Operation operation, ExecutionRecord record) {
        Logger.debug(log, "Operation " + operation.getName() + " started");
    }

    public static void onEnd(Operation operation, ExecutionRecord record) {
        if (record.getException() != null) {
            Logger.warn(log, "Operation " + operation.getName() + " failed", record.getException());
        }
    }
}
