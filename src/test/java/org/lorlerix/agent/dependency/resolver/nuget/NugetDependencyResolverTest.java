/*
 * Exercises NugetDependencyResolver on manifests written into a JUnit temp folder. Each test turns
 * on only the flags it needs through resolver(), runs resolveDependencies through resolve(), and
 * compares the outcome as text from describe(). That text maps each sorted relative manifest path
 * to a list of "artifactId version" entries, with children in nested brackets. One string
 * therefore pins names, versions, order and tree shape.
 */
package org.lorlerix.agent.dependency.resolver.nuget;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lorlerix.agent.api.model.DependencyInfo;

class NugetDependencyResolverTest {

    /**
     * These are all the flags that resolver() writes, each as "nuget." plus the name;
     * resolveDependencies is never passed as on in these tests.
     */
    private static final String[] FLAGS = {"resolveDependencies", "resolveCsProjFiles", "resolveNuspecFiles",
            "resolvePackagesConfigFiles", "resolveAssetsFiles", "ignoreSourceFiles", "runPreStep", "restoreDependencies"};

    @TempDir
    Path dir;

    /* --- Jobs --- */

    @Test
    void csprojBecomesProjectOfPackageReferencesAndReferences() throws IOException {
        // The SDK-style project gives a version either as an attribute or as a child element; the
        // Compile item and the unversioned NoVersion reference are left out of the result.
        write("sdk/App.csproj", """
                <Project Sdk="Microsoft.NET.Sdk">
                  <ItemGroup><PackageReference Include="Newtonsoft.Json" Version="13.0.1" /></ItemGroup>
                  <PropertyGroup><TargetFramework>net6.0</TargetFramework></PropertyGroup>
                  <ItemGroup>
                    <PackageReference Include="Serilog"><Version>2.10.0</Version></PackageReference>
                    <Compile Include="A.cs" />
                    <PackageReference Include="NoVersion" />
                  </ItemGroup>
                </Project>""");
        // The legacy project takes name and version from the Include string. System has no Version
        // part and is dropped, and Gone.Lib's HintPath points at no file.
        write("legacy/Legacy.csproj", """
                <Project ToolsVersion="15.0" xmlns="http://schemas.microsoft.com/developer/msbuild/2003">
                  <ItemGroup>
                    <Reference Include="System" />
                    <Reference Include="Demo.Lib, Version=1.2.3.0, Culture=neutral, PublicKeyToken=null">
                      <HintPath>../lib/Demo.Lib.dll</HintPath>
                    </Reference>
                    <Reference Include="Gone.Lib, Version=2.0.0.0"><HintPath>Gone.Lib.dll</HintPath></Reference>
                  </ItemGroup>
                </Project>""");
        // Only Demo.Lib's HintPath is made to exist, which decides the system paths checked below.
        write("lib/Demo.Lib.dll", "");

        Map<String, List<DependencyInfo>> projects = resolve(resolver(Map.of(), "resolveCsProjFiles"), "sdk/App.csproj", "legacy/Legacy.csproj");

        assertEquals("[Newtonsoft.Json 13.0.1, Serilog 2.10.0]", describe(projects.get("sdk/App.csproj")));
        List<DependencyInfo> legacy = projects.get("legacy/Legacy.csproj");
        assertEquals("[Demo.Lib 1.2.3.0, Gone.Lib 2.0.0.0]", describe(legacy));
        // the name is lower-cased before hashing "name_version_NUGET"
        assertEquals("112db5fcaa01da580da1ce4c7d093e060db87507", legacy.get(0).getAdditionalSha1());
        // The HintPath is resolved against the csproj's folder without normalising, so the
        // "legacy/.." part stays in the expected string.
        String dll = dir.resolve("legacy/../lib/Demo.Lib.dll").toString();
        assertEquals(dll, legacy.get(0).getSystemPath());
        // The map goes from the HintPath as written to that resolved path.
        assertEquals(Map.of("../lib/Demo.Lib.dll", dll), legacy.get(0).getDependencyModulesToPaths());
        // With no dll at its HintPath, Gone.Lib falls back to the csproj's own path.
        assertEquals(dir.resolve("legacy/Legacy.csproj").toString(), legacy.get(1).getSystemPath());
    }

    @Test
    void nuspecBecomesProjectOfItsDependencies() throws IOException {
        // Both framework groups list A, yet it is reported once. A range gives its lower bound, so
        // "[1.0, 2.0)" becomes 1.0; when the lower bound is empty it gives the upper, so "(,3.0]"
        // becomes 3.0.
        write("My.nuspec", """
                <package xmlns="http://schemas.microsoft.com/packaging/2013/05/nuspec.xsd"><metadata><dependencies>
                  <group targetFramework="net45"><dependency id="A" version="[1.0, 2.0)" /><dependency id="B" version="(,3.0]" /></group>
                  <group targetFramework="net6.0"><dependency id="A" version="[1.0, 2.0)" /></group>
                </dependencies></metadata></package>""");

        assertEquals("{My.nuspec=[A 1.0, B 3.0]}", describe(resolve(resolver(Map.of(), "resolveNuspecFiles"), "My.nuspec")));
    }

