/*
 * Computes SHA-1 as a 40-character lower-case hex string, over either a file's full contents or a
 * coordinate string.
 */
package org.lorlerix.agent.hash;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

import org.lorlerix.agent.api.model.DependencyType;

/**
 * Lower-case hex SHA-1 of files and of dependency coordinates.
 */
public class HashCalculator {

    /* --- Public methods --- */

    /**
     * The SHA-1 of "name_version_TYPE", for a dependency known only by its coordinates.
     */
    public String calculateSha1ByNameVersionAndType(String name, String version, DependencyType type) throws NoSuchAlgorithmException {
        // For Demo.Lib, 1.2.3 and NUGET the hashed text is "Demo.Lib_1.2.3_NUGET", encoded as
        // UTF-8.
        return sha1(String.join("_", name, version, type.name()).getBytes(StandardCharsets.UTF_8));
    }

    public String calculateSha1(File file) throws IOException, NoSuchAlgorithmException {
        // Reads the whole file into memory before hashing.
        return sha1(Files.readAllBytes(file.toPath()));
    }

    /* --- Private methods --- */

    private String sha1(byte[] bytes) throws NoSuchAlgorithmException {
        // Every Java platform must provide SHA-1, so NoSuchAlgorithmException is declared but not
        // expected.
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(bytes));
    }
}
