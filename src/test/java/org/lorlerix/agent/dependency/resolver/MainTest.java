/*
 * Checks the command-line entry point end to end. Run with only a folder, it prints the resolved
 * NuGet dependencies. A packages directory named in a config file survives the run. The resolver's
 * recommendation sets only the flags that the found files justify.
 */
package org.lorlerix.agent.dependency.resolver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lorlerix.agent.dependency.resolver.nuget.NugetDependencyResolver;

class MainTest {

    @TempDir
    Path dir;

    @Test
    void recommendedFlagsResolveAndPrintTheFolder() throws IOException {
        // The MigrationBackup copy holds an extra csproj whose Old package must not show in the
        // output.
        Files.createDirectories(dir.resolve("app/MigrationBackup"));
        Files.writeString(dir.resolve("app/Program.cs"), "class Program {}");
        Files.writeString(dir.resolve("app/App.csproj"), "<Project><ItemGroup><PackageReference Include=\"Serilog\" Version=\"2.10.0\" /></ItemGroup></Project>");
        Files.writeString(dir.resolve("app/MigrationBackup/Old.csproj"), "<Project><ItemGroup><PackageReference Include=\"Old\" Version=\"1.0\" /></ItemGroup></Project>");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        // System.out is swapped for an auto-flushing buffer and restored in finally, so later
        // tests still print normally even if main throws.
        System.setOut(new PrintStream(out, true));
        try {
            Main.main(new String[]{dir.toString()});
        } finally {
            System.setOut(stdout);
        }

        String csproj = dir.resolve("app/App.csproj").toString();
        // The expected text is a header naming the scanned folder, then the csproj path, then each
        // dependency indented two spaces as name, version, a 40-hex-digit value and the csproj
        // path, ending with a line separator.
        assertEquals(String.join(System.lineSeparator(), "NUGET dependencies of " + dir, csproj,
                "  Serilog 2.10.0 51bd41e8fcdfe9be98172d2f2044c2e9c7598e41 " + csproj, ""), out.toString());
    }

    @Test
    void configuredPackagesDirectoryOutlivesTheRun() throws Exception {
        Path mine = Files.createDirectories(dir.resolve("mine"));
        Files.writeString(mine.resolve("Own.nupkg"), "own");
        Path config = Files.writeString(dir.resolve("config.properties"), "nuget.resolveDependencies=true\nnuget.packagesDirectory=" + mine);
        // A child JVM with the same java binary and class path runs Main, so its exit, and any
        // deletion done at shutdown, is over before the nupkg is checked.
        Process run = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
                System.getProperty("java.class.path"), Main.class.getName(), dir.toString(), config.toString()).inheritIO().start();

        assertEquals(0, run.waitFor());
        assertTrue(Files.exists(mine.resolve("Own.nupkg")));
    }

    @Test
    void recommendationNeedsCsFilesSkipsMigrationBackupAndKeepsUserKeys() {
        Map<String, Object> flagsOff = new HashMap<>();
        for (String flag : new String[]{"resolveCsProjFiles", "resolveNuspecFiles", "resolvePackagesConfigFiles", "ignoreSourceFiles",
                "resolveAssetsFiles", "runPreStep", "restoreDependencies"}) {
            flagsOff.put("nuget." + flag, false);
        }
        NugetDependencyResolver resolver = new NugetDependencyResolver(flagsOff);

        Map<String, Object> params = new HashMap<>();
        resolver.recommendationHandler(Set.of("/s/App.csproj", "/s/My.nuspec"), params);
        assertEquals(Map.of(), params);

        // A .cs file is present, but the only csproj and assets file sit under MigrationBackup, so
        // nothing is recommended.
        resolver.recommendationHandler(Set.of("/s/A.cs", "/s/MigrationBackup/App.csproj", "/s/MigrationBackup/obj/project.assets.json"), params);
        assertEquals(Map.of(), params);

        // A value the caller already set is kept: resolveAssetsFiles stays false even though an
        // assets file is found.
        params.put("nuget.resolveAssetsFiles", false);
        resolver.recommendationHandler(Set.of("/s/A.cs", "/s/App.csproj", "/s/obj/project.assets.json"), params);
        assertEquals(Map.of("nuget.resolveDependencies", true, "nuget.resolveCsProjFiles", true, "nuget.resolveAssetsFiles", false), params);
    }
}
