/*
 * Buffers relationship records into per-node-id-range files on disk and later replays them to a
 * handler, in two passes per range. Writers from newWriter encode each relationship with
 * RelationshipCodec. They route it by its smaller node id in the initial pass or its larger one in
 * the final pass, and append through Range, which reserves file offsets atomically so several
 * writers can share one channel. onAllInitialPhasesComplete records per range whether the initial
 * pass got data and moves writing to the final-pass file, and onFinalPhaseComplete records the
 * final pass. read then replays both files in phase order, while checkpoint and
 * resumeFromCheckpoint save and restore each range's write position and flags.
 */
package org.neo4j.internal.blockformat.importer;

import static java.lang.Math.toIntExact;
import static java.nio.ByteOrder.LITTLE_ENDIAN;
import static org.neo4j.internal.blockformat.BlockByteBuffer.wrapAndRetainByteOrder;
import static org.neo4j.internal.blockformat.VByte.decodeIntValue;
import static org.neo4j.internal.blockformat.VByte.decodeLongValue;
import static org.neo4j.internal.blockformat.VByte.encodeIntValue;
import static org.neo4j.internal.blockformat.VByte.encodeLongValue;
import static org.neo4j.internal.blockformat.VByte.intValueSizeCode;
import static org.neo4j.internal.blockformat.VByte.longValueSizeCode;
import static org.neo4j.internal.blockformat.VByte.maxBytesForIntCodes;
import static org.neo4j.internal.blockformat.VByte.sizeOfIntSizeIndex;
import static org.neo4j.internal.blockformat.VByte.sizeOfLongSizeIndex;
import static org.neo4j.io.ByteUnit.bytesToString;
import static org.neo4j.io.memory.ByteBuffers.allocateDirect;
import static org.neo4j.io.memory.ByteBuffers.releaseBuffer;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.EnumMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.eclipse.collections.api.factory.Lists;
import org.eclipse.collections.api.list.MutableList;
import org.neo4j.batchimport.api.input.ApplicationMode;
import org.neo4j.batchimport.api.input.RelationshipsIRPhase;
import org.neo4j.batchimport.api.input.RelationshipsIrRangeData;
import org.neo4j.batchimport.api.input.ResumableState;
import org.neo4j.batchimport.api.input.ResumableStateData;
import org.neo4j.batchimport.api.input.ResumableStateData.ResumableStateDataBuilder;
import org.neo4j.function.ThrowingAction;
import org.neo4j.internal.blockformat.BlockByteBuffer;
import org.neo4j.internal.blockformat.GraphUpdates.VersionCustomizations;
import org.neo4j.internal.blockformat.PropertyValueFormat;
import org.neo4j.internal.blockformat.importer.EntitiesToImportLater.InputProperty;
import org.neo4j.internal.blockformat.importer.PropertiesEncoder.EncodedProperties;
import org.neo4j.internal.blockformat.importer.RelationshipsIRWriter.RelationshipsIRAndPropertiesWriterFactory;
import org.neo4j.io.IOUtils;
import org.neo4j.io.fs.FileSystemAbstraction;
import org.neo4j.io.fs.StoreChannel;
import org.neo4j.io.pagecache.PageCache;
import org.neo4j.io.pagecache.PagedFile;
import org.neo4j.io.pagecache.impl.muninn.StoreFile;
import org.neo4j.memory.MemoryTracker;
import org.neo4j.storageengine.api.PropertyKeyValue;
import org.neo4j.storageengine.api.StorageProperty;

/**
 * Manages the initial and final pass Intermediate Representation files of relationships, one set of files per node id range.
 * <p>
 * Each relationship record is byte aligned and consists of two header bytes, the relationship id (final pass only),
 * the start node id, the type id and the end node id (vbyte encoded) and, if present, the properties size followed
 * by the properties.
 * </p>
 */
