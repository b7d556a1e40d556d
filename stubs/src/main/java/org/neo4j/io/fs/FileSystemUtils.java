/*
 * Stand-in for the host kernel's file system helpers.
 */
package org.neo4j.io.fs;

import java.io.IOException;
import java.nio.file.Path;

/**
 * True for a missing path or an empty directory.
 */
public final class FileSystemUtils {
    private FileSystemUtils() {}

    public static boolean isEmptyOrNonExistingDirectory(FileSystemAbstraction fs, Path directory) throws IOException {
        if (!fs.fileExists(directory)) {
            return true;
        }
        return fs.isDirectory(directory) && fs.listFiles(directory).length == 0;
    }
}
