/*
 * Stand-in for the host kernel's transaction log: one file in the logs directory to which each
 * committed transaction is appended (its id, kernel version and serialized commands, guarded by a
 * checksum) and forced, along with checkpoint records that say up to which transaction the stores
 * hold every change. Opening reads the file back; a torn or corrupt tail, as a crash may leave,
 * ends the log and is cut off. Recovery reads the transactions after the last checkpoint back
 * through the engine's command readers. It also keeps the log metadata that the engine reads.
 */
package org.neo4j.wal.files;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.zip.CRC32;
import org.neo4j.io.fs.FileSystemAbstraction;
import org.neo4j.io.fs.ReadableChannel;
import org.neo4j.io.fs.StoreChannel;
import org.neo4j.io.fs.WritableChannel;
import org.neo4j.kernel.KernelVersion;
import org.neo4j.memory.EmptyMemoryTracker;
import org.neo4j.storageengine.api.CommandReaderFactory;
import org.neo4j.storageengine.api.LogFilesInitializer;
import org.neo4j.storageengine.api.LogMetadataProvider;
import org.neo4j.storageengine.api.StorageCommand;

public final class LogFiles implements LogMetadataProvider, AutoCloseable {
    static final String LOG_FILE_NAME = "transaction.log";
    private static final byte TRANSACTION = 1;
    private static final byte CHECKPOINT = 2;

    /**
     * Writes a new log that starts with a checkpoint at the last transaction the store holds,
     * in the kernel version of the log metadata; an old log is replaced.
     */
    public static final LogFilesInitializer INITIALIZER =
            (layout, metadataProvider, logMetadataProvider, fileSystem, checkpointReason, config) -> {
                Path logsDirectory = layout.getTransactionLogsDirectory();
                fileSystem.mkdirs(logsDirectory);
                Path logFile = logsDirectory.resolve(LOG_FILE_NAME);
                if (fileSystem.fileExists(logFile)) {
                    fileSystem.deleteFile(logFile);
                }
                try (LogFiles log = open(fileSystem, logsDirectory, null, logMetadataProvider.kernelVersion())) {
                    long lastTransactionId = logMetadataProvider.getHighestGapFreeClosedTransactionId();
                    log.lastCommittedTransactionId = lastTransactionId;
                    log.checkpoint(lastTransactionId);
                }
            };

    /** A transaction read back from the log. */
    public record CommittedTransaction(long transactionId, KernelVersion kernelVersion, List<StorageCommand> commands) {}

    private record Entry(byte type, long transactionId, KernelVersion kernelVersion, byte[] commands) {}

    private final CommandReaderFactory commandReaders;
    private final StoreChannel channel;
    private final List<Entry> transactions = new ArrayList<>();
    private volatile KernelVersion kernelVersion;
    private volatile long lastCommittedTransactionId;
    private volatile long lastCheckpointedTransactionId;

    private LogFiles(CommandReaderFactory commandReaders, StoreChannel channel, KernelVersion kernelVersion) {
        this.commandReaders = commandReaders;
        this.channel = channel;
        this.kernelVersion = kernelVersion;
    }

    /**
     * Opens the log in the directory, creating it if there is none. A new log starts at
     * transaction 1 (the store's creation) with a checkpoint there, in the given kernel version.
     */
    public static LogFiles open(
            FileSystemAbstraction fs, Path logsDirectory, CommandReaderFactory commandReaders, KernelVersion kernelVersion)
            throws IOException {
        fs.mkdirs(logsDirectory);
        Path logFile = logsDirectory.resolve(LOG_FILE_NAME);
        boolean exists = fs.fileExists(logFile);
        StoreChannel channel =
                fs.open(logFile, Set.of(StandardOpenOption.CREATE, StandardOpenOption.READ, StandardOpenOption.WRITE));
        LogFiles log = new LogFiles(commandReaders, channel, kernelVersion);
        if (exists) {
            log.readBack();
        } else {
            log.lastCommittedTransactionId = 1;
            log.checkpoint(1);
        }
        return log;
    }

    private void readBack() throws IOException {
        ByteBuffer content = ByteBuffer.allocate((int) channel.size());
        channel.readAll(content, 0);
        content.flip();
        long validEnd = 0;
        while (content.hasRemaining()) {
            Entry entry = readEntry(content);
            if (entry == null) {
                break;
            }
            validEnd = content.position();
            if (entry.type == TRANSACTION) {
                transactions.add(entry);
                lastCommittedTransactionId = entry.transactionId;
                kernelVersion = entry.kernelVersion;
            } else {
                lastCheckpointedTransactionId = entry.transactionId;
                lastCommittedTransactionId = Math.max(lastCommittedTransactionId, entry.transactionId);
            }
        }
        channel.truncate(validEnd);
        channel.position(validEnd);
    }

