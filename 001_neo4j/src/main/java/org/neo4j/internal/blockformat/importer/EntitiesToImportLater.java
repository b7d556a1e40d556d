/*
 * Stores encoded entities in temporary per-range files so they can be imported later, grouped by
 * which id range they belong to. Writers on any thread call BaseWriter.write, which picks a Range
 * by id, reserves space in one of that range's rotating InternalBuffers through
 * WriteBuffer.allocateSpace, and encodes the entry in place. Full buffers are written to the range
 * file as fixed chunkSize blocks, each headed by the byte length of its entries. Reading a range
 * first flushes and closes its writers, then replays the blocks as Chunks. Entries too big for a
 * block go to the large entries channel, and only a flagged reference is kept in the block.
 */
package org.neo4j.internal.blockformat.importer;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.atomic.LongAdder;
import java.util.concurrent.locks.LockSupport;

import org.eclipse.collections.api.factory.Lists;
import org.neo4j.batchimport.api.InputIterator;
import org.neo4j.batchimport.api.input.InputChunk;
import org.neo4j.batchimport.api.input.InputEntityVisitor;
import org.neo4j.function.ThrowingAction;
import org.neo4j.internal.blockformat.BlockByteBuffer;
import org.neo4j.internal.blockformat.GraphUpdates;
import org.neo4j.internal.blockformat.PropertyValueFormat;
import org.neo4j.io.IOUtils;
import org.neo4j.io.fs.FileSystemAbstraction;
import org.neo4j.io.fs.StoreChannel;
import org.neo4j.io.memory.ByteBuffers;
import org.neo4j.memory.EmptyMemoryTracker;
import org.neo4j.memory.MemoryTracker;
import org.neo4j.util.Preconditions;
import org.neo4j.values.storable.Value;

/**
 * Writes encoded entities into separate range-files, one per node id range, and reads them back range by range.
 * Binary encoding and decoding is delegated to a {@link Codec} provided by the subclass.
 *
 * Each range has a number of fixed-size buffers which concurrent writers allocate space in atomically.
 * A buffer is flushed to the range-file when it is full and all its allocated entries have been written.
 * Entries too large to fit in a chunk are written to a separate large entries channel and only a reference
 * to them is stored in the range-file.
 */
abstract class EntitiesToImportLater<C extends EntitiesToImportLater.Codec> implements Closeable {
    /**
     * Called once per BaseWriter and once per read Chunk, so each writer thread and each chunk
     * gets its own codec instance.
     */
    abstract C newCodec();

    public record InputProperty(int propertyKeyId, Value value, boolean identifier) {}

    protected static Value decodeValue(ByteBuffer buffer) {
        // Reads from a duplicate, so the caller's buffer keeps its own position and limit.
        return PropertyValueFormat.readStandalone(BlockByteBuffer.wrap(buffer.duplicate()));
    }

    static void decodeRawProperties(ByteBuffer properties, InputEntityVisitor visitor) {
        StandaloneKeyValueEncoding.decodeRawProperties(properties, visitor);
    }

    /**
     * Indexed by range index, which rangeIndex(id) computes from an id.
     */
    final Range[] ranges;
    final int chunkSize;
    final NodeIdRange nodeIdRange;
    /**
     * Incremented only after an entry has been fully written, so it counts stored entries across
     * all writer threads.
     */
    final LongAdder count = new LongAdder();
    /**
     * Holds the first failure from any writer; later failures do not replace it, and healthCheck
     * rethrows it to writers that are spinning.
     */
    final AtomicReference<Throwable> writeError = new AtomicReference<>();
    final LargeEntriesChannel largeEntries;
    private final GraphUpdates.VersionCustomizations versionCustomizations;

    EntitiesToImportLater(
            FileSystemAbstraction fs,
            Path baseFile,
            GraphUpdates.VersionCustomizations versionCustomizations,
            NodeIdRange nodeIdRange,
            int chunkSize,
            MemoryTracker memoryTracker)
            throws IOException {
        this.nodeIdRange = nodeIdRange;
        ranges = new Range[nodeIdRange.numRanges()];
        this.chunkSize = chunkSize;
        // The large entries file sits next to the base file, named after it with a "-large"
        // suffix.
        largeEntries = new LargeEntriesChannel(fs, baseFile.resolveSibling(baseFile.getFileName() + "-large"));
        this.versionCustomizations = versionCustomizations;
        initRanges(fs, baseFile, memoryTracker);
    }

