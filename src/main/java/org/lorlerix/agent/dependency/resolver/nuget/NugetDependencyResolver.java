/*
 * Resolves NuGet dependencies from .csproj, .nuspec and packages.config files, with
 * project.assets.json as an add-on to a csproj. Flags read in the constructor decide which file
 * kinds the bom patterns match and which branches resolveDependencies takes. Each bom file is sent
 * by suffix to one collector. A csproj can also pull in obj/project.assets.json and a
 * packages.config from its own folder. A standalone packages.config next to a csproj is skipped so
 * it is not read twice. Optional restore commands through the nuget or dotnet CLI run before
 * parsing, and their failures go to the fail-error-level handler. Every bom that yields
 * dependencies becomes one project in the result.
 */
package org.lorlerix.agent.dependency.resolver.nuget;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.lorlerix.agent.api.model.AgentProjectInfo;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.api.model.DependencyType;
import org.lorlerix.agent.dependency.resolver.AbstractDependencyResolver;
import org.lorlerix.agent.dependency.resolver.nuget.model.csproj.Csproj;
import org.lorlerix.agent.utils.DependencyInfoUtils;
import org.lorlerix.config.enums.ViaLanguage;
import org.lorlerix.config.interfaces.EnableDependencyResolver;
import org.lorlerix.config.interfaces.EnableRecommendation;
import org.lorlerix.modules.ResolutionResult;
import org.lorlerix.utils.FailErrorLevelHandler;
import org.lorlerix.utils.OsUtils;
import org.lorlerix.utils.cli.Cli;
import org.lorlerix.utils.files.FilesUtils;
import org.lorlerix.utils.files.TempFolders;
import org.lorlerix.utils.logger.LoggerFactory;

/**
 * These annotations tie the resolver to the "nuget" recommendation prefix and to the
 * nuget.resolveDependencies enable flag.
 */
@EnableRecommendation(prefix = "nuget")
@EnableDependencyResolver(enableFlags = "nuget.resolveDependencies")
public class NugetDependencyResolver extends AbstractDependencyResolver {

    /* --- Static members --- */

    private static final Logger logger = LoggerFactory.getLogger(NugetDependencyResolver.class);

    private static final String CSHARP = ".cs";
    private static final String CSPROJ = ".csproj";
    private static final String NUSPEC = ".nuspec";
    private static final String HELP_PARAMETER = "help";
    private static final String RESTORE = "restore";
    private static final String PACKAGES_CONFIG = "packages.config";
    private static final String ASSETS_JSON = "project.assets.json";

    /**
     * One message is shared by every restore failure reported to the fail-error-level handler.
     */
    private static final String PRE_STEP_ERROR_MSG = "nuget.runPreStep=true but the pre-step failed";

    /* --- Private members --- */

    private String preferredCommand;

    /**
     * When set, getExcludes also excludes .cs files.
     */
    private boolean ignoreSourceFiles;
    /**
     * When set, a restore runs before reading an assets file or a packages.config.
     */
    private boolean restoreDependencies;
    /**
     * When set, a restore runs before each csproj is parsed, and also before a packages.config is
     * read.
     */
    private boolean runPreStep;
    /**
     * This is the folder passed to the restore command's packages option and to the
     * packages.config collector.
     */
    private String packagesDirectory;

    /**
     * Each of these flags controls both the bom patterns and the dispatch branch for its file
     * kind.
     */
    private boolean resolveNuspec;
    private boolean resolveCsproj;
    private boolean resolvePkgConfig;
    private boolean resolveAssets;

    private NugetParser nugetParser;
    private NugetAssetsJsonCollector assetsCollector;
    private NugetCsprojCollector csprojCollector;
    private NugetPackagesConfigCollector packagesCollector;
    private NuspecCollector nuspecCollector;

    /* --- Constructor --- */

