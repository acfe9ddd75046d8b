/*
 * Static helpers for the host file system and operating system.
 */
package org.lorlerix.utils;

import java.io.File;

public class OsUtils {

    public static final String SYS_FILE_SEPARATOR = File.separator;

    private OsUtils() {
    }

    public static boolean isWindows() {
        // For example, "Windows 10" matches after lower-casing.
        return System.getProperty("os.name").toLowerCase().startsWith("windows");
    }
}
