/*
 * Process-wide singleton holding a fail level string, set by Main and read by handleFailErrorLevel
 * on each reported failure.
 */
package org.lorlerix.utils;

import org.slf4j.Logger;

/**
 * Decides what a failed stage means: with failErrorLevel=ALL it stops the run, otherwise the run goes on.
 */
public class FailErrorLevelHandler {

    /* --- Static members --- */

    private static final String ALL = "ALL";
    /**
     * Created eagerly at class load, so getInstance always returns this same object.
     */
    private static final FailErrorLevelHandler instance = new FailErrorLevelHandler();

    /* --- Private members --- */

    private String failErrorLevel;

    /* --- Public methods --- */

    public static FailErrorLevelHandler getInstance() {
        return instance;
    }

    public void setFailErrorLevel(String failErrorLevel) {
        this.failErrorLevel = failErrorLevel;
    }

    public void handleFailErrorLevel(String message, Logger logger, String stage) {
        // A failure in any stage ends the program with exit status 1 only when the level is ALL.
        if (ALL.equalsIgnoreCase(failErrorLevel)) {
            logger.error("{} - {}", stage, message);
            System.exit(1);
        }
        logger.warn("{} - {}", stage, message);
    }
}
