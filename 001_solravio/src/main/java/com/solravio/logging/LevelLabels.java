package com.solravio.logging;

/**
 * Names and labels of log levels and the text form of a log record.
 */
public interface LevelLabels {

    String getLevelName(int levelNum);

    String getLevelLabel(int level);

    String formatRecord(LogRecord logRecord);

}
