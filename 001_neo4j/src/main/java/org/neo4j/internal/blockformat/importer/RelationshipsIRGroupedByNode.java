/*
 * Groups the relationships of one node ID range so that, once loading is done, every relationship
 * touching a given node can be iterated. While writing, each relationship's properties go through
 * a buffered writer into the range's properties channel. A six-long record goes into the IR
 * grouping storage, chained into a per-node singly linked list whose head positions live in an
 * off-heap long array. In the initial pass, relationships whose other node lies outside the range
 * are also emitted in final form. allRelationshipsAdded must precede relationships(), because only
 * the non-initial phase creates the IR reader and the properties reader that iteration uses.
 */
package org.neo4j.internal.blockformat.importer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import org.apache.commons.lang3.ArrayUtils;
import org.neo4j.batchimport.api.input.ApplicationMode;
import org.neo4j.batchimport.api.input.RelationshipsIRPhase;
import org.neo4j.internal.batchimport.cache.LongArray;
import org.neo4j.internal.batchimport.cache.NumberArrayFactories;
import org.neo4j.internal.blockformat.BlockByteBuffer;
import org.neo4j.internal.blockformat.GraphUpdates;
import org.neo4j.internal.blockformat.MutableRelationships;
import org.neo4j.internal.helpers.collection.LfuCache;
import org.neo4j.io.IOUtils;
import org.neo4j.io.fs.StoreChannel;
import org.neo4j.io.memory.ByteBuffers;
import org.neo4j.memory.MemoryTracker;
import org.neo4j.storageengine.api.StorageProperty;

/**
 * Represents relationships within an ID range grouped by the nodes they are connected to, so that they can be easily
 * fetched by nodes.
 */
class RelationshipsIRGroupedByNode implements AutoCloseable {
    /**
     * This flag is set in the ptr details to mark that the properties are offloaded, so that they can be read even if
     * the size
     * of the properties is 0.
     */
    private static final byte FLAG_PROPERTIES_OFFLOADED = 0b1;
    /**
     * Within the typeAndSizeDetails, store the type in the most significant bytes. The size is stored in lower
     * significant bytes.
     */
    private static final int TYPE_DETAILS_SHIFT = Integer.SIZE;
    /**
     * Store pointer info in a long by shifting the value by 1 bit to the left. The least significant bit stores the
     * {@link  #FLAG_PROPERTIES_OFFLOADED}.
     */
    private static final int PROPERTIES_FLAGS_SHIFT = 1;

    /**
     * Supplies the relationships writer, the range bounds and the properties channel for rangeIx,
     * which both the writer and the readers open.
     */
    private final RelationshipsIRWriter.RelationshipsIRAndPropertiesWriterFactory relationshipsIRFactory;
    private final int rangeIx;
    private final NodeIdRange.Range range;
    private final ToEncodedProperties propertiesEncoder;
    private final int propertiesBufferSize;
    private final int maxPropertiesBuffers;
    /**
     * Indexed by node ID minus the range start; each slot holds the IR position of the most
     * recently added record for that node, or -1 when the node has none.
     */
    private final LongArray localNodesPositions;
    /**
     * Backs the linked records; its writer is used while adding and its reader after
     * switchFromWriterToReader, never both at once.
     */
    private final RelationshipsIRGrouping irPositions;
    private final MemoryTracker memoryTracker;
    // first phase
    private RelationshipsIRWriter relationshipsWriter;
    private RelationshipsPropertiesWriter propertiesWriter;
    // second phase
    private RelationshipsPropertiesReader propertiesReader;
    private RelationshipsIRGrouping.Writer irWriter;
    private RelationshipsIRGrouping.Reader irReader;

