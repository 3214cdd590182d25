/*
 * Decides which levels an AbstractLogger subclass reports by testing the level name against a bit
 * mask set at construction; actual writing is still left to subclasses.
 */
package com.solravio.logging;

abstract class LevelMaskLogger extends AbstractLogger {

    /**
     * Bitwise OR of the *_MASK constants, e.g. ERROR_MASK | FATAL_MASK = 0x3 enables only error
     * and fatal.
     */
    int levelMask;
    
    LevelMaskLogger(int levelMask) {
        this.levelMask = levelMask;
    }
    
    protected boolean isLevelEnabled(LoggingHandle loggingHandle, String level) {
        if (DEBUG_LEVEL.equals(level)) {
            if ((levelMask & DEBUG_MASK) > 0) {
                return(true);
            }
        }
        if (INFO_LEVEL.equals(level)) {
            if ((levelMask & INFO_MASK) > 0) {
                return(true);
            }
        }
        if (WARN_LEVEL.equals(level)) {
            if ((levelMask & WARN_MASK) > 0) {
                return(true);
            }
        }
        if (ERROR_LEVEL.equals(level)) {
            if ((levelMask & ERROR_MASK) > 0) {
                return(true);
            }
        }
        if (FATAL_LEVEL.equals(level)) {
            if ((levelMask & FATAL_MASK) > 0) {
                return(true);
            }
        }
        // Levels whose bit is clear, and unknown or null level names, count as disabled.
        return(false);
    }

}
