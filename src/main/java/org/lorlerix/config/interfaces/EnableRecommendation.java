/*
 * Runtime marker on a resolver class, checked by Main through reflection.
 */
package org.lorlerix.config.interfaces;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a resolver whose config flags, all starting with the prefix, are recommended from the scanned files.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface EnableRecommendation {
    /**
     * Main checks only that the annotation is present before running the recommendation pass.
     */
    String prefix();
}
