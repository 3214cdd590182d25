package com.solravio.logging;

/**
 * This is the abstract logging class that the framework will use internally
 * 
 */
public abstract class AbstractLogger {

    // Log levels
    public static final String FATAL_LEVEL = "fatal";
    /**
     * Level names are matched with equals() against these exact lowercase strings; any other
     * spelling is never enabled by LevelMaskLogger.
     */
    public static final String ERROR_LEVEL = "error";
    public static final String WARN_LEVEL = "warn";
    public static final String INFO_LEVEL = "info";
    public static final String DEBUG_LEVEL = "debug";
    
    // Level masks
    public static final int FATAL_MASK = 0x00000001;
    /**
     * Each mask is a single distinct bit, so masks can be ORed into one level mask: ERROR_MASK |
     * WARN_MASK = 0x06 enables exactly error and warn.
     */
    public static final int ERROR_MASK = 0x00000002;
    public static final int WARN_MASK = 0x00000004;
    public static final int INFO_MASK = 0x00000008;
    public static final int DEBUG_MASK = 0x00000010;

    /**
     * Creates a logging handle identified by the given name.
     */
    public LoggingHandle getHandle(String name) {
        return new LoggingHandle(name);
    }
    
    /**
     * Creates a logging handle identified by the given class.
     */
    public LoggingHandle getHandle(Class clazz) {
        return new LoggingHandle(clazz);
    }

    /**
     * Check if fatal level is enabled for this logger
     */
    public boolean isFatalEnabled(LoggingHandle loggingHandle) {
        return (isLevelEnabled(loggingHandle, FATAL_LEVEL));
    }

    /**
     * Process fatal messages
     */
    public void logFatal(LoggingHandle loggingHandle, String message, Throwable throwable) {
        // No level check is made here; filtering is left to write() or to callers using
        // isFatalEnabled.
        write(loggingHandle, FATAL_LEVEL, message, throwable);
    }

    /**
     * Check if error level is enabled for this logger
     */
    public boolean isErrorEnabled(LoggingHandle loggingHandle) {
        return (isLevelEnabled(loggingHandle, ERROR_LEVEL));
    }

    /**
     * Process error messages
     */
    public void logError(LoggingHandle loggingHandle, String message, Throwable throwable) {
        write(loggingHandle, ERROR_LEVEL, message, throwable);
    }

    /**
     * Check if warn level is enabled for this logger
     */
    public boolean isWarnEnabled(LoggingHandle loggingHandle) {
        return (isLevelEnabled(loggingHandle, WARN_LEVEL));
    }

    /**
     * Process warning messages
     */
    public void logWarn(LoggingHandle loggingHandle, String message, Throwable throwable) {
        write(loggingHandle, WARN_LEVEL, message, throwable);
    }

    /**
     * Check if info level is enabled for this logger
     */
    public boolean isInfoEnabled(LoggingHandle loggingHandle) {
        return (isLevelEnabled(loggingHandle, INFO_LEVEL));
    }

    public void logInfo(LoggingHandle loggingHandle, String message, Throwable throwable) {
        write(loggingHandle, INFO_LEVEL, message, throwable);
    }

    /**
     * Check if debug level is enabled for this logger
     */
    public boolean isDebugEnabled(LoggingHandle loggingHandle) {
        return (isLevelEnabled(loggingHandle, DEBUG_LEVEL));
    }

    /**
     * Process debug messages
     */
    public void logDebug(LoggingHandle loggingHandle, String message, Throwable throwable) {
        write(loggingHandle, DEBUG_LEVEL, message, throwable);
    }

    /**
     * Writes a message at the given level; does nothing by default.
     */
    protected void write(LoggingHandle loggingHandle, String level, String message, Throwable throwable) {
    }

    /**
     * Checks whether the given level is enabled; every level is enabled by default.
     */
    protected boolean isLevelEnabled(LoggingHandle loggingHandle, String level) {
        return true;
    }

}
