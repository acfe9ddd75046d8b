/*
 * Turns a parsed csproj model into NuGet dependency entries. collectDependencies walks every item
 * group and handles two kinds of entry. Plain references go through resolveReference, which also
 * tries to locate the referenced .dll on disk. Package references are used directly when both
 * their Include and Version are non-blank. Both routes end in buildDependencyInfo, which fills the
 * shared fields and adds a SHA-1 computed from name, version and type by the one HashCalculator
 * the collector holds.
 */
package org.lorlerix.agent.dependency.resolver.nuget;

import java.io.File;
import java.nio.file.Paths;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.lorlerix.agent.api.model.ChecksumType;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.api.model.DependencyType;
import org.lorlerix.agent.dependency.resolver.nuget.model.csproj.Csproj;
import org.lorlerix.agent.dependency.resolver.nuget.model.csproj.ItemGroup;
import org.lorlerix.agent.dependency.resolver.nuget.model.csproj.PackageReference;
import org.lorlerix.agent.dependency.resolver.nuget.model.csproj.Reference;
import org.lorlerix.agent.hash.HashCalculator;
import org.lorlerix.utils.logger.LoggerFactory;

public class NugetCsprojCollector {

    /* --- Static members --- */

    private static final Logger logger = LoggerFactory.getLogger(NugetCsprojCollector.class);

    /* --- Private members --- */

    private HashCalculator hashCalculator;

    /* --- Constructors --- */

    public NugetCsprojCollector() {
        // One calculator is created per collector and reused for every entry it builds.
        hashCalculator = new HashCalculator();
    }

    /* --- Public methods --- */

    public List<DependencyInfo> collectDependencies(Csproj csproj, String bomFile) {
        logger.debug("NugetCsprojCollector - collectDependencies - START - bom: {}", bomFile);
        // A null return means there was no usable input, while an empty list means the item groups
        // held nothing to collect, and callers check for null.
        if (csproj == null || csproj.getItemGroups() == null) {
            logger.debug("NugetCsprojCollector - collectDependencies - END - skipping {}, null input or empty ItemGroups", bomFile);
            return null;
        }

        List<DependencyInfo> projectDependencies = new LinkedList<>();

        for (ItemGroup itemGroup : csproj.getItemGroups()) {
            List<Reference> referencesList = itemGroup.getReferences();
            if (referencesList != null) {
                for (Reference reference : referencesList) {
                    DependencyInfo resolved = resolveReference(reference, bomFile);
                    if (resolved != null) {
                        projectDependencies.add(resolved);
                    }
                }
            }

            List<PackageReference> packageReferences = itemGroup.getPackagesReference();
            if (packageReferences != null) {
                for (PackageReference pkgRef : packageReferences) {
                    String artifactId = pkgRef.getInclude();
                    String version = pkgRef.getVersion();
                    // Blank values, including whitespace-only ones, drop the entry silently.
                    // References in resolveReference are checked only for null, so empty strings
                    // pass there.
                    if (StringUtils.isNotBlank(artifactId) && StringUtils.isNotBlank(version)) {
                        projectDependencies.add(buildDependencyInfo(artifactId, version, bomFile));
                    }
                }
            }
        }

        logger.debug("NugetCsprojCollector - collectDependencies - END - result size: {}", projectDependencies.size());

        return projectDependencies;
    }

    /* --- Private methods --- */

    private DependencyInfo resolveReference(Reference reference, String bomFile) {
        // This runs before the include, version and hint path are read, so the getters return
        // whatever this call leaves in the model.
        reference.parseComplexIncludeValues();
        String artifactId = reference.getInclude();
        String version = reference.getVersion();
        String artifactPath = reference.getHintPath();

        // A reference without a version produces no entry at all.
        if (artifactId == null || version == null) {
            return null;
        }

        DependencyInfo result = buildDependencyInfo(artifactId, version, bomFile);

        // Only .dll hint paths are looked up on disk. Any other hint path leaves the system path
        // as the bom file, as set by buildDependencyInfo.
        if (artifactPath != null && artifactPath.endsWith(".dll")) {
            // check if the artifact path is relative or wrong
            File artifactFile = new File(artifactPath);
            // A relative path is first tried against the process working directory. If that finds
            // no file, the path is joined to the csproj's folder. For example, bom
            // /src/App/App.csproj with hint lib/X.dll becomes /src/App/lib/X.dll.
            if (!artifactFile.isFile()) {
                // resolve the path relative to the bom file's folder
                String bomParent = Paths.get(bomFile).getParent().toAbsolutePath().toString();
                artifactFile = new File(Paths.get(bomParent, artifactPath).toUri());
            }
            if (artifactFile.isFile()) {
                // A found file replaces the bom-file system path and maps the hint path, as
                // written, to its absolute location.
                result.setSystemPath(artifactFile.getAbsolutePath());
                result.getDependencyModulesToPaths().put(artifactPath, artifactFile.getAbsolutePath());
            } else {
                logger.debug("NugetCsprojCollector - resolveReference - could not find the file referenced by: {}", artifactPath);
            }
        }
        return result;
    }

    /**
     * The artifact id is used as both group id and artifact id. The system path defaults to the
     * bom file. The other collectors build their entries here too.
     */
    DependencyInfo buildDependencyInfo(String artifactId, String version, String bomFile) {
        DependencyInfo dependencyInfo = new DependencyInfo(artifactId, artifactId, version);
        dependencyInfo.setDependencyFile(bomFile);
        dependencyInfo.setDependencyType(DependencyType.NUGET);
        dependencyInfo.setSystemPath(bomFile);

        try {
            // The name is lower-cased first, so "Newtonsoft.Json" and "newtonsoft.json" give the
            // same hash.
            String additionalSha1 = hashCalculator.calculateSha1ByNameVersionAndType(artifactId.toLowerCase(), version, DependencyType.NUGET);
            dependencyInfo.setAdditionalSha1(additionalSha1);
            dependencyInfo.addChecksum(ChecksumType.ADDITIONAL_SHA1, additionalSha1);
        } catch (Exception e) {
            logger.debug("NugetCsprojCollector - Failed calculating AdditionalSha1 for {} {}", artifactId, version, e);
        }
        return dependencyInfo;
    }
}