    public NugetDependencyResolver(Map<String, Object> properties) {
        // read dot net configuration flags
        this.ignoreSourceFiles = (Boolean) properties.get("nuget.ignoreSourceFiles");
        // Every key read here must hold a Boolean, because casting and unboxing a missing value
        // throws a NullPointerException.
        this.restoreDependencies = (Boolean) properties.get("nuget.restoreDependencies");
        this.runPreStep = (Boolean) properties.get("nuget.runPreStep");
        this.packagesDirectory = (String) properties.get("nuget.packagesDirectory");
        this.resolveNuspec = (Boolean) properties.get("nuget.resolveNuspecFiles");
        this.resolveCsproj = (Boolean) properties.get("nuget.resolveCsProjFiles");
        this.resolvePkgConfig = (Boolean) properties.get("nuget.resolvePackagesConfigFiles");
        this.resolveAssets = (Boolean) properties.get("nuget.resolveAssetsFiles");
        String preferredEnv = (String) properties.get("nuget.preferredEnvironment");

        // failErrorLevelHandler is an inherited field. It is set to the shared instance that every
        // restore failure below reports to.
        failErrorLevelHandler = FailErrorLevelHandler.getInstance();

        nugetParser = new NugetParser();
        assetsCollector = new NugetAssetsJsonCollector();
        csprojCollector = new NugetCsprojCollector();
        packagesCollector = new NugetPackagesConfigCollector();
        nuspecCollector = new NuspecCollector();

        // This must run before any restore, because every command array starts with
        // preferredCommand.
        setPreferredCommand(preferredEnv);

        // Without a configured packages directory, a fresh temp folder is created. A configured
        // one that does not exist yet is also added to the folders for deletion, so it is handled
        // like the temp one; an existing one is the user's and is kept.
        if (StringUtils.isBlank(packagesDirectory)) {
            packagesDirectory = new FilesUtils().createTmpFolder(false, TempFolders.UNIQUE_DOTNET_TEMP_FOLDER);
        } else if (!new File(packagesDirectory).exists()) {
            TempFolders.getInstance().addFolderForDeletion(packagesDirectory);
        }
    }

    /* --- Override methods --- */

    @Override
    protected ResolutionResult resolveDependencies(String projectFolder, String topLevelFolder, Set<String> bomFiles) {
        logger.debug("NugetDependencyResolver - resolveDependencies - START");
        // Each bom file that yields dependencies becomes its own project, keyed to the bom's path.
        Map<AgentProjectInfo, Path> projectsMap = new HashMap<>();

        for (String bomFile : bomFiles) {
            List<DependencyInfo> allDependencies = new LinkedList<>();

            // A file enters at most one branch. A file whose kind is disabled adds nothing and is
            // then dropped by the empty check below.
            if (resolveCsproj && bomFile.endsWith(CSPROJ)) {
                resolveCsproj(bomFile, allDependencies);
            } else if (resolveNuspec && bomFile.endsWith(NUSPEC)) {
                List<DependencyInfo> nuspecDependencyInfo = nuspecCollector.collectDependencies(bomFile);
                if (nuspecDependencyInfo != null){
                    allDependencies.addAll(nuspecDependencyInfo);
                }
            }  else if (resolvePkgConfig && bomFile.endsWith(PACKAGES_CONFIG)) {
                // Passing null for the csproj marks this as a standalone packages.config, which
                // turns on the duplicate check in resolvePackagesConfig.
                List<DependencyInfo> packagesDependencies = resolvePackagesConfig(null, bomFile);
                if (packagesDependencies != null) {
                    allDependencies.addAll(packagesDependencies);
                }
            }

            // A bom with no dependencies is left out of the result instead of becoming an empty
            // project.
            if (allDependencies.isEmpty()) {
                logger.warn("NugetDependencyResolver - resolveDependencies - skipping {}, no dependencies found!", bomFile);
                continue;
            }
            AgentProjectInfo agentProjectInfo = new AgentProjectInfo();
            agentProjectInfo.setDependencies(allDependencies);
            projectsMap.put(agentProjectInfo, Paths.get(bomFile));
        }

        ResolutionResult rs = new ResolutionResult(projectsMap, getExcludes(), DependencyType.NUGET, topLevelFolder);
        logger.debug("NugetDependencyResolver - resolveDependencies - END");
        return rs;
    }

