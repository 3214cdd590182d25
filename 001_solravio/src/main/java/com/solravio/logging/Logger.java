package com.solravio.logging;

/**
 * Static logging facade of the framework. The level mask comes from system property
 * <code>solravio.log.mask</code> (default: fatal, error, warn and info), the log file pattern
 * from <code>solravio.log.file</code> (none by default).
 */
public class Logger {

    private static AbstractLogger logger = new JulLogger(
            Integer.getInteger("solravio.log.mask", AbstractLogger.FATAL_MASK | AbstractLogger.ERROR_MASK
                    | AbstractLogger.WARN_MASK | AbstractLogger.INFO_MASK),
            System.getProperty("solravio.log.file"));

    private Logger() {
    }

    /**
     * Sets the enabled levels (an OR of the AbstractLogger masks) and the log file pattern.
     */
    public static void setLevelMask(int levelMask, String logFile) {
        logger = new JulLogger(levelMask, logFile);
    }

    public static LoggingHandle getHandle(String name) {
        return logger.getHandle(name);
    }

    public static LoggingHandle getHandle(Class clazz) {
        return logger.getHandle(clazz);
    }

    public static boolean isDebugEnabled(LoggingHandle handle) {
        return logger.isDebugEnabled(handle);
    }

    public static void debug(LoggingHandle handle, String message) {
        debug(handle, message, null);
    }

    public static void debug(LoggingHandle handle, String message, Throwable throwable) {
        logger.logDebug(handle, message, throwable);
    }

    public static void info(LoggingHandle handle, String message) {
        logger.logInfo(handle, message, null);
    }

    public static void warn(LoggingHandle handle, String message) {
        warn(handle, message, null);
    }

    public static void warn(LoggingHandle handle, String message, Throwable throwable) {
        logger.logWarn(handle, message, throwable);
    }

    public static void error(LoggingHandle handle, String message) {
        error(handle, message, null);
    }

    public static void error(LoggingHandle handle, String message, Throwable throwable) {
        logger.logError(handle, message, throwable);
    }

}
