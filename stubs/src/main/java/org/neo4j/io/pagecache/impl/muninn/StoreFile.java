/*
 * Stand-in for the host kernel's store file: the path of a store's file, kept here in one segment.
 */
package org.neo4j.io.pagecache.impl.muninn;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import org.neo4j.io.fs.FileSystemAbstraction;

public class StoreFile {
    private final Path path;

    public StoreFile(Path path) {
        this.path = path;
    }

    public Path baseSegment() {
        return path;
    }

    public boolean exists(FileSystemAbstraction fs) {
        return fs.fileExists(path);
    }

    /** The size of the store's data in bytes. */
    public long size(FileSystemAbstraction fs) throws IOException {
        return fs.getFileSize(path);
    }

    /** The files holding the store: the base segment if it exists. */
    public List<Path> allSegments(FileSystemAbstraction fs) {
        return exists(fs) ? List.of(path) : List.of();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StoreFile other && path.equals(other.path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }

    @Override
    public String toString() {
        return path.toString();
    }
}