    @Override
    public Collection<String> getExcludes() {
        List<String> excludes = new LinkedList<>();
        // Csproj files anywhere under a MigrationBackup folder are always excluded. The separator
        // follows the running OS.
        excludes.add("**/MigrationBackup" + OsUtils.SYS_FILE_SEPARATOR + "**/*" + CSPROJ);
        if (ignoreSourceFiles) {
            excludes.add("**/*" + CSHARP);
        }
        return excludes;
    }

    @Override
    protected DependencyType getDependencyType() {
        return DependencyType.NUGET;
    }

    @Override
    public String getDependencyTypeName() {
        return DependencyType.NUGET.name();
    }

    @Override
    public String[] getBomPattern() {
        // The patterns mirror the three resolve flags. With all three off, the array is empty and
        // no bom files match.
        List<String> patterns = new LinkedList<>();

        if (resolveCsproj) {
            patterns.add("**/*" + CSPROJ);
        }
        if (resolveNuspec) {
            patterns.add("**/*" + NUSPEC);
        }
        if (resolvePkgConfig) {
            patterns.add("**/" + PACKAGES_CONFIG);
        }
        return patterns.toArray(new String[0]);
    }

    @Override
    public Collection<String> getManifestFiles() {
        List<String> resultManifestFiles = new LinkedList<>();
        if (resolveCsproj) {
            resultManifestFiles.add(CSPROJ);
        }
        if (resolveNuspec) {
            resultManifestFiles.add(NUSPEC);
        }
        if (resolvePkgConfig) {
            resultManifestFiles.add(PACKAGES_CONFIG);
        }
        return resultManifestFiles;
    }

    @Override
    protected Collection<String> getLanguageExcludes() {
        return new ArrayList<>();
    }

    @Override
    public Collection<String> getSourceFileExtensions() {
        // Compiled .dll files and C# sources both count as source files for this resolver.
        return new ArrayList<>(Arrays.asList(".dll", CSHARP));
    }

    @Override
    public String[] getValidateCommandParams() {
        // A validation command (for example "nuget help") is only returned on Windows. Everywhere
        // else the array is empty.
        if (OsUtils.isWindows()) {
            return new String[]{preferredCommand, HELP_PARAMETER};
        }
        return new String[]{};
    }

    @Override
    public Collection<String> getRecommendationIncludes(){
        // Unlike getBomPattern, these includes do not depend on any flag, so recommendation sees
        // every related file kind.
        List<String> includes = new LinkedList<>();
        includes.add("**/*"+NUSPEC);
        includes.add("**/*"+CSPROJ);
        includes.add("**/*"+CSHARP);
        includes.add("**/"+ASSETS_JSON);
        includes.add("**/"+PACKAGES_CONFIG);
        return includes;
    }

    @Override
    public void recommendationHandler(Set<String> filesSet, Map<String, Object> params) {
        // this resolver relies on '.cs' files
        // if there are no '.cs' files in the scan, no recommendation should be printed. In this case, we skip '.nuspec' files as well!
        Optional<String> csFileFound = filesSet.stream().filter(file -> file.endsWith(CSHARP)).findFirst();
        // Without any .cs file in the scan, no flag is recommended, even if manifests are present.
        if (!csFileFound.isPresent()) {
            return;
        }

        Optional<String> nuspecFileFound = filesSet.stream().filter(file -> file.endsWith(NUSPEC)).findFirst();
        if (nuspecFileFound.isPresent()) {
            addAndPrintIfAbsent(params, "nuget.resolveDependencies", ".NET");
            addAndPrintIfAbsent(params, "nuget.resolveNuspecFiles", NUSPEC);
        }

        // Packages.config, csproj and assets files only count when they pass the inherited
        // isExcludedTargetFolder check.
        Optional<String> pkgConfigFileFound = filesSet.stream()
                .filter(file -> file.endsWith(PACKAGES_CONFIG) && isExcludedTargetFolder(file))
                .findFirst();
        if (pkgConfigFileFound.isPresent()) {
            addAndPrintIfAbsent(params, "nuget.resolvePackagesConfigFiles", PACKAGES_CONFIG);
        }

        Optional<String> csprojFileFound = filesSet.stream()
                .filter(file -> file.endsWith(CSPROJ)
                        && isExcludedTargetFolder(file))
                .findFirst();
        if (csprojFileFound.isPresent()) {
            addAndPrintIfAbsent(params, "nuget.resolveDependencies", ".NET");
            addAndPrintIfAbsent(params, "nuget.resolveCsProjFiles", CSPROJ);

            // An assets file is only considered when a csproj was also found.
            Optional<String> assetsFileFound = filesSet.stream()
                    .filter(file -> file.endsWith(ASSETS_JSON) && isExcludedTargetFolder(file))
                    .findFirst();
            if (assetsFileFound.isPresent()) {
                addAndPrintIfAbsent(params, "nuget.resolveAssetsFiles", ASSETS_JSON);
            }
        }
    }

