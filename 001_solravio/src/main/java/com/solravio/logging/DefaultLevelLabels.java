/*
 * Implements LevelLabels with no level names or labels, since both lookups return null, and
 * formats a record through its own toString.
 */
package com.solravio.logging;

public class DefaultLevelLabels implements LevelLabels {

    public String getLevelName(int levelNum) {
        return null;
    }
    
    public String getLevelLabel(int level) {
        return null;
    }

    /**
     * Default formatting of a LogRecord
     */
    public String formatRecord(LogRecord logRecord) {
        // A null record yields null instead of throwing.
        if (logRecord == null) {
            return (null);
        }
        else {
            return (logRecord.toString());
        }
    }

}
