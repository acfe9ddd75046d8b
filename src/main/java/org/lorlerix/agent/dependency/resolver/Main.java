/*
 * Runs the NuGet resolver over one folder from the command line and prints what it finds. The
 * optional properties file becomes a config map, used in a fixed order: the fail level first, then
 * an optional recommendation pass on a copy with absent flags off, then the enable check. That
 * check turns absent flags off in the config itself before the resolver is built from it. The scan
 * uses the plexus DirectoryScanner, and stdout gets one block per project, sorted by bom path.
 */
package org.lorlerix.agent.dependency.resolver;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.plexus.util.DirectoryScanner;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.dependency.resolver.nuget.NugetDependencyResolver;
import org.lorlerix.config.interfaces.EnableDependencyResolver;
import org.lorlerix.config.interfaces.EnableRecommendation;
import org.lorlerix.modules.ResolutionResult;
import org.lorlerix.utils.FailErrorLevelHandler;

/**
 * The start of the agent: {@code java -jar <jar> <folder> [config.properties]} resolves the NuGet dependencies of
 * the folder and prints each project with its dependency tree. Logs go to stderr.
 */
public class Main {

    /* --- Static members --- */

    private static final String[] NUGET_FLAGS = {"nuget.resolveDependencies", "nuget.resolveCsProjFiles",
            "nuget.resolveNuspecFiles", "nuget.resolvePackagesConfigFiles", "nuget.resolveAssetsFiles",
            "nuget.ignoreSourceFiles", "nuget.runPreStep", "nuget.restoreDependencies"};

    /* --- Main --- */

    public static void main(String[] args) throws IOException {
        // A missing or non-directory first argument ends the run with status 1 before any config
        // is read.
        if (args.length == 0 || !new File(args[0]).isDirectory()) {
            System.err.println("Usage: java -jar <jar> <folder> [config.properties]");
            System.exit(1);
        }
        String folder = new File(args[0]).getAbsolutePath();
        Map<String, Object> config = readConfig(args.length > 1 ? args[1] : null);
        // An absent key gives the text "null", which is not ALL, so stage failures then only warn.
        FailErrorLevelHandler.getInstance().setFailErrorLevel(String.valueOf(config.get("failErrorLevel")));

        // The recommendation switches on the flags for what the folder holds, in the user's config, where keys the
        // user set stay as set. The resolver it runs on has every absent flag off.
        if (NugetDependencyResolver.class.isAnnotationPresent(EnableRecommendation.class)) {
            // The copy keeps the absent-flag defaults out of the map that recommendationHandler
            // receives.
            AbstractDependencyResolver recommender = new NugetDependencyResolver(withAbsentFlagsOff(new HashMap<>(config)));
            recommender.recommendationHandler(scan(folder, recommender.getRecommendationIncludes(), List.of()), config);
        }

        String enableFlag = NugetDependencyResolver.class.getAnnotation(EnableDependencyResolver.class).enableFlags();
        // Only a Boolean true passes: a value such as "yes" stays a string and turns the resolver
        // off. This call also writes false for every absent flag into config.
        if (!Boolean.TRUE.equals(withAbsentFlagsOff(config).get(enableFlag))) {
            System.out.println("The NuGet resolver is off: " + enableFlag + " is not true");
            return;
        }
        AbstractDependencyResolver resolver = new NugetDependencyResolver(config);
        // A new list, so adding the language excludes leaves the collection the resolver returned
        // unchanged.
        Collection<String> excludes = new LinkedList<>(resolver.getExcludes());
        excludes.addAll(resolver.getLanguageExcludes());
        Set<String> bomFiles = scan(folder, Arrays.asList(resolver.getBomPattern()), excludes);
        // The scanned folder serves as both the project folder and the top-level folder.
        ResolutionResult result = resolver.resolveDependencies(folder, folder, bomFiles);

        System.out.println(resolver.getDependencyTypeName() + " dependencies of " + result.getTopLevelFolder());
        // Entries are sorted by bom file Path, so the output order does not depend on the map's
        // iteration order.
        result.getResolvedProjects().entrySet().stream()
                .sorted(Map.Entry.comparingByValue())
                .forEach(project -> {
                    System.out.println(project.getValue());
                    printDependencies(project.getKey().getDependencies(), "  ");
                });
    }

    /* --- Private methods --- */

    private static Map<String, Object> readConfig(String configFile) throws IOException {
        Properties properties = new Properties();
        if (configFile != null) {
            try (Reader reader = new FileReader(configFile)) {
                properties.load(reader);
            }
        }
        // "true" and "false", in any case, become Booleans; other values stay strings.
        Map<String, Object> config = new HashMap<>();
        properties.stringPropertyNames().forEach(key -> {
            String value = properties.getProperty(key).trim();
            boolean flag = "true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value);
            // For example, "TRUE " becomes Boolean.TRUE after trimming, while "ALL" and "1" stay
            // strings.
            config.put(key, flag ? (Object) Boolean.valueOf(value) : value);
        });
        return config;
    }

    private static Map<String, Object> withAbsentFlagsOff(Map<String, Object> config) {
        for (String flag : NUGET_FLAGS) {
            // putIfAbsent keeps every value the user set, including a string; the map is changed
            // in place and returned.
            config.putIfAbsent(flag, false);
        }
        return config;
    }

    private static Set<String> scan(String folder, Collection<String> includes, Collection<String> excludes) {
        DirectoryScanner scanner = new DirectoryScanner();
        scanner.setBasedir(folder);
        scanner.setIncludes(includes.toArray(new String[0]));
        scanner.setExcludes(excludes.toArray(new String[0]));
        scanner.scan();
        // The scanner reports paths relative to the base folder; they are joined back onto it, and
        // the TreeSet sorts them and drops duplicates.
        return Arrays.stream(scanner.getIncludedFiles())
                .map(file -> Paths.get(folder, file).toString())
                .collect(Collectors.toCollection(TreeSet::new));
    }

    private static void printDependencies(List<DependencyInfo> dependencies, String indent) {
        for (DependencyInfo dependency : dependencies) {
            // Falls back to the additional SHA-1 when the main one is null or blank; null pieces
            // print as the word null.
            String sha1 = StringUtils.defaultIfBlank(dependency.getSha1(), dependency.getAdditionalSha1());
            System.out.println(indent + String.join(" ", dependency.getArtifactId(), dependency.getVersion(), sha1, dependency.getSystemPath()));
            printDependencies(dependency.getChildren(), indent + "  ");
        }
    }
}