    /**
     * Opens the relationships writer, the properties channel writer and the IR writer right away,
     * so a new instance is immediately ready for adding.
     */
    RelationshipsIRGroupedByNode(
            RelationshipsIRWriter.RelationshipsIRAndPropertiesWriterFactory relationshipsIRFactory,
            RelationshipsIRGrouping irPositions,
            int rangeIx,
            int propertiesBufferSize,
            int maxPropertiesBuffers,
            GraphUpdates.SerializationContext serializationContext,
            IdUpdates idUpdates,
            MemoryTracker memoryTracker)
            throws IOException {
        this.relationshipsIRFactory = relationshipsIRFactory;
        this.relationshipsWriter = relationshipsIRFactory.newWriter();
        this.irPositions = irPositions;
        this.rangeIx = rangeIx;
        this.memoryTracker = memoryTracker;
        this.range = relationshipsIRFactory.range(rangeIx);
        this.propertiesEncoder = new ToEncodedProperties(serializationContext, idUpdates, memoryTracker);
        this.propertiesWriter =
                new RelationshipsPropertiesWriter(relationshipsIRFactory, rangeIx, propertiesBufferSize, memoryTracker);
        this.propertiesBufferSize = propertiesBufferSize;
        // Clamped to at least one so the chunk-count comparison in switchFromWriterToReader always
        // has a positive cache size to fall back on.
        this.maxPropertiesBuffers = Math.max(maxPropertiesBuffers, 1);
        // Every slot starts at -1, the end-of-list marker checked by the iterator's hasNext.
        this.localNodesPositions =
                NumberArrayFactories.OFF_HEAP.newLongArray(range.size(), -1L, memoryTracker);
        this.irWriter = irPositions.writer();
    }

    /**
     * Add a relationship to this range. The relationship is only included in the range if endpoint belongs to same
     * range.
     *
     * @param relId for the relationship
     * @param endNode1Id Start node
     * @param type for the relationship
     * @param endNode2Id End node
     * @param rawProperties for the relationship.
     * @throws IOException if properties could not be added to the IR
     */
    void addRelationship(
            long relId, long endNode1Id, int type, long endNode2Id, List<StorageProperty> rawProperties)
            throws IOException {
        // This path is taken with initialPassRelationship true, which may call writeFinal, so both
        // writers must still be open.
        assert relationshipsWriter != null && propertiesWriter != null
                : "Relationships writer must exist when adding relationships to grouping";
        addRelationship(true, relId, endNode1Id, type, endNode2Id, writeRawProperties(relId, rawProperties));
    }

    /**
     * Add a relationship to this range. The relationship is only included in the range if endpoint belongs to same
     * range.
     *
     * @param relId  for the relationship
     * @param endNode1Id Start node
     * @param type  for the relationship
     * @param endNode2Id End node
     * @param properties  for the relationship.
     * @throws IOException if properties could not be added to the IR
     */
    void addRelationship(
            long relId,
            long endNode1Id,
            int type,
            long endNode2Id,
            PropertiesEncoder.EncodedProperties properties)
            throws IOException {
        // Already-encoded properties go in with initialPassRelationship false, so writeFinal is
        // never reached and a closed relationships writer is allowed here.
        assert propertiesWriter != null : "Relationships writer must exist when adding relationships to grouping";
        addRelationship(false, relId, endNode1Id, type, endNode2Id, writeEncodedProperties(properties));
    }

    /**
     * Signal that all relationships belonging to this range were added. This will make all relationships fully
     * available to be iterated.
     *
     * @param phase the phase whose relationships were all added
     * @throws IOException if the writers could not be closed or the readers could not be opened
     */
    void allRelationshipsAdded(RelationshipsIRPhase phase) throws IOException {
        // The initial pass only finishes the final-form output; the IR and properties writers stay
        // open so later phases can keep adding before the switch to reading.
        if (phase == RelationshipsIRPhase.INITIAL_PASS) {
            relationshipsWriter.close();
            relationshipsWriter = null;
        } else {
            switchFromWriterToReader();
        }
    }

