/*
 * Passes logger lookups straight to slf4j's LoggerFactory; the private constructor prevents
 * instances.
 */
package org.lorlerix.utils.logger;

import org.slf4j.Logger;

/**
 * Hands out the agent's slf4j loggers.
 */
public class LoggerFactory {

    private LoggerFactory() {
    }

    public static Logger getLogger(Class<?> clazz) {
        return org.slf4j.LoggerFactory.getLogger(clazz);
    }
}