    @Test
    void packagesConfigStandsAloneOrIsAppendedToTheCsprojBesideIt() throws IOException {
        // solo has no csproj, so its packages.config is a project of its own; app's
        // packages.config sits beside App.csproj.
        write("solo/packages.config", "<packages><package id=\"Solo\" version=\"1.0.0\" /></packages>");
        write("app/packages.config", "<packages><package id=\"Beside\" version=\"2.0.0\" /></packages>");
        write("app/App.csproj", "<Project><ItemGroup><PackageReference Include=\"Own\" Version=\"3.0.0\" /></ItemGroup></Project>");

        Map<String, List<DependencyInfo>> projects = resolve(resolver(Map.of(), "resolveCsProjFiles", "resolvePackagesConfigFiles"),
                "solo/packages.config", "app/packages.config", "app/App.csproj");

        // Beside is appended after App.csproj's own references, and app/packages.config does not
        // appear as a separate key.
        assertEquals("{app/App.csproj=[Own 3.0.0, Beside 2.0.0], solo/packages.config=[Solo 1.0.0]}", describe(projects));
        // No nupkg is found for Solo, so its SHA-1 stays null.
        assertNull(projects.get("solo/packages.config").get(0).getSha1());
    }

    @Test
    void restoredNupkgInDotnetLayoutGivesSha1() throws IOException {
        write("packages.config", "<packages><package id=\"Demo.Lib\" version=\"1.0.0\" /></packages>");
        // The file sits at <lower-case id>/<version>/<lower-case id>.<version>.nupkg under
        // nuget.packagesDirectory, which is where the resolver finds it.
        Path nupkg = write("packages/demo.lib/1.0.0/demo.lib.1.0.0.nupkg", "package");

        DependencyInfo restored = resolve(resolver(Map.of("nuget.packagesDirectory", dir.resolve("packages").toString()),
                "resolvePackagesConfigFiles"), "packages.config").get("packages.config").get(0);

        // the SHA-1 of "package"
        assertEquals("582681c2eae02b3f3d399c0c26d321560f6c567a", restored.getSha1());
        // The system path then points at the nupkg rather than at the manifest.
        assertEquals(nupkg.toString(), restored.getSystemPath());
    }

    @Test
    void assetsAddTheRestoredPackagesAsTree() throws IOException {
        write("App.csproj", "<Project />");
        // Top-level packages come from project.frameworks; "newtonsoft.json" still matches the
        // target Newtonsoft.Json/13.0.1, so the lookup ignores case.
        write("obj/project.assets.json", """
                {"targets": {"net6.0": {
                   "Newtonsoft.Json/13.0.1": {"type": "package", "dependencies": {"System.Memory": "4.5.0"}},
                   "System.Memory/4.5.0": {"type": "package"},
                   "Lib/1.0.0": {"type": "project"}}},
                 "project": {"frameworks": {"net6.0": {"dependencies": {"newtonsoft.json": {}, "Lib": {}}}}}}""");

        // Only App.csproj is passed, yet obj/project.assets.json beside it is read. The empty
        // csproj adds nothing itself, Lib has type project and is left out, and System.Memory
        // hangs under Newtonsoft.Json as a child.
        assertEquals("{App.csproj=[Newtonsoft.Json 13.0.1 [System.Memory 4.5.0]]}",
                describe(resolve(resolver(Map.of(), "resolveCsProjFiles", "resolveAssetsFiles"), "App.csproj")));
    }

    @Test
    void restoreFromLocalFeedGivesSha1AndFailedRestoreGoesOn() throws IOException {
        // The config clears every source and adds only the folder feed, which the copy below
        // places beside the config.
        write("ok/NuGet.Config", "<configuration><packageSources><clear /><add key=\"local\" value=\"feed\" /></packageSources></configuration>");
        Path nupkg = Paths.get("src/test/resources/feed/Demo.Lib.1.0.0.nupkg");
        Files.createDirectories(dir.resolve("ok/feed"));
        Files.copy(nupkg, dir.resolve("ok/feed/Demo.Lib.1.0.0.nupkg"));
        write("ok/packages.config", "<packages><package id=\"Demo.Lib\" version=\"1.0.0\" /></packages>");
        // bad uses the same feed, which holds no No.Such package, so its restore fails.
        write("bad/NuGet.Config", Files.readString(dir.resolve("ok/NuGet.Config")));
        write("bad/packages.config", "<packages><package id=\"No.Such\" version=\"1.0.0\" /></packages>");
        Map<String, Object> config = Map.of("nuget.packagesDirectory", dir.resolve("restored").toString());

        Map<String, List<DependencyInfo>> projects = resolve(resolver(config, "resolvePackagesConfigFiles", "restoreDependencies"),
                "ok/packages.config", "bad/packages.config");

        // The failed restore does not stop the run: bad's project is still reported with its
        // dependency.
        assertEquals("{bad/packages.config=[No.Such 1.0.0], ok/packages.config=[Demo.Lib 1.0.0]}", describe(projects));
        assertEquals("72e220e4996acf2ff1eb225745e3c9c7dd356f8b", projects.get("ok/packages.config").get(0).getSha1());
        // Without a restored package, the SHA-1 stays null.
        assertNull(projects.get("bad/packages.config").get(0).getSha1());
    }