    private void initRanges(FileSystemAbstraction fs, Path baseFile, MemoryTracker memoryTracker) throws IOException {
        int maxNumBuffers = NodeIdRange.MAX_NUM_RANGES;
        // The buffer budget NodeIdRange.MAX_NUM_RANGES is split evenly over the ranges, keeping
        // each range between 1 and 5 buffers. If there are as many ranges as that maximum, each
        // range gets 1 buffer; if there is only one range, it gets 5.
        int numBuffersPerRange = Math.clamp(Math.floorDiv(maxNumBuffers, nodeIdRange.numRanges()), 1, 5);
        for (int rangeIndex = 0; rangeIndex < nodeIdRange.numRanges(); rangeIndex++) {
            var range = nodeIdRange.range(rangeIndex);
            Path rangePath = rangeFileName(baseFile, range);
            ranges[rangeIndex] = new Range(
                    fs, rangePath, chunkSize, rangeIndex, numBuffersPerRange, this::healthCheck, memoryTracker);
        }
    }

    private Path rangeFileName(Path baseFile, NodeIdRange.Range range) {
        // For example, a base file "nodes" and a range from 0 to 1000 give the sibling file
        // "nodes-range-0-1000".
        String rangeFileName = baseFile.getFileName().toString() + "-range-" + range.fromInclusive() + "-"
                + range.toExclusive();
        return baseFile.resolveSibling(rangeFileName);
    }

    /**
     * Rethrows the first recorded write error: an IOException as it is, any other throwable
     * wrapped in an IOException. It does nothing if no writer has failed.
     */
    private void healthCheck() throws IOException {
        Throwable error;
        if ((error = writeError.get()) != null) {
            if (error instanceof IOException ioe) {
                throw ioe;
            }
            throw new IOException(error);
        }
    }

    /**
     * One range file and its shared write buffers. It is written concurrently during the writing
     * phase, opened for reading once, and deleted when closed.
     */
    static final class Range implements Closeable {
        /**
         * Counter for next write channel position to write at.
         */
        private final AtomicLong nextWriteChannelPosition = new AtomicLong();

        private final StoreChannel writeChannel;
        private final Path path;
        final WriteBuffer sharedWriteBuffer;
        private final FileSystemAbstraction fs;
        final int rangeIndex;
        /**
         * Plain field that switches to false only once, when the read channel is opened; a second
         * openReadChannel call fails the precondition.
         */
        private boolean writingPhase = true;

        Range(
                FileSystemAbstraction fs,
                Path path,
                int chunkSize,
                int rangeIndex,
                int numBuffers,
                ThrowingAction<IOException> healthCheck,
                MemoryTracker memoryTracker)
                throws IOException {
            this.fs = fs;
            this.rangeIndex = rangeIndex;
            writeChannel = fs.write(path);
            this.path = path;
            sharedWriteBuffer = new WriteBuffer(this, chunkSize, numBuffers, healthCheck, memoryTracker);
        }

        StoreChannel openReadChannel() throws IOException {
            Preconditions.checkState(writingPhase, "Attempting to open a second read channel");
            writingPhase = false;
            // Buffers that are partly filled must reach the file before it is reopened for
            // reading; otherwise their entries would be lost.
            sharedWriteBuffer.forceFlushAll();
            closeWriters();
            return fs.read(path);
        }

        @Override
        public void close() throws IOException {
            try {
                // The file is deleted even if closing the writers fails. A range is therefore gone
                // once it has been closed, which the read iterator does when it is closed.
                closeWriters();
            } finally {
                fs.deleteFile(path);
            }
        }

        void write(ByteBuffer buffer) throws IOException {
            // Each write reserves the buffer's whole capacity, so blocks sit at offsets 0,
            // chunkSize, 2*chunkSize and so on. The reader depends on this when it steps forward
            // by chunkSize.
            long position = nextWriteChannelPosition.getAndAdd(buffer.capacity());
            // Setting the position to capacity before flip makes the limit equal the capacity, so
            // the unused tail of the block is written as well.
            writeChannel.writeAll(buffer.position(buffer.capacity()).flip(), position);
        }