    /** The next entry, or null when the rest is torn or corrupt. */
    private static Entry readEntry(ByteBuffer content) {
        try {
            int start = content.position();
            byte type = content.get();
            long transactionId = content.getLong();
            if (type == CHECKPOINT) {
                return checksumMatches(content, start) ? new Entry(type, transactionId, null, null) : null;
            }
            if (type != TRANSACTION) {
                return null;
            }
            KernelVersion version = KernelVersion.getForVersion(content.get());
            int length = content.getInt();
            if (length < 0 || length > content.remaining()) {
                return null;
            }
            byte[] commands = new byte[length];
            content.get(commands);
            return checksumMatches(content, start) ? new Entry(type, transactionId, version, commands) : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static boolean checksumMatches(ByteBuffer content, int start) {
        int end = content.position();
        CRC32 crc = new CRC32();
        crc.update(content.duplicate().position(start).limit(end));
        return content.getInt() == (int) crc.getValue();
    }

    /** Appends the transaction with the next transaction id, forced to disk, and returns that id. */
    public synchronized long append(KernelVersion version, Collection<? extends StorageCommand> commands)
            throws IOException {
        BytesChannel bytes = new BytesChannel();
        bytes.putInt(commands.size());
        for (StorageCommand command : commands) {
            command.serialize(bytes);
        }
        byte[] serialized = bytes.toByteArray();
        long transactionId = lastCommittedTransactionId + 1;
        ByteBuffer entry = ByteBuffer.allocate(1 + Long.BYTES + 1 + Integer.BYTES + serialized.length + Integer.BYTES);
        entry.put(TRANSACTION).putLong(transactionId).put(version.version()).putInt(serialized.length).put(serialized);
        write(entry);
        transactions.add(new Entry(TRANSACTION, transactionId, version, serialized));
        lastCommittedTransactionId = transactionId;
        kernelVersion = version;
        return transactionId;
    }

    /** Records that the stores hold every change up to and including the transaction. */
    public synchronized void checkpoint(long transactionId) throws IOException {
        ByteBuffer entry = ByteBuffer.allocate(1 + Long.BYTES + Integer.BYTES);
        entry.put(CHECKPOINT).putLong(transactionId);
        write(entry);
        lastCheckpointedTransactionId = transactionId;
    }

    private void write(ByteBuffer entry) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(entry.duplicate().flip());
        entry.putInt((int) crc.getValue());
        entry.flip();
        channel.writeAll(entry);
        channel.force(false);
    }

    public long lastCommittedTransactionId() {
        return lastCommittedTransactionId;
    }

    public long lastCheckpointedTransactionId() {
        return lastCheckpointedTransactionId;
    }

    /** The transactions after the given one, oldest first, with their commands read back. */
    public synchronized List<CommittedTransaction> transactionsAfter(long transactionId) throws IOException {
        List<CommittedTransaction> after = new ArrayList<>();
        for (Entry entry : transactions) {
            if (entry.transactionId > transactionId) {
                after.add(new CommittedTransaction(entry.transactionId, entry.kernelVersion, read(entry)));
            }
        }
        return after;
    }

    /** The transactions that a recovery must apply again: those after the last checkpoint. */
    public List<CommittedTransaction> transactionsToRecover() throws IOException {
        return transactionsAfter(lastCheckpointedTransactionId);
    }

    private List<StorageCommand> read(Entry entry) throws IOException {
        BytesChannel bytes = new BytesChannel(entry.commands);
        int count = bytes.getInt();
        List<StorageCommand> commands = new ArrayList<>(count);
        var reader = commandReaders.get(entry.kernelVersion);
        for (int i = 0; i < count; i++) {
            commands.add(reader.read(bytes, EmptyMemoryTracker.INSTANCE));
        }
        return commands;
    }

    @Override
    public KernelVersion kernelVersion() {
        return kernelVersion;
    }

    @Override
    public long getHighestGapFreeClosedTransactionId() {
        return lastCommittedTransactionId;
    }

    @Override
    public synchronized void setLastCommittedAndClosedTransactionId(
            long transactionId,
            long appendIndex,
            KernelVersion kernelVersion,
            long transactionChecksum,
            long logByteOffset,
            long logVersion,
            long lastAppendIndex,
            long commitTimestamp,
            int lastBatchChecksum) {
        this.lastCommittedTransactionId = transactionId;
        this.kernelVersion = kernelVersion;
    }

    /** The log is one file without versions, so there is no log version to keep. */
    @Override
    public void setCheckpointLogVersion(long logVersion) {}

    @Override
    public void close() throws IOException {
        channel.close();
    }

    /** A channel over bytes in memory: written into a growing array, or read from a given one. */
    private static final class BytesChannel implements WritableChannel, ReadableChannel {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();
        private final ByteBuffer in;

        BytesChannel() {
            this.in = null;
        }

        BytesChannel(byte[] content) {
            this.in = ByteBuffer.wrap(content);
        }

        byte[] toByteArray() {
            return out.toByteArray();
        }

        @Override
        public WritableChannel put(byte value) {
            out.write(value);
            return this;
        }

        @Override
        public WritableChannel putShort(short value) {
            return put(ByteBuffer.allocate(Short.BYTES).putShort(value).array(), Short.BYTES);
        }

        @Override
        public WritableChannel putInt(int value) {
            return put(ByteBuffer.allocate(Integer.BYTES).putInt(value).array(), Integer.BYTES);
        }

        @Override
        public WritableChannel putLong(long value) {
            return put(ByteBuffer.allocate(Long.BYTES).putLong(value).array(), Long.BYTES);
        }

        @Override
        public WritableChannel put(byte[] value, int length) {
            return put(value, 0, length);
        }

        @Override
        public WritableChannel put(byte[] value, int offset, int length) {
            out.write(value, offset, length);
            return this;
        }

        private ByteBuffer need(int bytes) throws EOFException {
            if (in.remaining() < bytes) {
                throw new EOFException("Transaction ends within a command");
            }
            return in;
        }

        @Override
        public byte get() throws IOException {
            return need(Byte.BYTES).get();
        }

        @Override
        public short getShort() throws IOException {
            return need(Short.BYTES).getShort();
        }

        @Override
        public int getInt() throws IOException {
            return need(Integer.BYTES).getInt();
        }

        @Override
        public long getLong() throws IOException {
            return need(Long.BYTES).getLong();
        }

        @Override
        public void get(byte[] bytes, int length) throws IOException {
            need(length).get(bytes, 0, length);
        }
    }
}