    @Test
    void agentFacingCallsAnswerAsWritten() {
        NugetDependencyResolver resolver = resolver(Map.of(), "resolveCsProjFiles", "resolvePackagesConfigFiles");

        // Each enabled manifest kind adds its glob and its manifest name, with csproj before
        // packages.config.
        assertEquals("[**/*.csproj, **/packages.config]", Arrays.toString(resolver.getBomPattern()));
        assertEquals("[.csproj, packages.config]", resolver.getManifestFiles().toString());
        assertEquals("[.dll, .cs]", resolver.getSourceFileExtensions().toString());
        assertEquals(0, resolver.getValidateCommandParams().length);
        assertEquals("NUGET", resolver.getDependencyTypeName());
        // EUA is unsupported and reports no precondition failures, so both calls return false.
        assertFalse(resolver.isEuaSupported() || resolver.checkEuaPreConditionFailures());
    }

    /* --- Rules and error paths --- */

    @Test
    void filesThatCannotBeParsedGiveNoProject() throws IOException {
        // The assets file gets the same text, which is neither valid XML nor valid JSON.
        for (String file : new String[]{"a/App.csproj", "b/My.nuspec", "c/packages.config", "d/obj/project.assets.json"}) {
            write(file, "<not closed");
        }
        write("d/App.csproj", "<Project><ItemGroup><PackageReference Include=\"Own\" Version=\"1.0\" /></ItemGroup></Project>");

        // a, b and c give no key at all rather than an empty list, while d's csproj still yields
        // its reference even though the assets file beside it is broken.
        assertEquals("{d/App.csproj=[Own 1.0]}", describe(resolve(resolver(Map.of(), "resolveCsProjFiles", "resolveNuspecFiles", "resolvePackagesConfigFiles", "resolveAssetsFiles"),
                "a/App.csproj", "b/My.nuspec", "c/packages.config", "d/App.csproj")));
    }

    /* --- Helpers --- */

    private Path write(String file, String content) throws IOException {
        Path path = dir.resolve(file);
        Files.createDirectories(path.getParent());
        return Files.writeString(path, content);
    }

    private static NugetDependencyResolver resolver(Map<String, Object> settings, String... flagsOn) {
        // as the start sets them: every flag that is not on is false
        Map<String, Object> config = new HashMap<>(settings);
        // The flags overwrite any same-named key in settings; the copy is mutable because callers
        // pass Map.of.
        for (String flag : FLAGS) {
            config.put("nuget." + flag, Arrays.asList(flagsOn).contains(flag));
        }
        return new NugetDependencyResolver(config);
    }

    private Map<String, List<DependencyInfo>> resolve(NugetDependencyResolver resolver, String... bomFiles) {
        // Manifests are made absolute under dir, and the set makes their order and any repeats
        // irrelevant.
        Set<String> files = Arrays.stream(bomFiles).map(file -> dir.resolve(file).toString()).collect(Collectors.toSet());
        Map<String, List<DependencyInfo>> projects = new HashMap<>();
        // Keys are paths relative to dir, so the expected strings do not depend on where the temp
        // folder lies; if two projects share a manifest, only the last is kept.
        resolver.resolveDependencies(dir.toString(), dir.toString(), files).getResolvedProjects()
                .forEach((project, bomFile) -> projects.put(dir.relativize(bomFile).toString(), project.getDependencies()));
        return projects;
    }

    private static String describe(Map<String, List<DependencyInfo>> projects) {
        // Keys are sorted because the map is a HashMap with no fixed order.
        return projects.keySet().stream().sorted().map(bomFile -> bomFile + "=" + describe(projects.get(bomFile)))
                .collect(Collectors.joining(", ", "{", "}"));
    }

    private static String describe(List<DependencyInfo> dependencies) {
        // Dependencies keep the resolver's order; a dependency with children gets them in brackets
        // after its version, recursively.
        return dependencies.stream()
                .map(dependency -> dependency.getArtifactId() + " " + dependency.getVersion()
                        + (dependency.getChildren().isEmpty() ? "" : " " + describe(dependency.getChildren())))
                .collect(Collectors.joining(", ", "[", "]"));
    }
}
