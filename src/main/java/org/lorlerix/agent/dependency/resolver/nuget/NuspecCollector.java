/*
 * Parses a nuspec into a JsonNode tree and gathers every dependency element under
 * metadata/dependencies, whether listed directly or inside framework groups. Each version range is
 * reduced to a single version before the entry is built, and entries missing an id or a version
 * are dropped.
 */
package org.lorlerix.agent.dependency.resolver.nuget;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.utils.logger.LoggerFactory;

/**
 * Turns the dependencies of a .nuspec into NuGet DependencyInfo entries.
 */
public class NuspecCollector {

    /* --- Static members --- */

    private static final Logger logger = LoggerFactory.getLogger(NuspecCollector.class);

    /* --- Private members --- */

    private NugetCsprojCollector csprojCollector = new NugetCsprojCollector();

    /* --- Public methods --- */

    public List<DependencyInfo> collectDependencies(String nuspecPath) {
        logger.debug("NuspecCollector - collectDependencies - START - nuspec: {}", nuspecPath);
        // XmlMapper drops the root element's name, so paths start at its children, such as
        // metadata.
        JsonNode nuspec = NugetParser.parseXml(nuspecPath, JsonNode.class);
        if (nuspec == null) {
            return null;
        }

        // The dependencies stand directly under <dependencies> or inside a <group> for each target framework.
        // One entry is kept for each id and version.
        Map<String, DependencyInfo> nuspecDependencies = new LinkedHashMap<>();
        for (JsonNode dependency : NugetParser.findElements(nuspec.path("metadata").path("dependencies"), "dependency")) {
            String id = dependency.path("id").asText();
            String version = firstWrittenBound(dependency.path("version").asText());
            if (StringUtils.isNotBlank(id) && StringUtils.isNotBlank(version)) {
                // The key is case-sensitive: Demo.Lib/1.0 and demo.lib/1.0 give two entries, while
                // the same pair in two groups gives one, built from the first.
                nuspecDependencies.computeIfAbsent(id + "/" + version, key -> csprojCollector.buildDependencyInfo(id, version, nuspecPath));
            }
        }

        logger.debug("NuspecCollector - collectDependencies - END - result size: {}", nuspecDependencies.size());
        return new LinkedList<>(nuspecDependencies.values());
    }

    /* --- Private methods --- */

    private String firstWrittenBound(String version) {
        // A range such as "[1.0, 2.0)" or "(,3.0]" gives its first bound that is written; a plain version stays.
        return Arrays.stream(StringUtils.strip(version, "[]()").split(","))
                .map(String::trim)
                .filter(StringUtils::isNotBlank)
                .findFirst()
                .orElse(version);
    }
}