        WriteCompletion allocateSpace(int size) throws IOException {
            return sharedWriteBuffer.allocateSpace(size);
        }

        private void closeWriters() throws IOException {
            IOUtils.closeAll(sharedWriteBuffer, writeChannel);
        }
    }

    /**
     * Returned by allocateSpace. Closing it reports the reserved bytes as written, which lets a
     * waiting flusher proceed, so it must be closed even when encoding fails.
     */
    record WriteCompletion(InternalBuffer internalBuffer, int size, int offset) implements AutoCloseable {
        @Override
        public void close() {
            internalBuffer.registerWritten(size);
        }
    }

    /**
     * position is the allocation cursor and can run past chunkSize once the buffer is full.
     * writtenPosition is the header plus all bytes whose writers have finished. A buffer can be
     * flushed up to an offset only when both agree on it.
     */
    private static class InternalBuffer implements Closeable {
        private static final int CHUNK_HEADER_SIZE = 4; // an int with the total length of the chunk's entries

        private final AtomicInteger position = new AtomicInteger();
        private final AtomicInteger writtenPosition = new AtomicInteger();
        private final Range range;
        private final int bufferIndex;
        private final MemoryTracker memoryTracker;
        private ByteBuffer buffer;

        InternalBuffer(Range range, int chunkSize, int bufferIndex, MemoryTracker memoryTracker) {
            this.range = range;
            this.bufferIndex = bufferIndex;
            this.memoryTracker = memoryTracker;
            memoryTracker.allocateHeap(chunkSize);
            this.buffer = ByteBuffer.allocate(chunkSize);
            initialize();
        }

        private void initialize() {
            // The 4-byte header is reserved at the start of every block. Resetting both counters
            // to the header size makes the buffer reusable for the next block.
            buffer.clear().putInt(0); // the length of all the entries together, filled in when flushing
            writtenPosition.set(CHUNK_HEADER_SIZE);
            position.set(CHUNK_HEADER_SIZE);
        }

        private void forceFlush() throws IOException {
            // Does not wait for writers. It flushes what has been reported as written, and it
            // writes nothing if only the header is present.
            int targetPosition = writtenPosition.get();
            if (targetPosition > CHUNK_HEADER_SIZE) {
                doFlush(targetPosition);
            }
        }

        private void internalFlushBuffer(int targetPosition) throws IOException {
            // Spins until every writer that reserved space below targetPosition has closed its
            // WriteCompletion. Flushing earlier would write a half-encoded block.
            while (writtenPosition.get() != targetPosition) {
                LockSupport.parkNanos(1000L);
            }
            doFlush(targetPosition);
        }

        private void doFlush(int targetPosition) throws IOException {
            // The header stores the length of the entries without the header itself; for example,
            // targetPosition 500 gives 496.
            buffer.putInt(0, targetPosition - CHUNK_HEADER_SIZE);
            range.write(buffer.position(buffer.capacity()).flip());
            // Re-initialising here reopens the buffer. Writers that reach it again through the
            // modulo rotation of WriteBuffer start from the header.
            initialize();
        }

        void registerWritten(int size) {
            writtenPosition.addAndGet(size);
        }

        @Override
        public void close() throws IOException {
            // Makes close idempotent, and stops the heap from being released twice.
            if (buffer == null) {
                return;
            }
            try {
                forceFlush();
            } finally {
                memoryTracker.releaseHeap(buffer.capacity());
                buffer = null;
            }
        }
    }

    /**
     * Simple write "buffer", for each {@link Range}. A range will get new write positions atomically and
     * can therefore be shared between multiple threads.
     */
    private static final class WriteBuffer implements Closeable {
        private final int chunkSize;
        private final InternalBuffer[] internalBuffers;
        private final ThrowingAction<IOException> healthCheck;
        /**
         * Only ever increases. It is mapped onto internalBuffers by modulo, so the buffers are
         * reused in turn.
         */
        private final AtomicInteger currentBufferIndex = new AtomicInteger(0);

        WriteBuffer(
                Range range,
                int chunkSize,
                int numBuffers,
                ThrowingAction<IOException> healthCheck,
                MemoryTracker memoryTracker) {
            this.internalBuffers = new InternalBuffer[numBuffers];
            this.healthCheck = healthCheck;
            for (int i = 0; i < internalBuffers.length; i++) {
                internalBuffers[i] = new InternalBuffer(range, chunkSize, i, memoryTracker);
            }
            this.chunkSize = chunkSize;
        }

