/*
 * Stores fixed-size relationship IR records of six longs each, so they can be appended in order
 * and later fetched by slot index in any order. Three factories implement the same Writer and
 * Reader contract: a growable off-heap long array, a page-cached file, or an off-heap buffer that
 * spills to a channel once it is full. In each one, the writer takes slots 0, 1, 2 and so on from
 * a counter owned by the grouping. The reader seeks to slot times the record size and fills a
 * reused long[6]. For the adaptive variant the writer must be closed before reader() is called,
 * and closing the grouping releases its memory and files.
 */
package org.neo4j.internal.blockformat.importer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.neo4j.function.ThrowingSupplier;
import org.neo4j.internal.batchimport.cache.LongArray;
import org.neo4j.internal.batchimport.cache.NumberArrayFactories;
import org.neo4j.internal.helpers.collection.LfuCache;
import org.neo4j.io.ByteUnit;
import org.neo4j.io.IOUtils;
import org.neo4j.io.fs.StoreChannel;
import org.neo4j.io.memory.ByteBuffers;
import org.neo4j.io.pagecache.PageCursor;
import org.neo4j.io.pagecache.PagedFile;
import org.neo4j.io.pagecache.context.CursorContext;
import org.neo4j.memory.MemoryTracker;
import org.neo4j.util.FeatureToggles;
import org.neo4j.util.Preconditions;

/**
 * A holder of relationship IR records, allowing them to be written sequentially and read back in any order.
 */
interface RelationshipsIRGrouping extends AutoCloseable {
    /**
     * Callbacks the adaptive grouping makes into its owner; channel creation is lazy and happens
     * at most once, on the first buffer overflow.
     */
    interface AdaptiveLifecycle {
        /**
         * Creates the channel that IR records are written to when they no longer fit in the off-heap buffer.
         *
         * @return a newly created empty channel
         */
        StoreChannel createChannel() throws IOException;

        /**
         * Called when the writer is closed, after all records have been written.
         */
        void onWritingComplete() throws IOException;

        /**
         * Called when a reader is closed. At this point the off-heap buffer and the channel are no longer needed
         * for reading.
         */
        void onReadingComplete() throws IOException;
    }

    /**
     * The array returned by get is reused by the implementations shown, so each call overwrites
     * the previous result; copy the values to keep them.
     */
    interface Reader extends AutoCloseable {
        /**
         * @param slotIx the index of records within the {@link RelationshipsIRGrouping}.
         */
        long[] get(long slotIx) throws IOException;

        @Override
        default void close() throws IOException {}
    }

    interface Writer extends AutoCloseable {
        /**
         * Appends one record and returns its slot, which is the value to pass to Reader.get; every
         * implementation shown hands out slots consecutively from zero.
         */
        long set(
                long previousRangeSlot, long relId, long startId, long endId, long typeAndPropertyHeaders, long firstPropertyRecordPointer)
                throws IOException;

        @Override
        default void close() throws IOException {}
    }

    Reader reader() throws IOException;

    Writer writer() throws IOException;

    @Override
    void close() throws IOException;