    /**
     * Fetch all the relationships belonging in some way to the node represented by {@code nodeId}.
     *
     * @param nodeId of the node for which the relationships should be requested
     * @param notifier notified with the properties size before each relationship object is allocated.
     * @return an iterator which fetches the relationships from the underlying storage
     */
    Iterator<MutableRelationships.Relationship> relationships(
            long nodeId, RelationshipAllocationNotifier notifier) {
        // Converts to a zero-based slot in localNodesPositions; the assert rejects nodes outside
        // this range.
        long localNodeIx = range.toRelative(nodeId);
        assert localNodeIx >= 0 && localNodeIx < range.size() : "Invalid node ID provided for range";
        return new Iterator<>() {
            // Head of this node's list; records were prepended by updateIr, so iteration yields
            // the most recently added relationship first.
            private long irPos = localNodesPositions.get(localNodeIx);

            @Override
            public boolean hasNext() {
                return irPos != -1L;
            }

            @Override
            public MutableRelationships.Relationship next() {
                if (irPos == -1L) {
                    throw new NoSuchElementException("No more relationships could be found in the IR");
                }
                try {
                    // The record layout matches the argument order of irWriter.set in updateIr:
                    // next position, relationship ID, both end nodes, packed type and size, packed
                    // pointer.
                    long[] irRecord = irReader.get(irPos);
                    long nextPos = irRecord[0];
                    long id = irRecord[1];
                    long endNode1 = irRecord[2];
                    long endNode2 = irRecord[3];
                    long typeAndSizeDetails = irRecord[4];
                    long ptrDetails = irRecord[5];

                    this.irPos = nextPos;
                    // Direction is relative to the requested node; for a self-loop both ends equal
                    // nodeId, so it is reported as outgoing.
                    boolean outgoing = nodeId == endNode1;
                    long otherNodeId = outgoing ? endNode2 : endNode1;
                    int type = typeFromTypeAndSizeDetails(typeAndSizeDetails);
                    int propertiesSize = propertiesSizeFromTypeAndSizeDetails(typeAndSizeDetails);

                    boolean propertiesOffloaded = propertiesOffloadedFromPointerDetails(ptrDetails);
                    // Called before any byte array is allocated, so the notifier can react to the
                    // size or fail with an IOException, which is rethrown unchecked.
                    notifier.onBeforeAllocation(propertiesSize);
                    // Zero size means either no properties (pointer details 0, giving null) or
                    // offloaded properties with no inline bytes (flag set, giving an empty array);
                    // no read from propertiesReader happens in either case.
                    if (propertiesSize == 0) {
                        return MutableRelationships.Relationship.create(
                                id,
                                nodeId,
                                otherNodeId,
                                type,
                                outgoing,
                                propertiesOffloaded ? ArrayUtils.EMPTY_BYTE_ARRAY : null,
                                propertiesOffloaded);
                    }
                    // Shifting out the flag bit recovers the logical byte offset that
                    // highPropertiesPtr returned when the bytes were written.
                    long propertiesPtr = positionFromPointerDetails(ptrDetails);
                    return MutableRelationships.Relationship.create(
                            id,
                            nodeId,
                            otherNodeId,
                            type,
                            outgoing,
                            propertiesReader.fetch(propertiesPtr, propertiesSize),
                            propertiesOffloaded);
                } catch (IOException ex) {
                    throw new UncheckedIOException(ex);
                }
            }
        };
    }

    @Override
    public void close() throws IOException {
        // Releases every resource from both phases in one call, so closing works whether the
        // instance is still writing or already reading.
        IOUtils.closeAll(
                irReader,
                irWriter,
                propertiesEncoder,
                propertiesWriter,
                propertiesReader,
                localNodesPositions,
                relationshipsWriter);
    }

    static long memoryRequirementsPerRange(long nodesPerRange, long relationshipsPerRange) {
        // One long per node for localNodesPositions plus the IR record cost.
        return nodesPerRange * Long.BYTES + relationshipMemoryRequirementsPerRange(relationshipsPerRange);
    }