        private int internalBufferIndex(int bufferIndex) {
            // For example, with 3 buffers, logical index 7 maps to buffer 1.
            return bufferIndex % internalBuffers.length;
        }

        private InternalBuffer internalBuffer(int bufferIndex) {
            return internalBuffers[internalBufferIndex(bufferIndex)];
        }

        private void flushBuffer(int bufferIndex, int targetPosition, InternalBuffer internalBuffer)
                throws IOException {
            assert bufferIndex % internalBuffers.length == internalBuffer.bufferIndex;
            internalBuffer.internalFlushBuffer(targetPosition);
        }

        @Override
        public void close() throws IOException {
            IOUtils.closeAll(internalBuffers);
        }

        void forceFlushAll() throws IOException {
            // Flushes each buffer up to what has been reported as written, without waiting for
            // writers that are still running.
            for (var buffer : internalBuffers) {
                buffer.forceFlush();
            }
        }

        WriteCompletion allocateSpace(int size) throws IOException {
            // An entry and the block header must fit in one block; for example, with chunkSize
            // 1024 the largest entry is 1020 bytes. BaseWriter sends larger entries to the large
            // entries channel before they get here.
            if (size + InternalBuffer.CHUNK_HEADER_SIZE > chunkSize) {
                throw new IllegalArgumentException(
                        "Size of entry (" + size + " + " + InternalBuffer.CHUNK_HEADER_SIZE
                                + " bytes header) cannot be larger than bufferSize:" + chunkSize);
            }
            InternalBuffer internalBuffer;
            int ourPosition = -1;
            int round = 0;
            // Lock-free loop: retries until an addAndGet on the current buffer's position lands
            // entirely within chunkSize.
            while (true) {
                int bufferIndex = currentBufferIndex.get();
                internalBuffer = internalBuffer(bufferIndex);
                boolean valid;
                if (internalBuffer.position.get() > chunkSize) {
                    // Someone else has already hit this buffer's end, wait for the next one
                    valid = false;
                } else {
                    // Try to allocate a slot for our size
                    int updatedPosition = internalBuffer.position.addAndGet(size);
                    // ourPosition is this entry's start offset in the buffer; it is valid only if
                    // the whole entry fits.
                    ourPosition = updatedPosition - size;
                    if (updatedPosition > chunkSize) {
                        // We went beyond the buffer size, this guarantees that everyone else trying to bump position
                        // will have to redo it and care for themselves having to use another buffer
                        valid = false;
                        // Of several threads that overflow the same buffer, only the first
                        // compareAndSet moves to the next buffer. The others fail without effect
                        // and retry.
                        currentBufferIndex.compareAndSet(bufferIndex, bufferIndex + 1);

                        // If our start offset was still within the buffer we were the one crossing its end,
                        // in which case we're responsible for flushing this buffer.
                        if (ourPosition <= chunkSize) {
                            // For example, with chunkSize 100, position 90 and size 20, the new
                            // position is 110 and ourPosition is 90. This thread flushes up to 90.
                            // A thread that then adds 5 gets a start of 110, which is past 100, so
                            // it does not flush.
                            flushBuffer(bufferIndex, ourPosition, internalBuffer);
                        }
                    } else {
                        // A successful allocation
                        valid = true;
                    }
                }
                // Every 100,000 failed attempts the shared error is checked. A spinning writer can
                // then stop when another writer has failed and its buffer may never be flushed.
                if (!valid && ++round == 100_000) {
                    // After a while of not making progress check error and health condition
                    healthCheck.apply();
                    round = 0;
                }
                if (valid) {
                    break;
                }
            }

            // The caller encodes at offset inside internalBuffer.buffer and must close the
            // completion afterwards.
            return new WriteCompletion(internalBuffer, size, ourPosition);
        }
    }

    Range range(long id) {
        return ranges[rangeIndex(id)];
    }

    private int rangeIndex(long id) {
        // Integer division; for example, with 1000 nodes per range, id 2500 maps to range 2.
        return (int) (id / nodeIdRange.numNodesPerRange());
    }

