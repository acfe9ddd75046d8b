/*
 * Kinds of checksum a DependencyInfo keeps, one value per kind in its EnumMap.
 */
package org.lorlerix.agent.api.model;

public enum ChecksumType {
    SHA1,
    ADDITIONAL_SHA1
}
