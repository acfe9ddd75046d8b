/*
 * Starts an external command in a given folder and collects its merged output lines. Whether the
 * last run failed is kept in a per-instance flag, which isErrorInProcess reports.
 */
package org.lorlerix.utils.cli;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.lorlerix.utils.logger.LoggerFactory;

/**
 * Runs one command and keeps whether it failed.
 */
public class Cli {

    /* --- Static members --- */

    private static final Logger logger = LoggerFactory.getLogger(Cli.class);

    /* --- Private members --- */

    private boolean errorInProcess;

    /* --- Public methods --- */

    /**
     * Returns the lines of stdout and stderr, or null when the command could not start.
     */
    public List<String> runCmd(String directory, String[] params) {
        logger.debug("Cli - runCmd - {} in {}", String.join(" ", params), directory);
        // Set before starting, so a command that cannot start or is interrupted leaves the flag
        // true.
        errorInProcess = true;
        try {
            // Merging stderr into stdout gives one ordered list and one pipe to drain.
            Process process = new ProcessBuilder(params).directory(new File(directory)).redirectErrorStream(true).start();
            List<String> lines;
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                // All output is read, in the platform's default charset, before waitFor, so the
                // child never stalls on a full pipe buffer.
                lines = reader.lines().collect(Collectors.toList());
            }
            // A command that exits non-zero keeps its output, but counts as an error.
            errorInProcess = process.waitFor() != 0;
            lines.forEach(line -> logger.debug("Cli - runCmd - {}", line));
            return lines;
        } catch (IOException | InterruptedException e) {
            logger.warn("Cli - runCmd - could not run {}: {}", params[0], e.getMessage());
            return null;
        }
    }

    /**
     * Reflects only the most recent runCmd on this instance.
     */
    public boolean isErrorInProcess() {
        return errorInProcess;
    }
}
