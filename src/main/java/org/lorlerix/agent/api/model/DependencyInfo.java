/*
 * Describes one resolved package by name and version, plus what was found for it on disk: its
 * SHA-1 values, the path of the package file, and a checksums map keyed by ChecksumType. The
 * collectors get it from their buildDependencyInfo calls and fill in hashes and paths afterwards.
 * The children list forms the tree of packages it depends on, which Main prints and
 * DependencyInfoUtils counts recursively.
 */
package org.lorlerix.agent.api.model;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * One resolved dependency, with its checksums, where it was found and the dependencies it brings.
 */
public class DependencyInfo {

    /* --- Private members --- */

    private String groupId;
    private String artifactId;
    private String version;
    private String sha1;
    private String additionalSha1;
    private String systemPath;
    private String dependencyFile;
    private DependencyType dependencyType;
    /**
     * The EnumMap keeps one checksum per type; a second addChecksum for the same type replaces the
     * first, and iteration follows the enum's order.
     */
    private Map<ChecksumType, String> checksums = new EnumMap<>(ChecksumType.class);
    private Map<String, String> dependencyModulesToPaths = new HashMap<>();
    /**
     * Filled by callers through getChildren; a package reached from two parents appears as a
     * separate object under each.
     */
    private List<DependencyInfo> children = new LinkedList<>();

    /* --- Constructor --- */

    public DependencyInfo(String groupId, String artifactId, String version) {
        this.groupId = groupId;
        this.artifactId = artifactId;
        this.version = version;
    }

    /* --- Public methods --- */

    public void addChecksum(ChecksumType checksumType, String checksum) {
        checksums.put(checksumType, checksum);
    }

    /* --- Getters / Setters --- */

    public String getArtifactId() {
        return artifactId;
    }

    public String getVersion() {
        return version;
    }

    public String getSha1() {
        return sha1;
    }

    public void setSha1(String sha1) {
        this.sha1 = sha1;
    }

    public String getAdditionalSha1() {
        return additionalSha1;
    }

    public void setAdditionalSha1(String additionalSha1) {
        this.additionalSha1 = additionalSha1;
    }

    public String getSystemPath() {
        return systemPath;
    }

    public void setSystemPath(String systemPath) {
        this.systemPath = systemPath;
    }

    public void setDependencyFile(String dependencyFile) {
        this.dependencyFile = dependencyFile;
    }

    public void setDependencyType(DependencyType dependencyType) {
        this.dependencyType = dependencyType;
    }

    public Map<String, String> getDependencyModulesToPaths() {
        return dependencyModulesToPaths;
    }

    public List<DependencyInfo> getChildren() {
        return children;
    }
}