class RelationshipsIR implements RelationshipsIRAndPropertiesWriterFactory,
        AutoCloseable, ResumableState {
    /**
     * Iterated by read so each range is replayed phase by phase in RelationshipsIRPhase
     * declaration order, with onStart and onEnd called for every phase even when it has no data.
     */
    private static final List<RelationshipsIRPhase> ALL_VALUES
            = List.of(RelationshipsIRPhase.values());

    private final VersionCustomizations versionCustomizations;
    private final NodeIdRange nodeIdRange;
    private final int irWorkerReaderBufferSize;
    private final int irWorkerWriterBufferSize;
    private final MemoryTracker memoryTracker;
    /**
     * One Range per node id range, indexed the same way as NodeIdRange; rangeById maps a node id
     * to its slot.
     */
    private final Range[] ranges;

    RelationshipsIR(ImportFilesDataManager filesDataManager, VersionCustomizations versionCustomizations,
            NodeIdRange nodeIdRange, int irWorkerReaderBufferSize, int irWorkerWriterBufferSize, MemoryTracker memoryTracker)
            throws IOException {
        this.versionCustomizations = versionCustomizations;
        this.nodeIdRange = nodeIdRange;
        this.irWorkerReaderBufferSize = irWorkerReaderBufferSize;
        this.irWorkerWriterBufferSize = irWorkerWriterBufferSize;
        this.memoryTracker = memoryTracker;
        // Each Range opens its initial-pass file for writing during construction, so writers can
        // be created as soon as this constructor returns.
        ranges = initRanges(filesDataManager, nodeIdRange);
    }

    /**
     * Streams every record of one range to the visitor. Each read appends to the buffer, decode
     * consumes all whole records from the flipped view, and compact moves a trailing partial
     * record to the front, so a record split across two reads is completed by the next one.
     */
    void read(int rangeIndex, RelationshipsHandler visitor) throws IOException {
        Range range = ranges[rangeIndex];
        // Start with bufferSize, and allow the buffer to grow when there is not enough data to read
        int bufferSize = irWorkerReaderBufferSize;
        ByteBuffer buffer = allocateDirect(bufferSize, LITTLE_ENDIAN, memoryTracker);
        try {
            for (RelationshipsIRPhase phase : ALL_VALUES) {
                // The flag was stored by onPhaseComplete; a phase that received no relationships
                // is reported through onStart and onEnd without its file being opened.
                boolean hasRelationships = range.hasRelationshipsInPhase.get(phase);
                visitor.onStart(phase, hasRelationships);
                if (hasRelationships) {
                    try (StoreChannel channel = range.openReadChannel(phase)) {
                        while (channel.read(buffer) != -1) {
                            // Try to read a record
                            if (RelationshipCodec.decode(buffer.flip(), visitor)) {
                                buffer.compact();
                            } else {
                                // If not possible to read at least one record - prepare for growth
                                bufferSize *= 2;
                                if (bufferSize > irWorkerReaderBufferSize * 16) {
                                    throw new IOException(("Error reading the relationships IR - the buffer grew too much when trying to read one record."
                                            + " Expected the record to fit in %s but buffer grew to %s").formatted(
                                            bytesToString(irWorkerReaderBufferSize),
                                            bytesToString(bufferSize)));
                                }
                                // oldBuffer is still in its flipped state, so put copies exactly
                                // its unread bytes and leaves the new buffer's position after
                                // them, the same state compact would have produced.
                                ByteBuffer oldBuffer = buffer;
                                buffer = allocateDirect(bufferSize, LITTLE_ENDIAN, memoryTracker);
                                // Copy the unread bytes, leaving the new buffer ready for further reads
                                buffer.put(oldBuffer);
                                releaseBuffer(oldBuffer, memoryTracker);
                            }
                        }
                        // decode consumes every whole record, so bytes still held at end of file
                        // belong to a record that was cut short in the file.
                        if (buffer.position() > 0) {
                            throw new IOException("Range %s expected to read %s more bytes before the data ran out. The relationship IR for this range is missing or incomplete."
                                    .formatted(rangeIndex, buffer.position()));
                        }
                    }
                }
                visitor.onEnd(phase);
            }
        } finally {
            // Releases whichever buffer is current, including a grown one; replaced buffers were
            // already released when they were swapped out.
            releaseBuffer(buffer, memoryTracker);
        }
    }

    /**
     * Must run once, after all initial-pass writers are closed: a writer pushes its buffered bytes
     * only on close or when a buffer fills. Each range then flushes, records its flag and starts
     * writing its final-pass file.
     */
    void onAllInitialPhasesComplete() throws IOException {
        for (int rangeIndex = 0; rangeIndex < nodeIdRange.numRanges(); rangeIndex++) {
            ranges[rangeIndex].onInitialPhaseComplete();
        }
    }

    /**
     * Flushes one range's final-pass file and records whether it received relationships, which
     * read uses to decide whether to open that file.
     */
    void onFinalPhaseComplete(int rangeIx) throws IOException {
        ranges[rangeIx].onFinalPhaseComplete();
    }

    /**
     * Sum of the initial and final pass file sizes; a file that was already deleted counts as
     * zero.
     */
    public long sizeOfRangeData(int rangeIx) throws IOException {
        return ranges[rangeIx].size();
    }

    public PagedFile pageForDenseRelationships(PageCache pageCache, int rangeIx) throws IOException {
        return ranges[rangeIx].pageForDenseRelationships(pageCache);
    }

    public Path pathForDenseRelationships(int rangeIx) {
        return ranges[rangeIx].pathForDenseRelationships();
    }

    public void clearInitialAndFinalIRs(int rangeIx) throws IOException {
        ranges[rangeIx].clearInitialAndFinalIRs();
    }

    public void clearProperties(int rangeIx) throws IOException {
        ranges[rangeIx].clearProperties();
    }

    public void clearGroupedIR(int rangeIx) throws IOException {
        ranges[rangeIx].clearGroupedIR();
    }

    /**
     * Closes only the range's write channel; the files remain until the clear methods delete them.
     */
    public void rangeCompleted(int rangeIx) throws IOException {
        ranges[rangeIx].close();
    }

    @Override
    public StoreChannel openPropertiesChannel(int rangeIx) throws IOException {
        return ranges[rangeIx].openPropertiesChannel();
    }

    @Override
    public int numberOfRanges() {
        return ranges.length;
    }

    @Override
    public NodeIdRange.Range range(int rangeIx) {
        return nodeIdRange.range(rangeIx);
    }

    @Override
    public RelationshipsIRWriter newWriter() {
        // A writer holds unsynchronized codec state and per-range buffers, so one writer serves
        // one thread at a time, while several writers may target the same range through
        // Range.writeIR.
        return new Writer();
    }

    @Override
    public void close() throws IOException {
        IOUtils.closeAll(ranges);
    }

    /**
     * The writer passes the smaller endpoint here in the initial pass and the larger one in the
     * final pass.
     */
    private Range rangeById(long id) {
        return ranges[nodeIdRange.rangeForNodeId(id)];
    }

    @Override
    public void checkpoint(ResumableStateDataBuilder resumableStateDataBuilder) throws IOException {
        for (Range range : ranges) {
            range.checkpoint(resumableStateDataBuilder);
        }
    }

    @Override
    public void resumeFromCheckpoint(ResumableStateData resumableStateData) throws IOException {
        for (Range range : ranges) {
            range.resumeFromCheckpoint(resumableStateData);
        }
    }

    @Override
    public void resumeFromStart() {
        for (Range range : ranges) {
            range.resumeFromStart();
        }
    }

    /**
     * Path sets come from ImportFilesDataManager per range index, so a range's files are found
     * again from the same index on resume.
     */
    private static Range[] initRanges(ImportFilesDataManager filesDataManager, NodeIdRange nodeIdRange)
            throws IOException {
        int numRanges = nodeIdRange.numRanges();
        Range[] ranges = new Range[numRanges];
        for (int rangeIndex = 0; rangeIndex < numRanges; rangeIndex++) {
            ranges[rangeIndex] = new Range(filesDataManager.fileSystem(), IRPaths.create(filesDataManager, rangeIndex),
                    rangeIndex);
        }
        return ranges;
    }

    /**
     * Receiver of decoded records. The first onRelationship overload gets initial-pass records
     * with properties decoded into key/value pairs (an empty list when there are none). The second
     * gets final-pass records with their relationship id and still-encoded property bytes, or null
     * when the record has neither properties nor the offloaded flag.
     */
    interface RelationshipsHandler {
        int resolveRelationshipType(String text);

        int resolveProperty(String text);

        void onStart(RelationshipsIRPhase phase, boolean hasRelationships) throws IOException;

        void onRelationship(long startNode, int type, long endNode, List<StorageProperty> rawProperties)
                throws IOException;

        void onRelationship(long relationshipId, long startNode, int type, long endNode,
                PropertiesEncoder.EncodedProperties properties) throws IOException;

        void onEnd(RelationshipsIRPhase phase) throws IOException;
    }

    private static final class Range implements Closeable, ResumableState {
        /**
         * Whether each phase wrote at least one relationship; both entries are false until their
         * phase completes.
         */
        private final EnumMap<RelationshipsIRPhase, Boolean> hasRelationshipsInPhase =
                new EnumMap<>(RelationshipsIRPhase.class);
        /**
         * Set once writing moves to the final-pass file and saved in checkpoints, so resuming
         * reopens the right file.
         */
        private boolean initialPassDone = false;
        /**
         * Next byte offset in the current write file. Writers reserve space with getAndAdd, so
         * concurrent writes land at distinct offsets without locking; it is reset to zero when the
         * file switches.
         */
        private final AtomicLong nextIRPosition = new AtomicLong();
        private final IRPaths paths;
        private final FileSystemAbstraction fs;
        private final int rangeIndex;
        /**
         * Refers to the initial-pass file, then to the final-pass file after
         * switchToFinalPassChannel, and is null after clearInitialAndFinalIRs.
         */
        private StoreChannel writeChannel;
        /**
         * Set by writer threads during the current phase, hence volatile; moved into
         * hasRelationshipsInPhase and cleared when the phase completes.
         */
        private volatile boolean hasRelationships = false;

        private Range(FileSystemAbstraction fs, IRPaths paths, int rangeIndex) throws IOException {
            this.fs = fs;
            this.rangeIndex = rangeIndex;
            this.writeChannel = fs.write(paths.initialPassIR);
            this.paths = paths;
            hasRelationshipsInPhase.put(RelationshipsIRPhase.INITIAL_PASS, false);
            hasRelationshipsInPhase.put(RelationshipsIRPhase.FINAL_PASS, false);
        }

        @Override
        public void close() throws IOException {
            IOUtils.closeAll(writeChannel);
        }

        /**
         * Marks the current phase as non-empty and returns the range index, which writeInitial and
         * writeFinal hand back to their callers.
         */
        private int onRelationship() {
            hasRelationships = true;
            return rangeIndex;
        }

        /**
         * Expects a flipped buffer with position 0, so its limit equals the byte count. Example:
         * writers with 100 and 60 bytes at nextIRPosition 0 get offsets 0 and 100 (or 60 and 0 in
         * the other order), and the position ends at 160.
         */
        private void writeIR(ByteBuffer buffer) throws IOException {
            long position = nextIRPosition.getAndAdd(buffer.limit());
            writeChannel.writeAll(buffer, position);
        }

        private Path pathForDenseRelationships() {
            return paths.denseIR;
        }

        /**
         * The write channel is closed before both pass files are deleted, and the null marks that
         * this range no longer has an open write file.
         */
        private void clearInitialAndFinalIRs() throws IOException {
            writeChannel.close();
            writeChannel = null;
            fs.deleteFile(paths.initialPassIR);
            fs.deleteFile(paths.finalPassIR);
        }

        private void clearProperties() throws IOException {
            fs.deleteFile(paths.properties);
        }

        private void clearGroupedIR() throws IOException {
            fs.deleteFile(paths.denseIR);
        }

        /**
         * The empty write creates the file so the page cache can map it even when nothing dense
         * was written yet; the mapping is named per range and deletes the file when closed.
         */
        private PagedFile pageForDenseRelationships(PageCache pageCache) throws IOException {
            fs.write(paths.denseIR).close(); // Make sure we create the file if needed
            PagedFile pagedFile = pageCache.map(new StoreFile(paths.denseIR), "DenseIR" + rangeIndex);
            pagedFile.setDeleteOnClose(true);
            return pagedFile;
        }

        private long size() throws IOException {
            long size = fs.fileExists(paths.initialPassIR) ? fs.getFileSize(paths.initialPassIR) : 0;
            size += fs.fileExists(paths.finalPassIR) ? fs.getFileSize(paths.finalPassIR) : 0;
            return size;
        }

        /**
         * Returns a new channel on the range's properties file; the caller is responsible for
         * closing it.
         */
        private StoreChannel openPropertiesChannel() throws IOException {
            return fs.write(paths.properties);
        }

        private void onInitialPhaseComplete() throws IOException {
            // The switch to the final-pass file runs only after the initial flag has been stored
            // and reset.
            onPhaseComplete(RelationshipsIRPhase.INITIAL_PASS, this::switchToFinalPassChannel);
        }

        private void onFinalPhaseComplete() throws IOException {
            onPhaseComplete(RelationshipsIRPhase.FINAL_PASS, null);
        }

        /**
         * Flushing first puts all bytes written so far into the file before the phase is marked.
         * Resetting hasRelationships before the action makes the next phase start from false.
         */
        private void onPhaseComplete(RelationshipsIRPhase phase, ThrowingAction<IOException> action)
                throws IOException {
            flush();
            hasRelationshipsInPhase.put(phase, hasRelationships);
            hasRelationships = false;

            if (action != null) {
                action.apply();
            }
        }

        private StoreChannel openReadChannel(RelationshipsIRPhase phase) throws IOException {
            return fs.read(phase == RelationshipsIRPhase.INITIAL_PASS ? paths.initialPassIR : paths.finalPassIR);
        }

        private void flush() throws IOException {
            writeChannel.flush();
        }

        /**
         * Resetting the position makes final-pass records start at the beginning of the new file.
         * No writer may still be writing the initial pass at this point, because writeIR would
         * then put its bytes at final-pass offsets in the final-pass file.
         */
        private void switchToFinalPassChannel() throws IOException {
            writeChannel.close();
            writeChannel = fs.write(paths.finalPassIR);
            initialPassDone = true;
            nextIRPosition.set(0);
        }

        @Override
        public void checkpoint(ResumableStateDataBuilder checkpointDataBuilder) throws IOException {
            checkpointDataBuilder.addRelationshipsIrRange(
                    new RelationshipsIrRangeData(hasRelationshipsInPhase, initialPassDone, nextIRPosition.get(),
                            hasRelationships));
            flush();
        }

        @Override
        public void resumeFromCheckpoint(ResumableStateData checkpointData) throws IOException {
            RelationshipsIrRangeData rangeData = checkpointData.relationshipsIrRanges().get(rangeIndex);
            hasRelationshipsInPhase.putAll(rangeData.hasRelationshipsInPhase());
            if (rangeData.initialPassDone()) {
                switchToFinalPassChannel();
            }
            // Example: a checkpoint at position 4096 makes the next reservation start at 4096, and
            // the truncate below drops any bytes written after it.
            nextIRPosition.set(rangeData.nextIrPosition());
            // Truncate the file in case resuming throws away the last few records
            writeChannel.truncate(rangeData.nextIrPosition());
            hasRelationships = rangeData.hasRelationships();
        }

        @Override
        public void resumeFromStart() {
            // Nothing to do
        }
    }

    private class Writer implements RelationshipsIRWriter {
        private final RelationshipCodec codec;
        /**
         * One lazily allocated buffer per range, each irWorkerWriterBufferSize bytes, collecting
         * small records before they go to that range's file.
         */
        private final ByteBuffer[] rangeBuffers = new ByteBuffer[nodeIdRange.numRanges()];

        private Writer() {
            this.codec = new RelationshipCodec(versionCustomizations);
        }

        @Override
        public int writeInitial(ApplicationMode mode, long startNode, long endNode, int type, long relationshipId,
                Iterable<InputProperty> rawProperties) throws IOException {
            // Initial-pass records have no relationship id yet; -1 is the value the codec reads as
            // no id, which selects the layout without the id field.
            assert mode == ApplicationMode.CREATE && relationshipId == -1 :
                    "Only CREATE of initial pass relationships is supported";
            return write(Math.min(startNode, endNode), codec.prepareToEncode(startNode, endNode, type, rawProperties));
        }

        @Override
        public int writeFinal(ApplicationMode mode, long startNode, long endNode, int type, long relationshipId,
                ByteBuffer properties, boolean propertiesOffloaded) throws IOException {
            // Final-pass records carry their id and are routed by the larger node id, so one
            // relationship can sit in different ranges in the two passes. For example, nodes 5 and
            // 900 go to the range of 5 first and to the range of 900 last.
            assert mode == ApplicationMode.CREATE && relationshipId != -1 :
                    "Only CREATE of final pass relationships is supported";
            return write(Math.max(startNode, endNode),
                    codec.prepareToEncode(relationshipId, startNode, endNode, type, properties, propertiesOffloaded));
        }

        @Override
        public void close() throws IOException {
            for (int i = 0; i < ranges.length; i++) {
                ByteBuffer rangeBuffer = rangeBuffers[i];
                if (rangeBuffer != null && rangeBuffer.position() > 0) {
                    Range range = ranges[i];
                    range.writeIR(rangeBuffer.flip());
                    releaseBuffer(rangeBuffer, memoryTracker);
                    rangeBuffers[i] = null;
                }
            }
        }

        /**
         * relationshipSize is exact for final-pass records and an upper bound for initial-pass
         * records with properties. Records larger than the shared buffer size get a one-off buffer
         * of that size and go straight to the file, while smaller ones are appended to the range
         * buffer.
         */
        private int write(long nodeIdDecidingRange, int relationshipSize) throws IOException {
            Range range = rangeById(nodeIdDecidingRange);
            if (relationshipSize > irWorkerWriterBufferSize) {
                ByteBuffer relBuffer = allocateDirect(relationshipSize, LITTLE_ENDIAN, memoryTracker);
                try {
                    codec.encode(relBuffer);
                    range.writeIR(relBuffer.flip());
                } finally {
                    releaseBuffer(relBuffer, memoryTracker);
                }
            } else {
                ByteBuffer relBuffer = bufferForRange(range.rangeIndex);
                // Writes out the range buffer first when the record might not fit, so a record
                // never spans two writes and every written block holds only whole records.
                // Example: an 8 KiB buffer with 100 bytes left and a 120-byte record is written
                // and cleared, and the record starts at offset 0.
                if (relBuffer.remaining() < relationshipSize) {
                    range.writeIR(relBuffer.flip());
                    relBuffer.clear();
                }
                codec.encode(relBuffer);
            }
            return range.onRelationship();
        }

        private ByteBuffer bufferForRange(int rangeIx) {
            ByteBuffer rangeBuffer = rangeBuffers[rangeIx];
            if (rangeBuffer == null) {
                rangeBuffer = allocateDirect(irWorkerWriterBufferSize, LITTLE_ENDIAN, memoryTracker);
                rangeBuffers[rangeIx] = rangeBuffer;
            }
            return rangeBuffer;
        }
    }

    /**
     * The four files of one range, resolved once per range index.
     */
    record IRPaths(
            Path initialPassIR,
            Path finalPassIR,
            Path denseIR,
            Path properties) {
        private static IRPaths create(ImportFilesDataManager filesDataManager, int rangeIx) {
            return new IRPaths(
                    filesDataManager.relationshipsIRForRange(ImportFilesDataManager.RangedFileType.RELATIONSHIPS_INITIAL,
                            rangeIx),
                    filesDataManager.relationshipsIRForRange(ImportFilesDataManager.RangedFileType.RELATIONSHIPS_FINAL,
                            rangeIx),
                    filesDataManager.relationshipsIRForRange(ImportFilesDataManager.RangedFileType.DENSE_RELATIONSHIPS,
                            rangeIx),
                    filesDataManager.relationshipsIRForRange(
                            ImportFilesDataManager.RangedFileType.RELATIONSHIPS_PROPERTIES,
                            rangeIx)
            );
        }
    }

    private static class RelationshipCodec {
        /**
         * Every record starts with these two header bytes, and canReadRecord needs both before it
         * can size a record.
         */
        private static final int HEADER_SIZE = 2;

        // Header 1 fields
        private static final byte MASK_HAS_RELATIONSHIP_ID = 0b0000_0100; // 1 bit
        private static final byte MASK_HAS_PROPERTIES = 0b0000_0010; // 1 bit
        private static final byte MASK_PROPERTIES_OFFLOADED = 0b0000_0001; // 1 bit

        // Header 2 fields
        private static final byte SHIFT2 = 2;
        private static final byte SHIFT4 = 4;
        private static final byte SHIFT6 = 6;
        /**
         * Each size code is two bits, so header 2 packs four codes: start node in bits 7-6, type
         * in bits 5-4, end node in bits 3-2 and properties size in bits 1-0.
         */
        private static final byte TWO_BIT_MASK = 0b11;

        /**
         * Per-property key header: with bit 7 clear the other seven bits are the key id itself (0
         * to 127); with bit 7 set the low bits hold the size code of a key id encoded after the
         * header.
         */
        private static final int HEADER_MARK_KEY_ID_NOT_INLINE = 0b1000_0000; // 1 bit
        private static final int HEADER_KEY_ID_MASK = 0b0111_1111; // 7 bits allowed as unsigned int
        private final PropertyValueFormat valueFormat;

        // Values encoded
        private long relationshipId;
        private long startNode;
        private long endNode;
        private int type;
        private boolean hasProperties;
        private boolean propertiesOffloaded;

        // Derived values encoded
        private byte startNodeSizeCode;
        private byte typeSizeCode;
        private byte endNodeSizeCode;
        private byte propertiesSizeSizeCode;

        // Values used to encode properties
        private Iterable<InputProperty> rawProperties;
        /**
         * Exactly one of rawProperties and mergedProperties is set by the last prepareToEncode
         * call, and encode must follow that call before the next one, since all record state lives
         * in these fields.
         */
        private ByteBuffer mergedProperties;

        private RelationshipCodec(VersionCustomizations versionCustomizations) {
            this.valueFormat = PropertyValueFormat.standaloneFormat(versionCustomizations);
        }

        /**
         * Initial-pass preparation. Each property counts one key header byte plus the largest int
         * encoding plus the value format's worst case, so two properties with worst-case values of
         * 9 and 20 bytes give 2 * (maxBytesForIntCodes() + 1) + 29. encodeRawProperties later
         * writes the real size, which is never larger.
         */
        private int prepareToEncode(long startNode, long endNode, int type, Iterable<InputProperty> rawProperties) {
            this.rawProperties = rawProperties;
            this.mergedProperties = null;
            int totalPropsSize = 0;
            for (InputProperty property : rawProperties) {
                totalPropsSize += maxBytesForIntCodes() + 1; // key header and key id
                totalPropsSize += toIntExact(valueFormat.worstCaseSize(property.value()));
            }
            return prepareToEncode(-1L, startNode, endNode, type, totalPropsSize, false);
        }

        /**
         * Final-pass preparation. The merged bytes are copied verbatim, so their remaining count
         * is the exact size, and a null or empty buffer means no properties.
         */
        private int prepareToEncode(long relationshipId, long startNode, long endNode, int type,
                ByteBuffer mergedProperties, boolean propertiesOffloaded) {
            this.rawProperties = null;
            this.mergedProperties = mergedProperties;
            return prepareToEncode(relationshipId, startNode, endNode, type,
                    mergedProperties == null ? 0 : mergedProperties.remaining(), propertiesOffloaded);
        }

        /**
         * Stores the record fields and returns the encoded length, which the writer uses to pick a
         * buffer. A final-pass record with properties counts 2 header bytes, 8 id bytes, the three
         * vbyte widths, the width of the size field and the property bytes.
         */
        private int prepareToEncode(
                long relationshipId,
                long startNode, long endNode, int type,
                int propertiesSize, boolean propertiesOffloaded) {
            this.relationshipId = relationshipId;
            this.startNode = startNode;
            this.type = type;
            this.endNode = endNode;
            this.hasProperties = propertiesSize > 0;
            this.propertiesOffloaded = propertiesOffloaded;

            startNodeSizeCode = longValueSizeCode(startNode);
            typeSizeCode = intValueSizeCode(type);
            endNodeSizeCode = longValueSizeCode(endNode);
            // For initial records the code comes from the worst-case size; the real size is at
            // most that, so it still fits the reserved width.
            propertiesSizeSizeCode = hasProperties
                    ? intValueSizeCode(propertiesSize) // At least 1 byte
                    : 0;

            return HEADER_SIZE
                    + (relationshipId == -1 ? 0 : Long.BYTES)
                    + sizeOfLongSizeIndex(startNodeSizeCode)
                    + sizeOfIntSizeIndex(typeSizeCode)
                    + sizeOfLongSizeIndex(endNodeSizeCode)
                    + (hasProperties ? sizeOfIntSizeIndex(propertiesSizeSizeCode) +
                    propertiesSize : 0);
        }

        /**
         * Writes the record prepared by the last prepareToEncode call; the buffer must have at
         * least the returned size remaining.
         */
        private void encode(ByteBuffer buffer) {
            boolean hasRelationshipId = relationshipId != -1;
            // Build the first header
            byte header1 = 0;
            header1 |= (hasRelationshipId ? MASK_HAS_RELATIONSHIP_ID : 0);
            header1 |= (hasProperties ? MASK_HAS_PROPERTIES : 0);
            header1 |= (propertiesOffloaded ? MASK_PROPERTIES_OFFLOADED : 0);

            // Build the second header
            byte header2 = 0;
            // Header 2 is a byte, so the compound assignments narrow the shifted codes; codes 1,
            // 0, 2 and 1 give 0b0100_1001.
            header2 |= (startNodeSizeCode << SHIFT6);
            header2 |= (typeSizeCode << SHIFT4);
            header2 |= (endNodeSizeCode << SHIFT2);
            header2 |= (hasProperties ? propertiesSizeSizeCode : 0);

            // Put both headers
            buffer.put(header1);
            buffer.put(header2);

            if (hasRelationshipId) {
                // The id always takes a fixed eight bytes in the little-endian order of the
                // buffers allocated here, so canReadRecord sizes it from the header flag alone.
                buffer.putLong(relationshipId);
            }
            encodeLongValue(startNode, startNodeSizeCode, buffer);
            encodeIntValue(type, typeSizeCode, buffer);
            encodeLongValue(endNode, endNodeSizeCode, buffer);
            if (hasProperties) {
                if (hasRelationshipId) {
                    // Final - already offloaded
                    assert mergedProperties != null && mergedProperties.hasRemaining() :
                            "Must have merged properties for final pass relationships";
                    encodeIntValue(mergedProperties.remaining(), propertiesSizeSizeCode, buffer);
                    buffer.put(mergedProperties);
                } else {
                    // Initial - need to encode the provided properties
                    assert rawProperties != null : "Must have raw properties for final pass relationships";
                    encodeRawProperties(wrapAndRetainByteOrder(buffer));
                }
            }
        }

        /**
         * Reserves the size field first, writes each property, then writes the size into the
         * reserved field with the same size code. Key id 5 becomes the single header byte 0x05
         * before the value, while key id 300 becomes 0x80 ORed with its size code, followed by the
         * encoded key id.
         */
        private void encodeRawProperties(BlockByteBuffer buffer) {
            int propsSizeOffset = buffer.position();
            buffer.position(propsSizeOffset + sizeOfIntSizeIndex(propertiesSizeSizeCode));
            int beforeProperties = buffer.position();
            for (InputProperty rawProperty : rawProperties) {
                // Key ID
                int keyId = rawProperty.propertyKeyId();
                // Ids up to 127 fit in the seven bits beside the clear flag bit; 128 and above
                // take the flagged form.
                boolean inlineKeyId = keyId <= HEADER_KEY_ID_MASK;
                if (inlineKeyId) {
                    // The key is less than the max value stored in 7 bits - store it directly in the first byte
                    buffer.put((byte) keyId);
                } else {
                    // The key is too large - set a key flag to read the key separately
                    byte keyIdSizeCode = intValueSizeCode(keyId);
                    int headerInt = keyIdSizeCode;
                    headerInt |= HEADER_MARK_KEY_ID_NOT_INLINE;
                    byte header = (byte) headerInt;
                    buffer.put(header);
                    // Write the key id
                    encodeIntValue(keyId, keyIdSizeCode, buffer);
                }
                // Value
                valueFormat.prepare(buffer);
                rawProperty.value().writeTo(valueFormat);
            }
            // The length covers only the property bytes, not the size field, and is written at
            // propsSizeOffset so the buffer position stays after the last property.
            encodeIntValue(buffer.position() - beforeProperties, propertiesSizeSizeCode, buffer, propsSizeOffset);
        }

        /**
         * Decodes every complete record between position and limit and reports whether there was
         * at least one. false means the buffer starts with an incomplete record and needs more
         * bytes or a larger buffer. The position ends at the start of the first unread record.
         */
        static boolean decode(ByteBuffer buffer, RelationshipsHandler visitor)
                throws IOException {
            int recordsRead = 0;
            while (canReadRecord(buffer)) {
                byte header1 = buffer.get();
                boolean hasRelationshipId = (header1 & MASK_HAS_RELATIONSHIP_ID) != 0;
                boolean hasProperties = (header1 & MASK_HAS_PROPERTIES) == MASK_HAS_PROPERTIES;
                boolean propertiesOffloaded = (header1 & MASK_PROPERTIES_OFFLOADED) == MASK_PROPERTIES_OFFLOADED;

                byte header2 = buffer.get();
                // header2 is signed, so >> can shift in one bits from a set bit 7; the two-bit
                // mask removes them.
                byte startNodeSizeCode = (byte) ((header2 >> SHIFT6) & TWO_BIT_MASK);
                byte typeSizeCode = (byte) ((header2 >> SHIFT4) & TWO_BIT_MASK);
                byte endNodeSizeCode = (byte) ((header2 >> SHIFT2) & TWO_BIT_MASK);
                byte propertiesSizeSizeCode = (byte) (header2 & TWO_BIT_MASK);

                long relId = hasRelationshipId ? buffer.getLong() : -1L;
                long startNodeId = decodeLongValue(startNodeSizeCode, buffer);
                int type = decodeIntValue(typeSizeCode, buffer);
                long endNodeId = decodeLongValue(endNodeSizeCode, buffer);
                if (hasRelationshipId) {
                    EncodedProperties properties = null;
                    // The offloaded flag alone still yields an EncodedProperties, so the handler
                    // learns of offloaded properties even when no inline bytes were kept; with
                    // neither flag it gets null.
                    if (hasProperties || propertiesOffloaded) {
                        BlockByteBuffer propsBuffer =
                                hasProperties ? propertiesSlice(buffer, propertiesSizeSizeCode) : BlockByteBuffer.EMPTY;
                        properties = new EncodedProperties(propsBuffer, propertiesOffloaded);
                        // propertiesSlice moved only past the size field; this skips the property
                        // bytes, which the slice still refers to in the read buffer.
                        buffer.position(buffer.position() + properties.buffer().limit());
                    }
                    visitor.onRelationship(relId, startNodeId, type, endNodeId, properties);
                } else {
                    visitor.onRelationship(startNodeId, type, endNodeId, hasProperties
                            ? decodeRawProperties(buffer, propertiesSizeSizeCode)
                            : List.of());
                }
                recordsRead++;
            }
            return recordsRead > 0;
        }

        /**
         * Peeks at absolute offsets without moving the position. Every width comes from the
         * headers except the properties length, which is read from the record once its size field
         * is in the buffer.
         */
        private static boolean canReadRecord(ByteBuffer buffer) {
            int remaining = buffer.remaining();
            if (remaining < HEADER_SIZE) {
                // Not enough data read yet to scan the headers
                return false;
            }
            int recordStart = buffer.position();
            byte header1 = buffer.get(recordStart);
            byte header2 = buffer.get(recordStart + 1);
            int sizeRequired = HEADER_SIZE;
            if ((header1 & MASK_HAS_RELATIONSHIP_ID) == MASK_HAS_RELATIONSHIP_ID) {
                sizeRequired +=
                        Long.BYTES; // relationshipId has a fixed size, but is only present in final pass records
            }
            // Add node id and type sizes.
            sizeRequired += sizeOfLongSizeIndex((byte) ((header2 >> SHIFT6) & TWO_BIT_MASK)); // start node id
            sizeRequired += sizeOfIntSizeIndex((byte) ((header2 >> SHIFT4) & TWO_BIT_MASK)); // type id
            sizeRequired += sizeOfLongSizeIndex((byte) ((header2 >> SHIFT2) & TWO_BIT_MASK)); // end node id
            if ((header1 & MASK_HAS_PROPERTIES) == MASK_HAS_PROPERTIES) {
                // Add property size. At least need to read 1 byte.
                byte propSizeSizeCode = (byte) (header2 & TWO_BIT_MASK);
                int sizeOffset = recordStart + sizeRequired;
                sizeRequired += sizeOfIntSizeIndex(propSizeSizeCode);
                // Requires the size field plus at least one more byte, since a record flagged with
                // properties has a non-zero size; returning here also keeps the size read below
                // inside the buffer.
                if (sizeRequired >= remaining) {
                    return false;
                }
                // Add the size of properties
                sizeRequired += decodeIntValue(propSizeSizeCode, buffer, sizeOffset);
            }
            return sizeRequired <= remaining;
        }

        /**
         * Reads the size field, which advances past it, and returns a little-endian view of the
         * following bytes that shares the read buffer's content, leaving the position unchanged.
         */
        private static BlockByteBuffer propertiesSlice(ByteBuffer buffer, byte propertiesSizeSizeCode) {
            int propertiesSize = decodeIntValue(propertiesSizeSizeCode, buffer);
            int pos = buffer.position();
            return wrapAndRetainByteOrder(
                    buffer.slice(pos, propertiesSize).order(LITTLE_ENDIAN));
        }

        /**
         * Reverses encodeRawProperties: each entry is a key header, an optional separately coded
         * key id, then a standalone value. Afterwards the source buffer moves past all the
         * property bytes.
         */
        private static List<StorageProperty> decodeRawProperties(ByteBuffer buffer, byte propertiesSizeSizeCode) {
            BlockByteBuffer propsBuffer = propertiesSlice(buffer, propertiesSizeSizeCode);
            MutableList<StorageProperty> properties = Lists.mutable.empty();
            while (propsBuffer.hasRemaining()) {
                byte header = propsBuffer.get();
                int keyId;
                if ((header & HEADER_MARK_KEY_ID_NOT_INLINE) == HEADER_MARK_KEY_ID_NOT_INLINE) {
                    keyId = decodeIntValue((byte) (header & HEADER_KEY_ID_MASK), propsBuffer);
                } else {
                    // Bit 7 is clear here, so the byte is a non-negative key id from 0 to 127.
                    keyId = header;
                }
                properties.add(new PropertyKeyValue(keyId, PropertyValueFormat.readStandalone(propsBuffer)));
            }
            buffer.position(buffer.position() + propsBuffer.limit());
            return properties;
        }
    }
}
