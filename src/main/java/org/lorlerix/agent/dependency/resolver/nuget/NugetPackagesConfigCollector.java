/*
 * Reads a packages.config as an XML tree and creates one DependencyInfo per package element that
 * has both an id and a version. For each package it looks under the packages directory for the
 * .nupkg in either restore layout. When that file exists, its SHA-1 becomes both the sha1 field
 * and the SHA1 checksum, and its absolute path becomes the system path. Each entry is tied to
 * bomFile, while configPath is the file parsed.
 */
package org.lorlerix.agent.dependency.resolver.nuget;

import java.io.File;
import java.nio.file.Paths;
import java.util.LinkedList;
import java.util.List;

import com.fasterxml.jackson.databind.JsonNode;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.lorlerix.agent.api.model.ChecksumType;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.dependency.resolver.nuget.model.csproj.Csproj;
import org.lorlerix.agent.hash.HashCalculator;
import org.lorlerix.utils.logger.LoggerFactory;

/**
 * Turns the packages of a packages.config into NuGet DependencyInfo entries, with the SHA-1 of each package that a
 * restore put into the packages directory.
 */
public class NugetPackagesConfigCollector {

    /* --- Static members --- */

    private static final Logger logger = LoggerFactory.getLogger(NugetPackagesConfigCollector.class);

    private static final String NUPKG = ".nupkg";

    /* --- Private members --- */

    private NugetCsprojCollector csprojCollector = new NugetCsprojCollector();
    private HashCalculator hashCalculator = new HashCalculator();

    /* --- Public methods --- */

    public List<DependencyInfo> collectPackagesConfig(Csproj csproj, String configPath, String bomFile, String packagesDirectory) {
        logger.debug("NugetPackagesConfigCollector - collectPackagesConfig - START - config: {}", configPath);
        JsonNode packagesConfig = NugetParser.parseXml(configPath, JsonNode.class);
        if (packagesConfig == null) {
            // Null, not an empty list, tells the caller the file could not be read or parsed.
            return null;
        }

        List<DependencyInfo> packagesDependencies = new LinkedList<>();
        // A file with one package element and one with many both yield a flat list here.
        for (JsonNode pkg : NugetParser.findElements(packagesConfig, "package")) {
            String id = pkg.path("id").asText();
            String version = pkg.path("version").asText();
            // A package missing either attribute is skipped, since asText of a missing node is
            // empty.
            if (StringUtils.isNotBlank(id) && StringUtils.isNotBlank(version)) {
                DependencyInfo dependencyInfo = csprojCollector.buildDependencyInfo(id, version, bomFile);
                addRestoredPackage(dependencyInfo, id, version, packagesDirectory);
                packagesDependencies.add(dependencyInfo);
            }
        }

        logger.debug("NugetPackagesConfigCollector - collectPackagesConfig - END - result size: {}", packagesDependencies.size());
        return packagesDependencies;
    }

    /* --- Private methods --- */

    private void addRestoredPackage(DependencyInfo dependencyInfo, String id, String version, String packagesDirectory) {
        // nuget restores into "<id>.<version>/", dotnet into "<id lower-case>/<version>/"
        String nugetName = id + "." + version;
        String dotnetId = id.toLowerCase();
        // For id Demo.Lib and version 1.2.3 this checks Demo.Lib.1.2.3/Demo.Lib.1.2.3.nupkg, then
        // demo.lib/1.2.3/demo.lib.1.2.3.nupkg, under packagesDirectory.
        File[] nupkgFiles = {
                Paths.get(packagesDirectory, nugetName, nugetName + NUPKG).toFile(),
                Paths.get(packagesDirectory, dotnetId, version, dotnetId + "." + version + NUPKG).toFile()};
        for (File nupkg : nupkgFiles) {
            if (nupkg.isFile()) {
                try {
                    // The hash is computed before any setter runs, so a failure leaves sha1, the
                    // checksum and the path all unchanged.
                    String sha1 = hashCalculator.calculateSha1(nupkg);
                    dependencyInfo.setSha1(sha1);
                    dependencyInfo.addChecksum(ChecksumType.SHA1, sha1);
                    dependencyInfo.setSystemPath(nupkg.getAbsolutePath());
                } catch (Exception e) {
                    logger.debug("NugetPackagesConfigCollector - Failed calculating Sha1 for {}", nupkg, e);
                }
                // Returns after the first file that exists even if hashing failed, so the second
                // layout is then not tried; with neither file present, nothing is set.
                return;
            }
        }
    }
}
