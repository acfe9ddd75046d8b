package org.lorlerix.config.enums;

/**
 * The languages of the EUA analysis. The NuGet resolver supports none of them.
 */
public enum ViaLanguage {
}
