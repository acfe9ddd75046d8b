/*
 * Makes a named folder under the JVM temp directory, optionally with a random UUID suffix, and
 * hands its absolute path to TempFolders so the folder is deleted at exit.
 */
package org.lorlerix.utils.files;

import java.io.File;
import java.util.UUID;

public class FilesUtils {

    /**
     * Creates the folder under the system temp dir and registers it for deletion at exit.
     */
    public String createTmpFolder(boolean addRandomSuffix, String name) {
        String folderName = addRandomSuffix ? name + "_" + UUID.randomUUID() : name;
        File folder = new File(System.getProperty("java.io.tmpdir"), folderName);
        folder.mkdirs();
        TempFolders.getInstance().addFolderForDeletion(folder.getAbsolutePath());
        return folder.getAbsolutePath();
    }
}
