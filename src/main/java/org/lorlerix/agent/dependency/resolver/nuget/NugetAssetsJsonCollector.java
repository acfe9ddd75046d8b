/*
 * Builds a dependency tree from a restore's assets JSON. The direct package names come from every
 * framework under project, lower-cased. Each target is then indexed by lower-cased package name,
 * and each direct name found there seeds a recursive walk through the package's own dependencies
 * inside that same target. Results are keyed by the full Name/Version key, so duplicates across
 * targets collapse while differing versions stay separate.
 */
package org.lorlerix.agent.dependency.resolver.nuget;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.dependency.resolver.nuget.model.csproj.Csproj;
import org.lorlerix.utils.logger.LoggerFactory;

/**
 * Turns the packages that a restore wrote into obj/project.assets.json into a tree of NuGet DependencyInfo
 * entries: the project's direct packages, each with its own dependencies as children.
 */
public class NugetAssetsJsonCollector {

    /* --- Static members --- */

    private static final Logger logger = LoggerFactory.getLogger(NugetAssetsJsonCollector.class);

    /* --- Private members --- */

    private NugetCsprojCollector csprojCollector = new NugetCsprojCollector();

    /* --- Public methods --- */

    public List<DependencyInfo> collectDependencies(Csproj csproj, String assetsPath, String csprojPath) {
        logger.debug("NugetAssetsJsonCollector - collectDependencies - START - assets: {}", assetsPath);
        JsonNode assets;
        try {
            assets = new ObjectMapper().readTree(new File(assetsPath));
        } catch (IOException e) {
            logger.warn("NugetAssetsJsonCollector - collectDependencies - could not parse {}: {}", assetsPath, e.getMessage());
            // Null here marks an unreadable file; a readable file lacking project or targets
            // yields an empty list instead, since path returns a missing node that iterates as
            // empty.
            return null;
        }

        // The direct packages are named under the dependencies of each of the project's frameworks.
        Set<String> directNames = new LinkedHashSet<>();
        for (JsonNode framework : assets.path("project").path("frameworks")) {
            // Lower-casing lets "demo.lib" under a framework match the "Demo.Lib/1.2.3" key of a
            // target.
            framework.path("dependencies").fieldNames().forEachRemaining(name -> directNames.add(name.toLowerCase()));
        }

        // Each target holds the resolved packages as "<Name>/<Version>" entries. One entry is kept for each name
        // and version across the targets.
        Map<String, DependencyInfo> assetsDependencies = new LinkedHashMap<>();
        for (JsonNode target : assets.path("targets")) {
            Map<String, String> packageKeys = new HashMap<>();
            target.fields().forEachRemaining(entry -> {
                // Entries of any other type are skipped; if one name appeared twice in a target,
                // the later key would win.
                if ("package".equals(entry.getValue().path("type").asText())) {
                    packageKeys.put(StringUtils.substringBefore(entry.getKey(), "/").toLowerCase(), entry.getKey());
                }
            });
            for (String name : directNames) {
                String key = packageKeys.get(name);
                if (key != null) {
                    // For example, Demo.Lib/1.2.3 in two targets is built once, from the first
                    // target, while Demo.Lib/1.2.3 and Demo.Lib/2.0.0 give two entries.
                    assetsDependencies.computeIfAbsent(key, k -> buildPackageTree(target, packageKeys, k, csprojPath));
                }
            }
        }

        logger.debug("NugetAssetsJsonCollector - collectDependencies - END - direct packages: {}", assetsDependencies.size());
        return new LinkedList<>(assetsDependencies.values());
    }

    /* --- Private methods --- */

    private DependencyInfo buildPackageTree(JsonNode target, Map<String, String> packageKeys, String key, String csprojPath) {
        // The name and version are the parts before and after the first slash of the key.
        DependencyInfo dependencyInfo = csprojCollector.buildDependencyInfo(
                StringUtils.substringBefore(key, "/"), StringUtils.substringAfter(key, "/"), csprojPath);
        // A dependency's resolved version is the one of its package entry in the same target.
        target.path(key).path("dependencies").fieldNames().forEachRemaining(name -> {
            String childKey = packageKeys.get(name.toLowerCase());
            // A dependency with no package entry in the target is left out, and a package shared
            // by two parents is built again under each parent.
            if (childKey != null) {
                dependencyInfo.getChildren().add(buildPackageTree(target, packageKeys, childKey, csprojPath));
            }
        });
        return dependencyInfo;
    }
}
