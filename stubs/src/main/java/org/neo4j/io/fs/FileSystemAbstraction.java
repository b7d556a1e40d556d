/*
 * Stand-in for the host kernel's file system abstraction: the file operations the engine uses.
 */
package org.neo4j.io.fs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.util.Set;

public interface FileSystemAbstraction {
    StoreChannel open(Path path, Set<OpenOption> options) throws IOException;

    /** Opens for reading and writing, creating the file if it is missing. */
    StoreChannel write(Path path) throws IOException;

    StoreChannel read(Path path) throws IOException;

    InputStream openAsInputStream(Path path) throws IOException;

    OutputStream openAsOutputStream(Path path, boolean append) throws IOException;

    boolean fileExists(Path path);

    boolean isDirectory(Path path);

    long getFileSize(Path path) throws IOException;

    void mkdirs(Path path) throws IOException;

    void deleteFile(Path path) throws IOException;

    void deleteRecursively(Path path) throws IOException;

    void copyFile(Path from, Path to) throws IOException;

    Path[] listFiles(Path directory) throws IOException;

    /** Forces the directory entry to disk where the platform allows it. */
    void tryForceDirectory(Path directory) throws IOException;
}