    static RelationshipsIRGrouping arrayBackedGrouping(int relationshipsPerRange, MemoryTracker memoryTracker) {
        return new RelationshipsIRGrouping() {
            // bounds, in records, for the initial capacity of the array
            private static final int MIN_IR_RECORDS_PER_CHUNK = 1 << 10;
            private static final int MAX_IR_RECORDS_PER_CHUNK = 10 << 20;
            // The initial chunk size is the clamped records-per-range times six longs; for
            // example, 100 relationships per range is raised to 1024 and gives 6144 longs.
            private final LongArray irPositions = NumberArrayFactories.OFF_HEAP.newDynamicLongArray(
                    (long) Math.clamp(relationshipsPerRange, MIN_IR_RECORDS_PER_CHUNK, MAX_IR_RECORDS_PER_CHUNK) * IR_MARKER_NUM_LONGS,
                    0,
                    memoryTracker);
            private long nextRecordSlot;

            @Override
            public Writer writer() {
                return (previousRangeSlot, relId, startId, endId, typeAndPropertyHeaders, firstPropertyRecordPointer) -> {
                    // Slot N occupies longs 6N to 6N+5; slot 3, for example, fills indices 18 to
                    // 23.
                    long ruleSlot = nextRecordSlot++;
                    long localPos = ruleSlot * IR_MARKER_NUM_LONGS;
                    irPositions.set(localPos++, previousRangeSlot);
                    irPositions.set(localPos++, relId);
                    irPositions.set(localPos++, startId);
                    irPositions.set(localPos++, endId);
                    irPositions.set(localPos++, typeAndPropertyHeaders);
                    irPositions.set(localPos, firstPropertyRecordPointer);
                    return ruleSlot;
                };
            }

            @Override
            public Reader reader() {
                // One array per reader, overwritten by every get call.
                final long[] recordArray = new long[IR_MARKER_NUM_LONGS];
                return ruleSlotId -> {
                    long localPos = ruleSlotId * IR_MARKER_NUM_LONGS;
                    recordArray[0] = irPositions.get(localPos++);
                    recordArray[1] = irPositions.get(localPos++);
                    recordArray[2] = irPositions.get(localPos++);
                    recordArray[3] = irPositions.get(localPos++);
                    recordArray[4] = irPositions.get(localPos++);
                    recordArray[5] = irPositions.get(localPos);
                    return recordArray;
                };
            }

            @Override
            public void close() {
                // Frees the off-heap array that was allocated against the memory tracker.
                irPositions.close();
            }
        };
    }

    static RelationshipsIRGrouping pageCacheBackedGrouping(
            ThrowingSupplier<PagedFile, IOException> pagedFileSupplier, CursorContext cursorContext) throws IOException {
        final PagedFile pagedFile = pagedFileSupplier.get();
        final int payloadSize = pagedFile.payloadSize();
        // Records never straddle pages because integer division drops the leftover bytes; a
        // payload of 8192 bytes holds 170 records of 48 bytes and leaves 32 bytes unused.
        final int recordsPerPage = payloadSize / IR_MARKER_RECORD_SIZE;

        return new RelationshipsIRGrouping() {
            // The writer and every reader of this grouping move this one cursor, which is why each
            // call repositions it before touching data.
            private final PageCursor cursor = openIrCursor(pagedFile, recordsPerPage, cursorContext);
            private long nextRecordSlot;

            @Override
            public Writer writer() {
                return (previousRangeSlot, relId, startId, endId, typeAndPropertyHeaders, firstPropertyRecordPointer) -> {
                    long ruleSlot = nextRecordSlot++;
                    positionCursor(ruleSlot);
                    cursor.putLong(previousRangeSlot);
                    cursor.putLong(relId);
                    cursor.putLong(startId);
                    cursor.putLong(endId);
                    cursor.putLong(typeAndPropertyHeaders);
                    cursor.putLong(firstPropertyRecordPointer);
                    // Bounds are checked after the puts because the page cursor records an access
                    // outside the page in a flag instead of throwing.
                    checkBounds(ruleSlot);
                    return ruleSlot;
                };
            }

            @Override
            public Reader reader() {
                final long[] recordArray = new long[IR_MARKER_NUM_LONGS];
                return ruleSlotId -> {
                    positionCursor(ruleSlotId);
                    recordArray[0] = cursor.getLong();
                    recordArray[1] = cursor.getLong();
                    recordArray[2] = cursor.getLong();
                    recordArray[3] = cursor.getLong();
                    recordArray[4] = cursor.getLong();
                    recordArray[5] = cursor.getLong();
                    checkBounds(ruleSlotId);
                    return recordArray;
                };
            }

            @Override
            public void close() throws IOException {
                // The cursor is closed before the paged file it was opened on.
                IOUtils.closeAll(cursor, pagedFile);
            }

            private void positionCursor(long ruleSlot) throws IOException {
                // With 170 records per page, slot 341 lands on page 2 at byte offset 1 * 48 = 48.
                long pageId = ruleSlot / recordsPerPage;
                int pageOffset = (int) ((ruleSlot % recordsPerPage) * IR_MARKER_RECORD_SIZE);
                // If the cursor cannot move to the page, any exception it stored is raised first;
                // otherwise an IOException reports the page and the slot.
                if (!cursor.next(pageId)) {
                    cursor.checkAndClearCursorException();
                    throw new IOException("Unable to access page " + pageId + " holding IR record " + ruleSlot);
                }
                cursor.setOffset(pageOffset);
            }

            private void checkBounds(long ruleSlot) throws IOException {
                if (cursor.checkAndClearBoundsFlag()) {
                    throw new IOException("IR record " + ruleSlot + " does not fit within the page payload of " + payloadSize + " bytes");
                }
            }

            // Opens the cursor at page 0; on any failure the paged file is closed here, because
            // the grouping that would own it is never returned.
            private static PageCursor openIrCursor(PagedFile pagedFile, int recordsPerPage, CursorContext cursorContext) throws IOException {
                try {
                    // A payload under 48 bytes would give zero records per page and a division by
                    // zero in positionCursor, so it is rejected up front.
                    Preconditions.checkArgument(
                            recordsPerPage > 0,
                            "A page payload of %d bytes cannot hold an IR record of %d bytes",
                            pagedFile.payloadSize(),
                            IR_MARKER_RECORD_SIZE);
                    // 34 is the set of page cursor flags used for both writing and reading the IR records
                    return pagedFile.io(0, 34, cursorContext);
                } catch (Throwable e) {
                    pagedFile.close();
                    throw e;
                }
            }
        };
    }