    private void addAndPrintIfAbsent(Map<String, Object> params, String key, String detected){
        // A key that is already present, even one explicitly set to false, is never overwritten or
        // logged again.
        if (params.containsKey(key)) {
            return;
        }
        params.put(key, true);
        logger.info("{} file/folder detected, {}:{}", detected, key, true);
    }

    /* --- Private methods --- */

    private void resolveCsproj(String bomFile, List<DependencyInfo> allDependencies) {
        logger.debug("NugetDependencyResolver - resolveCsproj - START - file: {}", bomFile);
        // The plain restore is tried first and the one with a packages directory second. A failure
        // of both is reported, but parsing still goes ahead.
        if (runPreStep) {
            boolean restoreCommandPassed = runRestoreWithoutPackagesDirectory(bomFile);
            if (!restoreCommandPassed) {
                restoreCommandPassed = runPackagesRestore(bomFile);
            }
            if (!restoreCommandPassed) {
                logger.warn("NugetDependencyResolver - resolveCsproj - Could not run restore command. Make sure nuget/detnet CLI is installed and run the command manually.");
                failErrorLevelHandler.handleFailErrorLevel(PRE_STEP_ERROR_MSG, logger, "preStep");
            }
        }
        // A null result means the file could not be parsed, so this bom contributes nothing.
        Csproj csprojXml = nugetParser.parseCsprojXml(bomFile);
        if (csprojXml == null) {
            logger.warn("NugetDependencyResolver - resolveDependencies - skipping {} due to errors parsing the file", bomFile);
            return;
        }
        List<DependencyInfo> dependencies = csprojCollector.collectDependencies(csprojXml, bomFile);
        if (dependencies != null) {
            allDependencies.addAll(dependencies);
        }

        // Assets and packages.config entries are appended after the csproj's own entries, into the
        // same list.
        if (resolveAssets) {
            List<DependencyInfo> assetsDependencies = resolveAssetsJson(csprojXml, bomFile);
            if (assetsDependencies != null) {
                allDependencies.addAll(assetsDependencies);
            }
        }
        if (resolvePkgConfig) {
            List<DependencyInfo> packagesDependencies = resolvePackagesConfig(csprojXml, bomFile);
            if (packagesDependencies != null) {
                allDependencies.addAll(packagesDependencies);
            }
        }

        logger.debug("NugetDependencyResolver - resolveCsproj - END");
    }

    private boolean runRestoreWithoutPackagesDirectory(String csprojFile) {
        Path csprojPath = Paths.get(csprojFile);
        String runDirectory = csprojPath.getParent().toAbsolutePath().toString();
        // The command runs in the csproj's folder with only its file name, e.g. "dotnet restore
        // App.csproj" in /src/App.
        String[] commandParams = new String[]{preferredCommand, RESTORE, csprojPath.getFileName().toString()};
        return runPreStepCommand(runDirectory, commandParams);
    }