    /**
     * Iterator over one range's blocks. Creating it flushes the range and ends the range's writing
     * phase, and closing it deletes the range file.
     */
    InputIterator read(int rangeIndex) throws IOException {
        Range range = ranges[rangeIndex];
        return new InputIterator() {
            private final StoreChannel readChannel = range.openReadChannel();
            private final AtomicBoolean noticedEnd = new AtomicBoolean();
            private long nextChunkPosition;

            @Override
            public InputChunk newChunk() {
                return new Chunk(chunkSize, newCodec(), largeEntries);
            }

            @Override
            public synchronized boolean next(InputChunk chunk) {
                if (noticedEnd.get()) {
                    return false;
                }

                Chunk ourChunk = (Chunk) chunk;
                ourChunk.fillFrom(readChannel, nextChunkPosition, noticedEnd);
                nextChunkPosition += chunkSize;
                return true;
            }

            @Override
            public void close() throws IOException {
                IOUtils.closeAll(readChannel, range);
            }
        };
    }

    long count() {
        return count.sum();
    }

    /**
     * Iterator which iterates in range order.
     */
    InputIterator readAll() {
        // Reaches the ranges in index order and opens each one's reader only when the previous
        // range is exhausted.
        return new InputIterator() {
            private int index = -1;
            private InputIterator current;

            @Override
            public InputChunk newChunk() {
                return new Chunk(chunkSize, newCodec(), largeEntries);
            }

            @Override
            public synchronized boolean next(InputChunk chunk) throws IOException {
                while (index < ranges.length) {
                    if (current == null) {
                        if (index + 1 >= ranges.length) {
                            return false;
                        }

                        // index starts at -1, so the first call opens range 0.
                        current = read(++index);
                    }
                    if (current.next(chunk)) {
                        return true;
                    }
                    // The range is exhausted, so the loop moves on to the next index.
                    current = null;
                }

                return false;
            }

            @Override
            public void close() {}
        };
    }

    /**
     * Per-thread writer: the subclass fills in the codec with one entry, then calls write with its
     * encoded size.
     */
    class BaseWriter implements AutoCloseable {
        final C codec;
        private final StandaloneKeyValueEncoding keyValueEncoding =
                new StandaloneKeyValueEncoding(versionCustomizations);

        BaseWriter() {
            this.codec = newCodec();
        }

        /**
         * Returns the index of the range the entry went to, chosen by rangeDecidingId. Any failure
         * is recorded as the shared writeError before it is rethrown, so writers spinning on other
         * ranges can stop.
         */
        int write(int size, long rangeDecidingId) throws IOException {
            try {
                Range range = range(rangeDecidingId);
                if (size + InternalBuffer.CHUNK_HEADER_SIZE > chunkSize) {
                    // Too large for a chunk, store it separately and only write a reference to it in the range
                    ByteBuffer temporaryLargeBuffer = ByteBuffer.allocate(size);
                    codec.encode(temporaryLargeBuffer, 0);
                    // The first byte must keep the high bit clear. On reading, that bit
                    // (LARGE_ENTRY_HEADER_FLAG) marks a reference rather than an inline entry.
                    assert (temporaryLargeBuffer.get(0) & ~0x7f) == 0;
                    long position = largeEntries.write(temporaryLargeBuffer);
                    // 13 bytes are reserved for the reference that LargeEntriesChannel.writeEntry
                    // puts in the block.
                    try (WriteCompletion completion = range.allocateSpace(13)) {
                        LargeEntriesChannel.writeEntry(
                                completion.internalBuffer().buffer, completion.offset(), position, size);
                    }
                } else {
                    try (WriteCompletion completion = range.allocateSpace(size)) {
                        ByteBuffer buffer = completion.internalBuffer().buffer;
                        codec.encode(buffer, completion.offset());
                        assert (buffer.get(completion.offset()) & ~0x7f) == 0;
                    }
                }
                // Counted only after the entry and, for a large entry, its reference have both
                // been written.
                count.increment();
                return range.rangeIndex;
            } catch (Throwable e) {
                // Only the first failure is kept; a later one does not overwrite it.
                writeError.compareAndSet(null, e);
                throw e;
            }
        }

        ByteBuffer encodeProperties(Iterable<InputProperty> rawProperties) {
            return keyValueEncoding.encodeProperties(rawProperties);
        }

