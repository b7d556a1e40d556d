/*
 * Stand-in for the host kernel's recognizer of transaction log files in a directory.
 */
package org.neo4j.wal.files;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import org.neo4j.io.fs.FileSystemAbstraction;

/**
 * Reports whether the directory directly holds a file named exactly LOG_FILE_NAME; listing errors
 * become unchecked.
 */
public class LogFilesMatcher {
    private final FileSystemAbstraction fs;
    private final Path logsDirectory;

    public LogFilesMatcher(FileSystemAbstraction fs, Path logsDirectory) {
        this.fs = fs;
        this.logsDirectory = logsDirectory;
    }

    public boolean hasAnyLogFiles() {
        if (!fs.isDirectory(logsDirectory)) {
            return false;
        }
        try {
            for (Path file : fs.listFiles(logsDirectory)) {
                if (file.getFileName().toString().equals(LogFiles.LOG_FILE_NAME)) {
                    return true;
                }
            }
            return false;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
