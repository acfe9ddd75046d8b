/*
 * Keeps one process-wide set of folder paths. A shutdown hook, registered when the single instance
 * is built at class load, deletes each of those folders recursively.
 */
package org.lorlerix.utils.files;

import java.io.File;
import java.io.IOException;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.codehaus.plexus.util.FileUtils;
import org.slf4j.Logger;
import org.lorlerix.utils.logger.LoggerFactory;

/**
 * Holds the folders that the run made or was given to work in, and deletes them when the program exits.
 */
public class TempFolders {

    /* --- Static members --- */

    private static final Logger logger = LoggerFactory.getLogger(TempFolders.class);

    /**
     * The UUID is drawn once per JVM, so every caller in one run gets the same folder name and
     * separate runs get different ones.
     */
    public static final String UNIQUE_DOTNET_TEMP_FOLDER = "dotnet_" + UUID.randomUUID();

    private static final TempFolders instance = new TempFolders();

    /* --- Private members --- */

    private final Set<String> foldersForDeletion = ConcurrentHashMap.newKeySet();

    /* --- Constructor --- */

    private TempFolders() {
        Runtime.getRuntime().addShutdownHook(new Thread(this::deleteTempFolders));
    }

    /* --- Public methods --- */

    public static TempFolders getInstance() {
        return instance;
    }

    public void addFolderForDeletion(String folder) {
        foldersForDeletion.add(folder);
    }

    /* --- Private methods --- */

    private void deleteTempFolders() {
        // The key set is concurrent, so a path added while this loop runs causes no
        // ConcurrentModificationException.
        for (String folder : foldersForDeletion) {
            try {
                FileUtils.deleteDirectory(new File(folder));
            } catch (IOException e) {
                // A folder that cannot be deleted is only logged at debug level, and the loop goes
                // on with the others.
                logger.debug("TempFolders - could not delete {}: {}", folder, e.getMessage());
            }
        }
    }
}