    /**
     * 48 bytes matches the six longs of one IR record; for example, 1,000 relationships give 2 *
     * 48,000 = 96,000 bytes.
     */
    static long relationshipMemoryRequirementsPerRange(long relationshipsPerRange) {
        // Multiply by 2 because each relationship creates an element for the start and end node
        return 2 * (relationshipsPerRange * 48L);
    }

    /**
     * Each relationship is owned by one node. The owner of the record is the smaller node ID of the relationship during
     * the first pass. When reading the relationship
     * again, the owner is the bigger node ID by convention.
     *
     * @param initialPassRelationship If the relationship is coming from the import and sorting process for the first
     *                                time.
     * @param endNode1                First node on the relationship
     * @param endNode2                Second node on the relationship
     * @return The ID of the node owning the relationship
     */
    private long ownerId(boolean initialPassRelationship, long endNode1, long endNode2) {
        // When both ends are in the range, the pass chooses the owner so that the two phases pick
        // opposite ends; otherwise the in-range end owns it. Example, range 100 to 200: ends 150
        // and 120 give owner 120 in the initial pass and 150 later; ends 150 and 250 give 150 in
        // both.
        boolean endNode1InRange = range.covers(endNode1);
        boolean endNode2InRange = range.covers(endNode2);
        if (endNode1InRange && endNode2InRange) {
            return initialPassRelationship ? Math.min(endNode1, endNode2) : Math.max(endNode1, endNode2);
        }
        return endNode1InRange ? endNode1 : endNode2;
    }

    private void addRelationship(
            boolean initialPassRelationship,
            long relId,
            long endNode1,
            int type,
            long endNode2,
            MergedProperties properties)
            throws IOException {
        assert relId != -1L : "Relationships IDs must be allocated when sorting";
        // otherId falls back to endNode2 when ownerId equals endNode1; for a self-loop owner and
        // other are the same node.
        long ownerId = ownerId(initialPassRelationship, endNode1, endNode2);
        long otherId = ownerId == endNode1 ? endNode2 : endNode1;

        // Decides both the final-form write and whether a second list entry is needed for the
        // other end.
        boolean bothNodesInSameRange = range.covers(otherId);
        // Cross-range relationships are handed to writeFinal with the raw properties bytes and the
        // offloaded flag, or with null and false when the relationship has no properties.
        if (initialPassRelationship && !bothNodesInSameRange) {
            // A relationship whose other node lies outside this range is written in final form during the first pass.
            relationshipsWriter.writeFinal(
                    ApplicationMode.CREATE,
                    endNode1,
                    endNode2,
                    type,
                    relId,
                    properties == null ? null : properties.buffer().raw(),
                    properties != null && properties.propertiesOffloaded());
        }
        // Without properties, size 0 and pointer details 0 decode to no properties and no offload
        // flag, so the iterator yields null properties.
        long typeAndSizeDetails;
        long pointerDetails;
        if (properties == null) {
            typeAndSizeDetails = typeAndSizeDetails(type, 0);
            pointerDetails = 0L;
        } else {
            typeAndSizeDetails = typeAndSizeDetails(type, properties.propertiesSize());
            pointerDetails = pointerDetails(properties.propertiesPtr(), properties.propertiesOffloaded());
        }
        // The owner always gets a record; toIntExact turns the range-relative offset into the int
        // slot index.
        updateIr(
                Math.toIntExact(ownerId - range.fromInclusive()),
                relId,
                endNode1,
                endNode2,
                typeAndSizeDetails,
                pointerDetails);

        // The other end gets its own record with identical contents so it can find the
        // relationship too; the inequality check keeps a self-loop from being linked twice into
        // the same list.
        if (bothNodesInSameRange && otherId != ownerId) {
            updateIr(
                    Math.toIntExact(otherId - range.fromInclusive()),
                    relId,
                    endNode1,
                    endNode2,
                    typeAndSizeDetails,
                    pointerDetails);
        }
    }

