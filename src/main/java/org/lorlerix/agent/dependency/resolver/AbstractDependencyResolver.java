/*
 * Defines what each package-type resolver supplies to Main: glob patterns for bom files and for
 * folders to skip, the resolution step itself, and the hooks for recommending config flags from
 * the files found. Main scans the folder with getBomPattern as includes and getExcludes plus
 * getLanguageExcludes as excludes. It then hands the sorted absolute paths to resolveDependencies.
 * The recommendation pass runs before all this, on the files matched by getRecommendationIncludes.
 */
package org.lorlerix.agent.dependency.resolver;

import java.io.File;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.plexus.util.SelectorUtils;
import org.lorlerix.agent.api.model.DependencyType;
import org.lorlerix.config.enums.ViaLanguage;
import org.lorlerix.modules.ResolutionResult;
import org.lorlerix.utils.FailErrorLevelHandler;

/**
 * The base of the agent's resolvers: what to scan, how to resolve the bom files found, and what to recommend.
 */
public abstract class AbstractDependencyResolver {

    /* --- Protected members --- */

    protected FailErrorLevelHandler failErrorLevelHandler;

    /* --- Abstract methods --- */

    protected abstract ResolutionResult resolveDependencies(String projectFolder, String topLevelFolder, Set<String> bomFiles);

    public abstract Collection<String> getExcludes();

    protected abstract DependencyType getDependencyType();

    public abstract String getDependencyTypeName();

    public abstract String[] getBomPattern();

    public abstract Collection<String> getManifestFiles();

    protected abstract Collection<String> getLanguageExcludes();

    public abstract Collection<String> getSourceFileExtensions();

    public abstract String[] getValidateCommandParams();

    public abstract Collection<String> getRecommendationIncludes();

    /**
     * Main calls this before resolution, with the sorted absolute paths matched by
     * getRecommendationIncludes and no excludes, and with the user's config map.
     */
    public abstract void recommendationHandler(Set<String> filesSet, Map<String, Object> params);

    public abstract boolean isEuaSupported();

    public abstract Set<String> getEuaExtensions();

    public abstract boolean checkEuaPreConditionFailures();

    public abstract ViaLanguage euaLanguage();

    /* --- Protected methods --- */

    /**
     * True when the file matches none of the excludes of the scan. The leading separator of an absolute path is
     * dropped, since the Ant-style patterns start with "**".
     */
    protected boolean isExcludedTargetFolder(String file) {
        String path = StringUtils.removeStart(file, File.separator);
        return Stream.concat(getExcludes().stream(), getLanguageExcludes().stream())
                .noneMatch(pattern -> SelectorUtils.matchPath(pattern, path));
    }
}
