/*
 * Stand-in for the host import tool's storage of a resumable import's state in a directory: the
 * nodes per range in one file and the last checkpoint in another, each written whole to a
 * temporary file first and then copied over the previous one.
 */
package org.neo4j.internal.batchimport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Path;

import org.neo4j.batchimport.api.ResumableStateAccessor;
import org.neo4j.batchimport.api.input.ResumableStateData;
import org.neo4j.io.fs.FileSystemAbstraction;

public class FileResumableStateAccessor implements ResumableStateAccessor {
    private final FileSystemAbstraction fs;
    private final Path nodesPerRange;
    private final Path checkpoint;

    public FileResumableStateAccessor(FileSystemAbstraction fs, Path directory) throws IOException {
        this.fs = fs;
        fs.mkdirs(directory);
        this.nodesPerRange = directory.resolve("nodes-per-range");
        this.checkpoint = directory.resolve("checkpoint");
    }

    @Override
    public long lastNodesPerRange() {
        try {
            byte[] bytes = read(nodesPerRange);
            return bytes == null ? -1 : new DataInputStream(new ByteArrayInputStream(bytes)).readLong();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void persistNodesPerRange(long value) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            new DataOutputStream(bytes).writeLong(value);
            write(nodesPerRange, bytes.toByteArray());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public DataInputStream lastCheckpoint() throws IOException {
        byte[] bytes = read(checkpoint);
        return bytes == null ? null : new DataInputStream(new ByteArrayInputStream(bytes));
    }

    @Override
    public void writeCheckpoint(ResumableStateData data) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        data.writeTo(new DataOutputStream(bytes));
        write(checkpoint, bytes.toByteArray());
    }

    private byte[] read(Path file) throws IOException {
        if (!fs.fileExists(file)) {
            return null;
        }
        try (InputStream in = fs.openAsInputStream(file)) {
            return in.readAllBytes();
        }
    }

    private void write(Path file, byte[] bytes) throws IOException {
        Path temporary = file.resolveSibling(file.getFileName() + ".tmp");
        try (OutputStream out = fs.openAsOutputStream(temporary, false)) {
            out.write(bytes);
        }
        fs.copyFile(temporary, file);
        fs.deleteFile(temporary);
    }
}