    /**
     * Type goes into the high 32 bits and size into the low 32 bits. Example: type 3, size 40
     * gives (3 << 32) | 40, from which the two extractors below recover 3 and 40.
     */
    private long typeAndSizeDetails(int type, int propertiesSize) {
        long details = (long) type << TYPE_DETAILS_SHIFT;
        details |= propertiesSize;
        return details;
    }

    private long pointerDetails(long propertiesPtr, boolean propertiesOffloaded) {
        // SKIP_POINTER comes only from MergedProperties.offloaded(), whose size is 0, so position
        // 0 is never read and only the flag matters.
        if (propertiesPtr == -1L) {
            // We can skip the shift and always represent this as exactly 1,
            // i.e. offloaded properties at position 0.
            return FLAG_PROPERTIES_OFFLOADED;
        }
        // The position moves up one bit to make room for the flag. Example: position 10 gives 20,
        // or 21 when offloaded; the reverse shift gives 10 again.
        long details = propertiesPtr << PROPERTIES_FLAGS_SHIFT;
        details |= propertiesOffloaded ? FLAG_PROPERTIES_OFFLOADED : 0;
        return details;
    }

    private long positionFromPointerDetails(long ptrDetails) {
        return ptrDetails >> PROPERTIES_FLAGS_SHIFT;
    }

    private boolean propertiesOffloadedFromPointerDetails(long ptrDetails) {
        return (ptrDetails & FLAG_PROPERTIES_OFFLOADED) == FLAG_PROPERTIES_OFFLOADED;
    }

    /**
     * An arithmetic shift of 32 leaves exactly the type written by typeAndSizeDetails.
     */
    private int typeFromTypeAndSizeDetails(long details) {
        return (int) (details >> TYPE_DETAILS_SHIFT);
    }

    /**
     * The int cast keeps only the low 32 bits, dropping the type.
     */
    private int propertiesSizeFromTypeAndSizeDetails(long details) {
        return (int) details;
    }

    /**
     * Represents a callback which will be notified when the reader is about to allocate space for a relationship with
     * properties.
     */
    interface RelationshipAllocationNotifier {
        void onBeforeAllocation(int propertiesToAllocate) throws IOException;
    }

    private void updateIr(
            int ownerId, long idInIr, long startId, long endId, long typeAndPropertiesSize, long propertiesPtr)
            throws IOException {
        // The previous head is stored in the new record as its next pointer, then the new record
        // becomes the head, which makes each node's list last-in-first-out.
        long previousRecordPtr = localNodesPositions.get(ownerId);
        long recordPtr =
                irWriter.set(previousRecordPtr, idInIr, startId, endId, typeAndPropertiesSize, propertiesPtr);
        localNodesPositions.set(ownerId, recordPtr);
    }

    private MergedProperties writeRawProperties(long id, List<StorageProperty> props) throws IOException {
        // An empty property list produces no properties at all (null) rather than an encoded empty
        // buffer.
        return props.isEmpty() ? null : writeEncodedProperties(propertiesEncoder.convert(id, props));
    }

    private MergedProperties writeEncodedProperties(PropertiesEncoder.EncodedProperties encodedProperties)
            throws IOException {
        if (encodedProperties == null) {
            return null;
        }
        return propertiesWriter.write(encodedProperties);
    }