    private boolean runPackagesRestore(String bomFile) {
        Path filePath = Paths.get(bomFile);
        String runDirectory = filePath.getParent().toAbsolutePath().toString();
        // There are five slots. Slot 3 is always filled, because setPreferredCommand only ever
        // yields "nuget" or "dotnet". Example: nuget restore App.csproj -PackagesDirectory
        // <packagesDirectory>.
        String[] commandParams = new String[5];
        commandParams[0] = preferredCommand;                  // nuget/dotnet
        commandParams[1] = RESTORE;
        commandParams[2] = filePath.getFileName().toString(); // file name
        if ("nuget".equals(preferredCommand)) {
            commandParams[3] = "-PackagesDirectory";
        } else if ("dotnet".equals(preferredCommand)) {
            commandParams[3] = "--packages";
        }
        commandParams[4] = packagesDirectory;                 // packages directory
        return runPreStepCommand(runDirectory, commandParams);
    }

    private boolean runPreStepCommand(String directory, String[] commandParams) {
        logger.debug("NugetDependencyResolver - runPreStepCommand - START");
        boolean restoreStatus = false;
        Cli cli = new Cli();
        List<String> lines = cli.runCmd(directory, commandParams);
        // Success needs no process error, non-empty output and at least one matching line.
        // "Restore completed in 1.2 sec" passes, while output with none of these markers counts as
        // a failure even if the process ended normally.
        if (!cli.isErrorInProcess() && lines != null && !lines.isEmpty()) {
            // the restore is considered successful only if the output shows installed/added packages or a completed restore
            restoreStatus = lines.stream().anyMatch(line -> line.trim().startsWith("Installing ") || line.trim().startsWith("Adding ") ||
                    line.trim().endsWith("installed.") || line.trim().startsWith("Restore completed"));
        }

        logger.debug("NugetDependencyResolver - runPreStepCommand - END - result: {}", restoreStatus);
        return restoreStatus;
    }

    private List<DependencyInfo> resolveAssetsJson(Csproj csproj, String csprojPath) {
        logger.debug("NugetDependencyResolver - resolveAssetsJson - START - {}", csprojPath);

        // The assets file must already exist before any restore is tried. When it is missing, no
        // restore runs for it.
        String assetsPath = extractAssetsJsonFilePath(csprojPath, csproj);
        if (assetsPath == null) {
            logger.debug("NugetDependencyResolver - resolveAssetsJson - END - assets file not found");
            return null;
        }

        if (restoreDependencies) {
            // Only the plain restore is tried here, without the packages-directory fallback.
            boolean restoreCommandPassed = runRestoreWithoutPackagesDirectory(csprojPath);
            if (!restoreCommandPassed) {
                logger.warn("NugetDependencyResolver - resolveAssetsJson - Could not run restore command. Make sure nuget/detnet CLI is installed and run the command manually.");
                failErrorLevelHandler.handleFailErrorLevel(PRE_STEP_ERROR_MSG, logger, "preStep");
            }
        }

        List<DependencyInfo> allDependencies = new LinkedList<>();
        List<DependencyInfo> dependencies = assetsCollector.collectDependencies(csproj, assetsPath, csprojPath);
        if (dependencies != null) {
            allDependencies.addAll(dependencies);
        }
        logger.debug("NugetDependencyResolver - resolveAssetsJson - END - result tree size: {}", DependencyInfoUtils.countTreeSize(allDependencies));
        return allDependencies;
    }

