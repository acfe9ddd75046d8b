/*
 * Carries one resolver's output from resolveDependencies back to Main, which reads the project map
 * and the top-level folder.
 */
package org.lorlerix.modules;

import java.nio.file.Path;
import java.util.Collection;
import java.util.Map;

import org.lorlerix.agent.api.model.AgentProjectInfo;
import org.lorlerix.agent.api.model.DependencyType;

/**
 * What one resolver found: each project with its bom file, and the excludes the scan used.
 */
public class ResolutionResult {

    /* --- Private members --- */

    private Map<AgentProjectInfo, Path> resolvedProjects;
    private Collection<String> excludes;
    private DependencyType dependencyType;
    private String topLevelFolder;

    /* --- Constructor --- */

    public ResolutionResult(Map<AgentProjectInfo, Path> resolvedProjects, Collection<String> excludes,
                            DependencyType dependencyType, String topLevelFolder) {
        this.resolvedProjects = resolvedProjects;
        this.excludes = excludes;
        this.dependencyType = dependencyType;
        this.topLevelFolder = topLevelFolder;
    }

    /* --- Getters --- */

    public Map<AgentProjectInfo, Path> getResolvedProjects() {
        // AgentProjectInfo keeps Object's equals and hashCode, so keys are distinct per object
        // even when two projects hold equal lists; the values are bom file paths, which Main sorts
        // by.
        return resolvedProjects;
    }

    public String getTopLevelFolder() {
        return topLevelFolder;
    }
}