    /**
     * The IR writer must be closed before the reader is opened so that every record written is
     * visible to the reader.
     */
    private void switchFromWriterToReader() throws IOException {
        irWriter.close();
        irWriter = null;
        irReader = irPositions.reader();

        // The logical end of the properties data, counting bytes already flushed and bytes still
        // in the buffer.
        long highPropertiesPtr = propertiesWriter.highPropertiesPtr();
        // When nothing was written, no properties reader is created; every record then has size 0,
        // so fetch is never called.
        if (highPropertiesPtr == 0) {
            // No properties were written
            return;
        }
        // Number of reader chunks needed to cover the data. Example: 250 bytes with a buffer size
        // of 100 gives 3.
        int bufferCount = Math.toIntExact(Math.ceilDiv(highPropertiesPtr, propertiesBufferSize));
        // Our buffer writer is not used anymore. Close it properly.
        {
            // Flushes the remaining buffered bytes so the channel holds all highPropertiesPtr
            // bytes before a reader reopens it, then closes the writer through try-with-resources;
            // the field is nulled so close() does not close it again.
            try (RelationshipsPropertiesWriter ignored = propertiesWriter) {
                RelationshipsPropertiesWriter writer = propertiesWriter;
                propertiesWriter = null;
                writer.flush();
            }
        }
        // If the chunks exceed the allowed buffer count, they are loaded on demand through a
        // bounded LFU cache; otherwise the whole properties file is read into memory at once.
        if (bufferCount > maxPropertiesBuffers) {
            propertiesReader = new LfuBackedReader(
                    relationshipsIRFactory,
                    rangeIx,
                    propertiesBufferSize,
                    maxPropertiesBuffers,
                    highPropertiesPtr,
                    memoryTracker);
        } else {
            propertiesReader = new ArrayBackedReader(
                    relationshipsIRFactory, rangeIx, propertiesBufferSize, highPropertiesPtr, memoryTracker);
        }
    }

    /**
     * Maps a logical properties offset to the reader chunk holding it, e.g. offset 250 with size
     * 100 is in chunk 2.
     */
    private static int bufferIndex(long propertiesPtr, int bufferSize) {
        return (int) (propertiesPtr / bufferSize);
    }

    /**
     * Offset inside that chunk, e.g. 250 with size 100 gives 50.
     */
    private static int bufferOffset(long propertiesPtr, int bufferSize) {
        return (int) (propertiesPtr % bufferSize);
    }

    /**
     * Appends encoded properties to the range's properties channel through one direct buffer; the
     * returned offsets are logical positions in the resulting file.
     */
    private static class RelationshipsPropertiesWriter implements AutoCloseable {
        private final StoreChannel propertiesChannel;
        private final ByteBuffer propertiesBuffer;
        private final MemoryTracker memoryTracker;
        /**
         * Bytes already pushed to the channel; the buffer position is added on top to get the next
         * write position.
         */
        private long highestWrittenPropertiesPtr;

        private RelationshipsPropertiesWriter(
                RelationshipsIRWriter.RelationshipsIRAndPropertiesWriterFactory relationshipsIR,
                int rangeIx,
                int propertiesBufferSize,
                MemoryTracker memoryTracker)
                throws IOException {
            this.propertiesChannel = relationshipsIR.openPropertiesChannel(rangeIx);
            this.memoryTracker = memoryTracker;
            this.propertiesBuffer =
                    ByteBuffers.allocateDirect(propertiesBufferSize, ByteOrder.LITTLE_ENDIAN, memoryTracker);
        }

        long highPropertiesPtr() {
            return highestWrittenPropertiesPtr + propertiesBuffer.position();
        }

        void flush() throws IOException {
            if (propertiesBuffer.position() > 0) {
                writePropertiesToChannel(propertiesBuffer.flip());
                propertiesBuffer.clear();
            }
        }

        /**
         * Gives each non-empty encoded properties value a stable offset and returns it with its
         * size and offload flag.
         */
        private MergedProperties write(PropertiesEncoder.EncodedProperties encodedProperties) throws IOException {
            if (encodedProperties == null) {
                return null;
            }
            var properties = encodedProperties.buffer();
            var propertiesSize = properties.remaining();
            // Empty buffers carry only offloaded properties; nothing is written, and the
            // SKIP_POINTER marker is returned instead of an offset.
            if (propertiesSize == 0) {
                assert encodedProperties.offloaded() : "Must be offloaded properties if buffer is empty";
                return MergedProperties.offloaded();
            }
            // Values larger than the whole buffer bypass it; buffered bytes must be flushed first
            // so the file order matches the offset taken from highPropertiesPtr.
            if (propertiesSize > propertiesBuffer.capacity()) {
                // We need to write at the channel immediately since it is a big buffer.
                // Make sure we flush what we have before.
                flush();
                var ptr = highPropertiesPtr();
                writePropertiesToChannel(properties.raw());
                return new MergedProperties(
                        properties.flip(), propertiesSize, ptr, encodedProperties.offloaded());
            }
            // A value never spans two flushes of the buffer, though flushes can be shorter than a
            // full buffer, so file offsets do not line up with reader chunk boundaries.
            if (propertiesBuffer.remaining() < propertiesSize) {
                // We already have data in the buffer. Flush it.
                flush();
            }
            // At this point, it fits.
            var ptr = highPropertiesPtr();
            propertiesBuffer.put(properties.raw());
            return new MergedProperties(properties.flip(), propertiesSize, ptr, encodedProperties.offloaded());
        }

