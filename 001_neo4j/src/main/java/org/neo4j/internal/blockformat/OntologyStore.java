/*
 * Loads the ontology text from one file when opened, serves reads from a volatile field and
 * rewrites the whole file on each write. Null and empty text collapse to null through normalize
 * both on load and on write, so an empty file reads back as null.
 */
package org.neo4j.internal.blockformat;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Set;

import org.neo4j.io.fs.FileSystemAbstraction;
import org.neo4j.io.fs.StoreChannel;

/**
 * Durable place for the expected ontology.
 * <p>
 * The current ontology is kept in memory for reads. Writes overwrite the store file, force it
 * (and the parent directory when the file is new) and only update the in-memory copy once the
 * file is forced.
 * <p>
 * The store holds a single version - the current expected one.
 */
public final class OntologyStore {

    private final FileSystemAbstraction fs;
    private final Path file;
    /**
     * Volatile so get, which takes no lock, sees the value most recently published by the
     * synchronized write.
     */
    private volatile String value;

    private OntologyStore(FileSystemAbstraction fs, Path file, String value) {
        this.fs = fs;
        this.file = file;
        this.value = value;
    }

    /**
     * A missing file yields a null value and is not created here; the first write creates it.
     */
    static OntologyStore open(FileSystemAbstraction fs, Path file) throws IOException {
        if (!fs.fileExists(file)) {
            return new OntologyStore(fs, file, null);
        }
        byte[] bytes;
        try (InputStream in = fs.openAsInputStream(file)) {
            bytes = in.readAllBytes();
        }
        // Decoded as UTF-8, the same charset write encodes with, so text round-trips unchanged.
        return new OntologyStore(fs, file, normalize(new String(bytes, StandardCharsets.UTF_8)));
    }

    /**
     * Current expected ontology, or {@code null} if none is stored.
     */
    public String get() {
        return value;
    }

    /**
     * Persist {@code newValue} as the new current ontology. {@code null} or an empty string
     * clears it. Synchronized so concurrent writes serialize; durable on return.
     */
    public synchronized void write(String newValue) throws IOException {
        var normalized = normalize(newValue);
        // Checked before opening, because CREATE would make the file exist; the result decides
        // whether the parent directory must be forced.
        var created = !fs.fileExists(file);

        // A null value writes a zero-length file, which open normalizes back to null.
        byte[] bytes = normalized == null ? new byte[0] : normalized.getBytes(StandardCharsets.UTF_8);
        try (var channel = fs.open(file, Set.of(StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING))) {
            channel.writeAll(ByteBuffer.wrap(bytes));
            channel.force(false);
        }
        if (created) {
            // fsync the parent directory so the new file itself is crash-safe
            fs.tryForceDirectory(file.getParent());
        }

        // Assigned only after the write and force succeed, so if either throws, readers keep the
        // previous value.
        value = normalized;
    }

    /** Empty values are treated as “missing ontology”. */
    static String normalize(String value) {
        return value == null || value.isEmpty() ? null : value;
    }
}