    /**
     * @param adaptiveLifecycle callbacks for creating the spill channel and for when writing and reading complete.
     * @param offHeapAllowedForRange number of bytes off-heap allowed for buffering the IR records of the range.
     * @param memoryTracker the memory tracker that the off-heap buffers are tracked with.
     * @return an {@link RelationshipsIRGrouping} which keeps records in an off-heap buffer and writes them to a
     * channel when they no longer fit.
     * @throws IOException on I/O error.
     */
    static RelationshipsIRGrouping adaptiveGrouping(
            AdaptiveLifecycle adaptiveLifecycle, int offHeapAllowedForRange, MemoryTracker memoryTracker) throws IOException {
        return new RelationshipsIRGrouping() {
            // Shared by every reader of this grouping, so a returned record stays valid only until
            // the next get on any of them.
            private final long[] recordArray = new long[IR_MARKER_NUM_LONGS];
            private long nextRecordSlot;
            // Null means every record fit in the buffer and nothing has been spilled.
            private StoreChannel channel;
            // Lives from writer() until the records spill and the writer closes, or until a
            // buffer-backed reader closes; it is null afterwards.
            private ByteBuffer irBuffer;

            @Override
            public Writer writer() {
                // At least 1 KiB so that several records fit even with a tiny or zero allowance; a
                // 1024-byte buffer holds 21 records of 48 bytes and leaves 16 bytes unused.
                final var bufferSize = Math.max(offHeapAllowedForRange, (int) ByteUnit.kibiBytes(1));
                irBuffer = ByteBuffers.allocateDirect(bufferSize, ByteOrder.LITTLE_ENDIAN, memoryTracker);
                return new Writer() {
                    @Override
                    public long set(
                            long previousRangeSlot,
                            long relId,
                            long startId,
                            long endId,
                            long typeAndPropertyHeaders,
                            long firstPropertyRecordPointer)
                            throws IOException {
                        // A full buffer is written out whole and then reused, so the channel
                        // receives records in slot order; with a 1024-byte buffer, the 22nd record
                        // triggers the first write of 1008 bytes.
                        if (irBuffer.remaining() < IR_MARKER_RECORD_SIZE) {
                            channel().writeAll(irBuffer.flip());
                            irBuffer.clear();
                        }
                        irBuffer.putLong(previousRangeSlot)
                                .putLong(relId)
                                .putLong(startId)
                                .putLong(endId)
                                .putLong(typeAndPropertyHeaders)
                                .putLong(firstPropertyRecordPointer);
                        // Records are appended back to back, so slot N sits at byte N * 48 of the
                        // channel, or of the buffer when nothing spilled.
                        return nextRecordSlot++;
                    }

                    @Override
                    public void close() throws IOException {
                        try {
                            // There are three outcomes: with no records the buffer is freed; after
                            // a spill the tail goes to the channel and the buffer is freed;
                            // otherwise the buffer is flipped and kept as the read source.
                            if (nextRecordSlot == 0) {
                                // no IR records were produced, nothing to be done
                                releaseBuffer();
                            } else if (channel != null) {
                                if (irBuffer.position() > 0) {
                                    channel.writeAll(irBuffer.flip());
                                    channel.flush();
                                    channel.position(0);
                                }
                                releaseBuffer();
                            } else {
                                // no need to write anything, flip buffer for reading
                                irBuffer.flip();
                            }
                        } finally {
                            // Runs even if the final write throws, so the lifecycle always learns
                            // that writing has ended.
                            adaptiveLifecycle.onWritingComplete();
                        }
                    }
                };
            }

            @Override
            public RelationshipsIRGrouping.Reader reader() throws IOException {
                // The reader returned depends on the state the writer's close left behind.
                if (nextRecordSlot == 0) {
                    // no IR records were produced, nothing was written to the channel
                    return ruleSlotId -> {
                        throw new IllegalStateException("Unable to read any IR records as none were written");
                    };
                } else if (irBuffer != null) {
                    // A buffer that still exists means nothing spilled, so reads go straight to it
                    // by absolute position.
                    return bufferBackedReader();
                } else {
                    // all the IR records didn't fit in the allowed off-heap so they were written to the channel sequentially
                    // read them with an LFU cache in front
                    assert channel != null;
                    return lfuBackedReader();
                }
            }

            @Override
            public void close() throws IOException {
                // Releases the buffer first, in case no reader freed it, and then the channel.
                IOUtils.closeAll(this::releaseBuffer, channel);
            }

            // Nulling the field makes repeated calls from a reader's close and the grouping's
            // close release the buffer only once.
            private void releaseBuffer() {
                if (irBuffer != null) {
                    ByteBuffers.releaseBuffer(irBuffer, memoryTracker);
                    irBuffer = null;
                }
            }

            private StoreChannel channel() throws IOException {
                if (channel == null) {
                    channel = adaptiveLifecycle.createChannel();
                }
                return channel;
            }

            private RelationshipsIRGrouping.Reader bufferBackedReader() throws IOException {
                return new Reader() {
                    @Override
                    public long[] get(long ruleSlotId) {
                        // Math.toIntExact throws ArithmeticException if the byte offset exceeds an
                        // int, and a slot past the written records underflows the limit set by the
                        // flip.
                        return fillFromBuffer(
                                irBuffer.position(Math.toIntExact(ruleSlotId * IR_MARKER_RECORD_SIZE)), recordArray);
                    }

                    @Override
                    public void close() throws IOException {
                        releaseBuffer();
                        adaptiveLifecycle.onReadingComplete();
                    }
                };
            }

            private RelationshipsIRGrouping.Reader lfuBackedReader() {
                // The exact number of bytes written to the channel, used to shorten the last
                // chunk.
                final var totalIrChannelSize = nextRecordSlot * IR_MARKER_RECORD_SIZE;
                final var chunkSize = CHANNEL_READ_RECORD_COUNT * IR_MARKER_RECORD_SIZE;
                // Capacity in chunks is the off-heap allowance divided by the chunk size, rounded
                // up and at least one; with the default chunk of 16777200 bytes, a 64 MiB
                // allowance gives 5 chunks. Evicted chunks have their direct buffers released.
                final var irCache = new LfuCache<Long, ByteBuffer>(
                        "RelationshipsIRGroupingChannelLoader",
                        Math.max(1, Math.ceilDiv(offHeapAllowedForRange, chunkSize)),
                        (slot, buffer) -> ByteBuffers.releaseBuffer(buffer, memoryTracker));
                return new Reader() {
                    @Override
                    public long[] get(long ruleSlotId) throws IOException {
                        return fillFromBuffer(chunk(ruleSlotId).position(chunkOffset(ruleSlotId)), recordArray);
                    }

                    @Override
                    public void close() throws IOException {
                        irCache.clear();
                        adaptiveLifecycle.onReadingComplete();
                    }

                    // With the default 349525 records per chunk, slot 349530 is in chunk 1 at byte
                    // offset 5 * 48 = 240.
                    private long chunkIndex(long slotIx) {
                        return slotIx / CHANNEL_READ_RECORD_COUNT;
                    }

                    private int chunkOffset(long slotIx) {
                        return ((int) (slotIx % CHANNEL_READ_RECORD_COUNT)) * IR_MARKER_RECORD_SIZE;
                    }

                    private ByteBuffer chunk(long ruleSlotId) throws IOException {
                        try {
                            // The loader passed to computeIfAbsent cannot throw checked
                            // exceptions, so it wraps IOException and the catch below unwraps it
                            // to keep the reader's signature.
                            return irCache.computeIfAbsent(chunkIndex(ruleSlotId), chunkId -> {
                                // load a chunk of CHANNEL_READ_RECORD_COUNT IR records (less for the last chunk)
                                try {
                                    var chunkBuffer = ByteBuffers.allocateDirect(chunkSize, ByteOrder.LITTLE_ENDIAN, memoryTracker);
                                    var chunkPos = chunkId * chunkSize;
                                    // Only the last chunk is shorter; with 400000 records the
                                    // channel holds 19200000 bytes, so chunk 1, starting at
                                    // 16777200, is limited to 2422800 bytes, or 50475 records.
                                    chunkBuffer.limit(Math.toIntExact(Math.min(totalIrChannelSize - chunkPos, chunkSize)));
                                    // Reads at an absolute channel offset, so the result does not
                                    // rely on where the writer left the channel position.
                                    channel.readAll(chunkBuffer, chunkPos);
                                    return chunkBuffer;
                                } catch (IOException ex) {
                                    throw new UncheckedIOException(ex);
                                }
                            });
                        } catch (UncheckedIOException ex) {
                            throw ex.getCause();
                        }
                    }
                };
            }

            // Reads six consecutive longs from the buffer's current position, in the little-endian
            // order they were written with.
            private long[] fillFromBuffer(ByteBuffer buffer, long[] array) {
                array[0] = buffer.getLong();
                array[1] = buffer.getLong();
                array[2] = buffer.getLong();
                array[3] = buffer.getLong();
                array[4] = buffer.getLong();
                array[5] = buffer.getLong();
                return array;
            }
        };
    }

    /**
     * Field order in every record: previous range slot, relationship id, start id, end id, type
     * and property headers, first property record pointer.
     */
    int IR_MARKER_NUM_LONGS = 6;

    /**
     * 6 * 8 = 48 bytes per record.
     */
    int IR_MARKER_RECORD_SIZE = IR_MARKER_NUM_LONGS * Long.BYTES;

    int MAX_BUFFER_SIZE = 1 << 30;

    /**
     * This specifies the number of IR records to be read in at once from a channel. We want about 16mb worth of data,
     * given the number of bytes it takes up to describe an IR record.
     */
    int CHANNEL_READ_RECORD_COUNT = FeatureToggles.getInteger(
            RelationshipsIRGrouping.class, "channelReadRecordCount", (int) ByteUnit.mebiBytes(16) / IR_MARKER_RECORD_SIZE);
}
