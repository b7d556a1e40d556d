/*
 * Stand-in for the host kernel's index storage, shared by value and token lookup indexes: the
 * entries are held in memory in index key order, read from the index's file when it is opened and
 * written back, through a temporary file, when it is closed after a change. The file holds a magic
 * number, the kind of index and its state, then each entry after a 1 byte, then a 0 byte. Damage
 * met while reading the file is kept and reported by consistencyCheck.
 */
package org.neo4j.kernel.impl.index.schema;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.neo4j.annotations.documented.Documented;
import org.neo4j.annotations.documented.ReporterFactory;
import org.neo4j.internal.helpers.progress.ProgressMonitorFactory;
import org.neo4j.io.pagecache.context.CursorContextFactory;
import org.neo4j.kernel.api.index.IndexAccessor;
import org.neo4j.kernel.api.index.IndexUpdater;
import org.neo4j.storageengine.api.IndexEntryUpdate;

public abstract class FileIndexAccessor implements IndexAccessor {
    public static final byte POPULATING = 0;
    public static final byte ONLINE = 1;
    public static final byte FAILED = 2;
    static final byte VALUE_INDEX = 1;
    static final byte TOKEN_INDEX = 2;
    private static final int MAGIC = 0x1DC5F11E;

    private final Path file;
    private final byte kind;
    private volatile byte state;
    private volatile boolean changed;
    /** What was found wrong with the file when it was read. */
    final List<String> damage = new CopyOnWriteArrayList<>();

    FileIndexAccessor(Path file, byte kind) {
        this.file = file;
        this.kind = kind;
    }

    /** Starts a new, empty index in the populating state, or reads the index in the file. */
    final void open(boolean create) {
        if (create) {
            state = POPULATING;
            changed = true;
        } else {
            read();
        }
    }

    /** The state in the index file's header, or -1 when there is no file or no header. */
    public static byte readState(Path file) {
        try (DataInputStream in = new DataInputStream(Files.newInputStream(file))) {
            if (in.readInt() != MAGIC) {
                return -1;
            }
            in.readByte();
            return in.readByte();
        } catch (NoSuchFileException | EOFException e) {
            return -1;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void read() {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(Files.newInputStream(file)))) {
            if (in.readInt() != MAGIC || in.readByte() != kind) {
                damage.add("The file " + file + " is not an index file of this kind");
                return;
            }
            state = in.readByte();
            long read = 0;
            try {
                for (byte next = in.readByte(); next != 0; next = in.readByte()) {
                    if (next != 1) {
                        damage.add("The file " + file + " has no entry where entry " + read + " should be");
                        return;
                    }
                    readEntry(in);
                    read++;
                }
                if (in.read() != -1) {
                    damage.add("The file " + file + " has bytes after its " + read + " entries");
                }
            } catch (EOFException e) {
                damage.add("The file " + file + " ends inside entry " + read);
            }
        } catch (EOFException e) {
            damage.add("The file " + file + " ends inside its header");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public IndexUpdater newUpdater() {
        return new IndexUpdater() {
            @Override
            public void process(IndexEntryUpdate update) {
                apply(update);
            }

            @Override
            public void close() {}
        };
    }

    public abstract void apply(IndexEntryUpdate update);

    /** Reads one entry and adds it, keeping what is wrong with it in damage. */
    abstract void readEntry(DataInputStream in) throws IOException;

    /** Writes each entry after a 1 byte. */
    abstract void writeEntries(DataOutputStream out) throws IOException;

    /** Reports each piece of damage found when the file was read; consistent when there was none. */
    @Override
    public boolean consistencyCheck(
            ReporterFactory reporterFactory,
            CursorContextFactory contextFactory,
            int numThreads,
            ProgressMonitorFactory progressMonitorFactory) {
        IndexFileReporter reporter = reporterFactory.getClass(IndexFileReporter.class);
        damage.forEach(reporter::damaged);
        return damage.isEmpty();
    }

    interface IndexFileReporter {
        @Documented("Index structure damaged: %s.")
        void damaged(String what);
    }

    void changed() {
        changed = true;
    }

    public byte state() {
        return state;
    }

    public void setState(byte state) {
        this.state = state;
        changed = true;
    }

    /** Writes the entries to the file if they changed since they were read or last written. */
    @Override
    public synchronized void close() {
        if (!changed) {
            return;
        }
        changed = false;
        Path temporary = file.resolveSibling(file.getFileName() + ".tmp");
        try {
            Files.createDirectories(file.getParent());
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(temporary)))) {
                out.writeInt(MAGIC);
                out.writeByte(kind);
                out.writeByte(state);
                writeEntries(out);
                out.writeByte(0);
            }
            Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