        /**
         * The counter grows before the write, so highPropertiesPtr already reflects these bytes
         * once the call returns.
         */
        private void writePropertiesToChannel(ByteBuffer buffer) throws IOException {
            highestWrittenPropertiesPtr += buffer.remaining();
            propertiesChannel.writeAll(buffer);
        }

        @Override
        public void close() throws IOException {
            IOUtils.closeAll(
                    propertiesChannel, () -> ByteBuffers.releaseBuffer(propertiesBuffer, memoryTracker));
        }
    }

    /**
     * Reads properties back from the file as fixed-size chunks; subclasses decide how a chunk
     * index becomes a buffer.
     */
    private abstract static class RelationshipsPropertiesReader implements AutoCloseable {
        protected final int bufferSize;

        private RelationshipsPropertiesReader(int bufferSize) {
            this.bufferSize = bufferSize;
        }

        /**
         * Copies across as many chunks as needed, because a value may start anywhere in a chunk.
         * Example: buffer size 100, pointer 250, size 120 copies 50 bytes from chunk 2 at offset
         * 50, then 70 bytes from chunk 3 at offset 0.
         */
        final byte[] fetch(long propertiesPtr, int propertiesSize) {
            var bytes = new byte[propertiesSize];
            int ix = bufferIndex(propertiesPtr, bufferSize);
            int offset = bufferOffset(propertiesPtr, bufferSize);
            int dstPosition = 0;

            while (dstPosition < propertiesSize) {
                int bytesToFetch = Math.min(propertiesSize - dstPosition, bufferSize - offset);
                bufferAtIndex(ix++).get(offset, bytes, dstPosition, bytesToFetch);
                dstPosition += bytesToFetch;
                offset = 0;
            }
            return bytes;
        }

        abstract ByteBuffer bufferAtIndex(int index);

        @Override
        public abstract void close() throws IOException;
    }

    /**
     * Holds every chunk of the properties file in memory; chosen when the chunk count fits within
     * maxPropertiesBuffers.
     */
    private static class ArrayBackedReader extends RelationshipsPropertiesReader {
        private final MemoryTracker memoryTracker;
        private final ByteBuffer[] propertiesBuffers;

        private ArrayBackedReader(
                RelationshipsIRWriter.RelationshipsIRAndPropertiesWriterFactory relationshipsIRFactory,
                int rangeIx,
                int bufferSize,
                long totalPropertiesBytes,
                MemoryTracker memoryTracker)
                throws IOException {
            super(bufferSize);
            this.memoryTracker = memoryTracker;
            this.propertiesBuffers = fillBuffers(
                    relationshipsIRFactory, rangeIx, bufferSize, totalPropertiesBytes, memoryTracker);
        }

        @Override
        ByteBuffer bufferAtIndex(int index) {
            return propertiesBuffers[index];
        }

        @Override
        public void close() {
            for (var buffer : propertiesBuffers) {
                ByteBuffers.releaseBuffer(buffer, memoryTracker);
            }
        }

