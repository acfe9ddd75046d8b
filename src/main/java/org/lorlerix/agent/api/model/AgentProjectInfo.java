/*
 * Holds the dependencies resolved for one project; ResolutionResult maps it to its bom file and
 * Main prints it as a tree.
 */
package org.lorlerix.agent.api.model;

import java.util.LinkedList;
import java.util.List;

/**
 * A project found by a resolver, with the dependencies of its bom file.
 */
public class AgentProjectInfo {

    /* --- Private members --- */

    private List<DependencyInfo> dependencies = new LinkedList<>();

    /* --- Getters / Setters --- */

    public List<DependencyInfo> getDependencies() {
        // Returns the live list, so callers add to it in place.
        return dependencies;
    }

    public void setDependencies(List<DependencyInfo> dependencies) {
        this.dependencies = dependencies;
    }
}