    private List<DependencyInfo> resolvePackagesConfig(Csproj csproj, String bomFile) {
        logger.debug("NugetDependencyResolver - resolvePackagesConfig - START - {}", bomFile);

        // A standalone packages.config is skipped when csproj resolution would already read it
        // through a csproj in the same folder.
        if (csproj == null && shouldSkipPackagesConfigParsing(bomFile)) {
            logger.debug("NugetDependencyResolver - resolvePackagesConfig - END - skipped to prevent duplicate scans {}", PACKAGES_CONFIG);
            return null;
        }

        String configPath;
        if (csproj != null) {
            // In the csproj route, only a packages.config in the csproj's own folder is used.
            configPath = extractPackagesConfigPath(bomFile);
            if (configPath == null) {
                logger.debug("NugetDependencyResolver - resolvePackagesConfig - END - {} file not found", PACKAGES_CONFIG);
                return null;
            }
        } else {
            configPath = bomFile;
        }

        // Either flag triggers the restore, and it runs on bomFile, which may be the csproj or the
        // packages.config itself.
        if (restoreDependencies || runPreStep) {
            boolean restoreCommandPassed = runPackagesRestore(bomFile);
            if (!restoreCommandPassed) {
                logger.warn("NugetDependencyResolver - resolvePackagesConfig - Could not run restore command. Make sure nuget/detnet CLI is installed and run the command manually.");
                failErrorLevelHandler.handleFailErrorLevel(PRE_STEP_ERROR_MSG, logger, "preStep");
            }
        }

        List<DependencyInfo> dependencies = packagesCollector.collectPackagesConfig(csproj, configPath, bomFile, packagesDirectory);
        if (dependencies == null) {
            logger.debug("NugetDependencyResolver - resolvePackagesConfig - no dependencies found");
        } else {
            logger.debug("NugetDependencyResolver - resolvePackagesConfig - result tree size: {}", DependencyInfoUtils.countTreeSize(dependencies));
        }
        logger.debug("NugetDependencyResolver - resolvePackagesConfig - END");
        return dependencies;
    }

    private String extractAssetsJsonFilePath(String csprojFilePath, Csproj csprojObject) {
        logger.debug("NugetDependencyResolver - extractAssetsJsonFilePath - START - {}", csprojFilePath);
        String assetsFilePath = null;

        String parentPath = Paths.get(csprojFilePath).getParent().toString();
        // Only <csproj folder>/obj/project.assets.json is checked. The csproj model passed in is
        // not consulted.
        File assetsFile = new File(Paths.get(parentPath, "obj", ASSETS_JSON).toUri());
        if (assetsFile.isFile()) {
            assetsFilePath = assetsFile.getAbsolutePath();
        }
        logger.debug("NugetDependencyResolver - extractAssetsJsonFilePath - END - result: {}", assetsFilePath);
        return assetsFilePath;
    }

    private String extractPackagesConfigPath(String csprojPath) {
        String bomParent = Paths.get(csprojPath).getParent().toAbsolutePath().toString();
        File pkgConfig = new File(Paths.get(bomParent, PACKAGES_CONFIG).toUri());
        if (pkgConfig.isFile()) {
            return pkgConfig.getAbsolutePath();
        }
        return null;
    }

    private boolean shouldSkipPackagesConfigParsing(String configPath) {
        // With csproj resolution off, a packages.config is never skipped, since nothing else would
        // read it.
        if (!resolveCsproj) {
            return false;
        }
        // check if there is any csproj in the same folder as the packages.config
        File parentDir = new File(Paths.get(configPath).getParent().toUri());

        if (parentDir.exists()) {
            // listFiles returns null on an I/O error, and that case is treated as having no csproj
            // beside the file.
            File[] files = parentDir.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.getName().endsWith(CSPROJ)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private void setPreferredCommand(String preferredEnvironment) {
        // The match ignores case, so "DotNet" selects dotnet. A null value fails equalsIgnoreCase
        // and falls through to nuget.
        if ("dotnet".equalsIgnoreCase(preferredEnvironment)) {
            preferredCommand = "dotnet";
        } else {
            // fallback for any other value, tries to use nuget
            preferredCommand = "nuget";
        }
    }

    /**
     * This resolver opts out of EUA: no extensions, no precondition failures and no language.
     */
    @Override
    public boolean isEuaSupported() {
        return false;
    }

    @Override
    public Set<String> getEuaExtensions() {
        return new HashSet<>();
    }

    @Override
    public boolean checkEuaPreConditionFailures() {
        return false;
    }

    @Override
    public ViaLanguage euaLanguage() {
        return null;
    }
}