        ByteBuffer encodeSingleValue(Value value) {
            return keyValueEncoding.encodeSingleValue(value);
        }

        @Override
        public void close() {}
    }

    /**
     * Reusable reader for one block. fillFrom points it at a file offset, the first next call
     * loads the block, and later calls decode one entry each until the block's recorded length is
     * used up.
     */
    static class Chunk implements InputChunk {
        private final ByteBuffer buffer;
        private final Codec reader;
        private final LargeEntriesChannel largeEntries;

        private boolean newChunk;
        private StoreChannel readChannel;
        private long positionToRead;
        private AtomicBoolean noticedEnd; // in case we're at end, let the iterator know

        Chunk(int chunkSize, Codec reader, LargeEntriesChannel largeEntries) {
            this.buffer = ByteBuffer.allocate(chunkSize);
            this.reader = reader;
            this.largeEntries = largeEntries;
        }

        @Override
        public boolean next(InputEntityVisitor visitor) throws IOException {
            if (newChunk) {
                newChunk = false;
                try {
                    // Reads a whole chunkSize block at the offset the iterator claimed.
                    readChannel.readAll(buffer.clear(), positionToRead);
                    buffer.flip();
                    int chunkSize = buffer.getInt();
                    // Limits the buffer to the length stored in the header, so the padding after
                    // the last entry is never decoded.
                    buffer.limit(buffer.position() + chunkSize);
                } catch (IllegalStateException e) {
                    // Fewer bytes than requested could be read, i.e. end of the range-file
                    noticedEnd.set(true);
                    return false;
                }
            }

            // The block's entries are used up; the iterator must supply the next block.
            if (buffer.remaining() <= 0) {
                return false;
            }

            // Absolute get: reads the first byte without moving the position, so the codec or
            // largeEntries.read still sees the entry from its start.
            byte headerPeek = buffer.get(buffer.position());
            if ((headerPeek & Codec.LARGE_ENTRY_HEADER_FLAG) != 0) {
                // A "large" entry, the buffer only holds a reference into the large entries channel
                reader.decode(largeEntries.read(buffer), visitor);
            } else {
                // Just read through it from the buffer, as normal
                reader.decode(buffer, visitor);
            }
            return true;
        }

        void fillFrom(StoreChannel readChannel, long positionToRead, AtomicBoolean noticedEnd) {
            // Only records where to read; the actual read is deferred to the next call of next.
            this.readChannel = readChannel;
            this.positionToRead = positionToRead;
            this.noticedEnd = noticedEnd;
            newChunk = true;
        }

        @Override
        public void close() {
            ByteBuffers.releaseBuffer(buffer, EmptyMemoryTracker.INSTANCE);
        }
    }

    @Override
    public void close() throws IOException {
        // Closes every range, each of which deletes its file, and then the large entries channel,
        // attempting each of them.
        IOUtils.closeAll(Lists.mutable.<Closeable>of(ranges).with(largeEntries));
    }

    /**
     * Helper class to encode and decode entries from and into byte buffers.
     */
    abstract static class Codec {
        /**
         * High bit of an entry's first byte: set only on references to large entries. Encoded
         * entries must leave it clear.
         */
        static final byte LARGE_ENTRY_HEADER_FLAG = (byte) 0x80;
        static final byte NODE_MARKER_HEADER_FLAG = (byte) 0x40;
        /**
         * Covers both header flag bits, 0x80 and 0x40 together.
         */
        static final byte RECORD_TYPE_MASK = (byte) 0xC0;

        /**
         * Encodes this entry into the supplied {@link ByteBuffer}.
         *
         * @param buffer {@link ByteBuffer} to encode into.
         * @param headStartOffset the offset in the {@link ByteBuffer} where the entry starts.
         */
        abstract void encode(ByteBuffer buffer, int headStartOffset);

        /**
         * Decodes entry from {@link ByteBuffer} and feeds {@link InputEntityVisitor} with the content.
         *
         * @param buffer {@link ByteBuffer} containing actual values for this entry.
         * @param visitor {@link InputEntityVisitor} to feed the decoded entry to.
         */
        abstract void decode(ByteBuffer buffer, InputEntityVisitor visitor) throws IOException;
    }
}
