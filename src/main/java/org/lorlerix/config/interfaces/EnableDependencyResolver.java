/*
 * Runtime annotation on a resolver class, read by Main through reflection.
 */
package org.lorlerix.config.interfaces;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the config flag that must be true for the resolver to run.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface EnableDependencyResolver {
    /**
     * Main runs the resolver only when this config key maps to Boolean true.
     */
    String enableFlags();
}