        private static ByteBuffer[] fillBuffers(
                RelationshipsIRWriter.RelationshipsIRAndPropertiesWriterFactory relationshipsIRFactory,
                int rangeIx,
                int bufferSize,
                long totalPropertiesBytes,
                MemoryTracker memoryTracker)
                throws IOException {
            // Reads the channel sequentially from its start, one chunk per array slot.
            ByteBuffer[] propertiesBuffers =
                    new ByteBuffer[Math.toIntExact(Math.ceilDiv(totalPropertiesBytes, bufferSize))];
            try (var propertiesChannel = relationshipsIRFactory.openPropertiesChannel(rangeIx)) {
                for (long remaining = totalPropertiesBytes, i = 0; i < propertiesBuffers.length; i++) {
                    var buffer = ByteBuffers.allocateDirect(bufferSize, ByteOrder.LITTLE_ENDIAN, memoryTracker);
                    // Only the last chunk is shorter. Example: 250 bytes with size 100 give limits
                    // 100, 100 and 50.
                    buffer.limit(Math.toIntExact(Math.min(remaining, bufferSize)));
                    propertiesChannel.readAll(buffer);
                    remaining -= buffer.limit();
                    propertiesBuffers[(int) i] = buffer;
                }
            }
            return propertiesBuffers;
        }
    }

    /**
     * Keeps at most loaderSlotCount chunks in memory and reads any missing chunk from the channel
     * at its absolute file position.
     */
    private static class LfuBackedReader extends RelationshipsPropertiesReader {
        protected final StoreChannel propertiesChannel;
        private final long totalPropertiesBytes;
        private final MemoryTracker memoryTracker;
        private final LfuCache<Integer, ByteBuffer> propertiesChunksCache;

        private LfuBackedReader(
                RelationshipsIRWriter.RelationshipsIRAndPropertiesWriterFactory relationshipsIRFactory,
                int rangeIx,
                int bufferSize,
                int loaderSlotCount,
                long totalPropertiesBytes,
                MemoryTracker memoryTracker)
                throws IOException {
            super(bufferSize);
            this.propertiesChannel = relationshipsIRFactory.openPropertiesChannel(rangeIx);
            this.totalPropertiesBytes = totalPropertiesBytes;
            this.memoryTracker = memoryTracker;
            // The eviction callback releases a dropped chunk's direct buffer back to the memory
            // tracker.
            this.propertiesChunksCache =
                    new LfuCache<>("RelationshipsIRPropertiesLoader", loaderSlotCount, (slot, buffer) -> {
                        ByteBuffers.releaseBuffer(buffer, memoryTracker);
                        return;
                    });
        }

        @Override
        public void close() throws IOException {
            IOUtils.closeAll(propertiesChunksCache::clear, propertiesChannel);
        }

        @Override
        ByteBuffer bufferAtIndex(int index) {
            return propertiesChunksCache.computeIfAbsent(index, slot -> {
                try {
                    var buffer = ByteBuffers.allocateDirect(bufferSize, ByteOrder.LITTLE_ENDIAN, memoryTracker);
                    // Chunk index times buffer size is the chunk's file offset; the long cast
                    // keeps large files from overflowing int.
                    long pos = ((long) slot) * bufferSize;
                    // The last chunk is limited to the bytes that remain in the file, as in
                    // ArrayBackedReader.
                    buffer.limit(Math.toIntExact(Math.min(totalPropertiesBytes - pos, bufferSize)));
                    propertiesChannel.readAll(buffer, pos);
                    return buffer;
                } catch (IOException ex) {
                    throw new UncheckedIOException(ex);
                }
            });
        }
    }

    /**
     * Result of a properties write: the encoded buffer, its byte size, its logical offset in the
     * properties file, and whether the properties are offloaded.
     */
    private record MergedProperties(
            BlockByteBuffer buffer, int propertiesSize, long propertiesPtr, boolean propertiesOffloaded) {
        private static final long SKIP_POINTER = -1;

        private static MergedProperties offloaded() {
            return new MergedProperties(BlockByteBuffer.EMPTY, 0, SKIP_POINTER, true);
        }
    }
}
