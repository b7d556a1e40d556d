/*
 * Encodes and decodes node and sparse-relationship block commands for KernelVersion V2025_11,
 * adding a before-state X1 byte array and a before-state XD record to the inherited format. Each
 * command is written as packed header bytes, then optional sections in a fixed order. Flags and
 * two-bit size codes in the headers say which sections follow and how wide their counts and ids
 * are. A reader must consume the same sections in the same order, so each writer and its reader
 * have to change together. After both XD sections are read, calculateDerivedXDData compares before
 * and after records to derive which XD ids were freed and whether XD was created.
 */
package org.neo4j.internal.blockformat;

import java.io.IOException;

import org.neo4j.collection.trackable.HeapTrackingArrayList;
import org.neo4j.collection.trackable.HeapTrackingIntArrayList;
import org.neo4j.io.fs.ReadableChannel;
import org.neo4j.io.fs.WritableChannel;
import org.neo4j.kernel.KernelVersion;
import org.neo4j.memory.MemoryTracker;

/**
 * Overrides only node and sparse relationship handling; every other command type keeps the
 * encoding inherited from BlockCommandSerializationV2025_10.
 */
public class BlockCommandSerializationV2025_11 extends BlockCommandSerializationV2025_10 {
    /**
     * Shared instance bound to KernelVersion.V2025_11.
     */
    static final BlockCommandSerializationV2025_11 INSTANCE =
            new BlockCommandSerializationV2025_11(KernelVersion.V2025_11);

    // Additional node header H4 flags
    protected static final int NODE_H4_FLAG_HAS_X1_BEFORE = 0b10000000;
    protected static final int NODE_H4_FLAG_HAS_XD_BEFORE = 0b01000000;

    /**
     * High bit of an XD record's first header byte; the low seven bits carry the record's idSize,
     * which serializeXd asserts fits in seven bits.
     */
    private static final int XD_FLAG_XD_DATA_PRESENT = 0b10000000;

    // single flags of sparse H1, bits 4-7
    private static final int RELATIONSHIP_SPARSE_H1_HAS_INDEX_DATA = 0b1000_0000;
    private static final int RELATIONSHIP_SPARSE_H1_HAS_X1_AFTER = 0b0100_0000;
    /**
     * Set when an after-state XD id is written; bit 4 is set separately when the full record
     * follows, so an id can travel without its record.
     */
    private static final int RELATIONSHIP_SPARSE_H1_HAS_XD_AFTER_ID = 0b0010_0000;
    private static final int RELATIONSHIP_SPARSE_H1_HAS_XD_AFTER_FULL_DATA = 0b0001_0000;

    // bits 0-1 of sparse H1
    private static final int RELATIONSHIP_SPARSE_H1_XD_AFTER_ID_SIZE_CODE_MASK = 0b0000_0011;
    private static final int RELATIONSHIP_SPARSE_H1_XD_AFTER_ID_SIZE_CODE_SHIFT = 0;

    // bits 2-3 of sparse H1
    private static final int RELATIONSHIP_SPARSE_H1_NUM_CREATED_TYPES_SIZE_CODE_MASK = 0b0000_1100;
    private static final int RELATIONSHIP_SPARSE_H1_NUM_CREATED_TYPES_SIZE_CODE_SHIFT = 2;

    // bits 0-1 of sparse H2
    private static final int RELATIONSHIP_SPARSE_H2_NUM_DELETED_TYPES_SIZE_CODE_MASK = 0b0000_0011;
    private static final int RELATIONSHIP_SPARSE_H2_NUM_DELETED_TYPES_SIZE_CODE_SHIFT = 0;

    // bits 2-3 of sparse H2
    private static final int RELATIONSHIP_SPARSE_H2_NUM_DELETED_SPARSE_ID_MAPS_SIZE_CODE_MASK = 0b0000_1100;
    private static final int RELATIONSHIP_SPARSE_H2_NUM_DELETED_SPARSE_ID_MAPS_SIZE_CODE_SHIFT = 2;

    // single usage flags H2
    private static final int RELATIONSHIP_SPARSE_H2_HAS_X1_BEFORE = 0b1000_0000;
    private static final int RELATIONSHIP_SPARSE_H2_HAS_XD_BEFORE = 0b0100_0000;

    // bits 4-5 of sparse H2
    private static final int RELATIONSHIP_SPARSE_H2_XD_BEFORE_ID_SIZE_CODE_MASK = 0b0011_0000;
    private static final int RELATIONSHIP_SPARSE_H2_XD_BEFORE_ID_SIZE_CODE_SHIFT = 4;

    /**
     * Protected so subclasses can pass their own KernelVersion.
     */
    protected BlockCommandSerializationV2025_11(KernelVersion kernelVersion) {
        super(kernelVersion);
    }

    /**
     * Packs four header bytes, each size code computed from the same value that
     * writeNodeCommandData later emits. The fourth byte holds vector record count codes in bits
     * 0-3 and before-state flags in bits 6-7.
     */
    @Override
    protected void writeNodeCommandHeader(WritableChannel channel, NodeCommand command) throws IOException {
        // MODE: we're using a total of 3 bits to represent the mode
        // CREATE -> has_x1
        // DELETE -> not has_x1
        // UPDATE -> has_labels_changed or has_properties_changed
        // when serializing, we have to check if each of these fields is necessary to determine the command mode

        int header1 = 0;
        // The same two-bit code is passed back to getCompactLong when the node id is read.
        header1 |= longSizeCode(command.nodeId); // bit 0-1
        header1 |= command.x1 != null ? NODE_H1_FLAG_HAS_X1 : 0; // bit 2
        header1 |= command.xd != null ? NODE_H1_FLAG_HAS_XD : 0; // bit 3
        // The reader reads an XD id when bit 3 or bit 7 is set, so command.xdId() must not be -1
        // in either case.
        header1 |= command.unchangedXdId != -1 ? NODE_H1_FLAG_HAS_XD_ID : 0; // bit 7

        // Node mode calculation
        header1 |= command.labelsChanged ? NODE_H1_FLAG_LABELS_CHANGED : 0; //bit 4
        header1 |= command.propertiesChanged ? NODE_H1_FLAG_PROPERTIES_CHANGED : 0; // bit 5
        header1 |= command.indexData != null ? NODE_H1_FLAG_HAS_INDEX_DATA : 0; // bit 6

        channel.put((byte) (header1 & 0xff));

        int header2 = 0;

        // Bits 0-1 stay zero without a before-state XD; the reader only consults them when the
        // header4 XD-before flag is set.
        header2 |= command.xdBefore != null ? longSizeCode(command.xdBefore.id) << 0 : 0; // bit 0-1

        // deleting records is possible even if no records were created
        var numCreatedBig = nullSafeSize(command.createdBigValueRecords);
        var numDeletedBig = nullSafeSize(command.deletedBigValueRecords);
        header2 |= intSizeCode(numCreatedBig) << 2; // bits 2-3
        header2 |= intSizeCode(numDeletedBig) << 4; // bits 4-5

        // The id size code goes into bits 6-7 only when an id will be written;
        // writeNodeCommandData uses the same -1 check.
        long xdId = command.xdId();
        if (xdId != -1) {
            header2 |= longSizeCode(xdId) << 6; // bits 6-7
        }
        channel.put((byte) (header2 & 0xff));

        int numHugeNodeProperties = nullSafeSize(command.hugeEntityProperties);
        // A zero size code means no huge properties: then no count is written, and the reader
        // skips the section when bits 0-1 are zero.
        int header3 = intSizeCode(numHugeNodeProperties) << 0; // bits 0-1

        header3 |= command.hadHugeProperties ? NODE_H3_FLAG_HAD_HUGE_PROPERTIES : 0; // bit 2
        header3 |= command.hasHugeProperties ? NODE_H3_FLAG_HAS_HUGE_PROPERTIES : 0; // bit 3

        header3 |= command.hadHugeLabels ? NODE_H3_FLAG_HAD_HUGE_LABELS : 0; // bit 4
        header3 |= command.hasHugeLabels ? NODE_H3_FLAG_HAS_HUGE_LABELS : 0; // bit 5

        header3 |= command.addedHugeLabels != null ? NODE_H3_FLAG_HAS_ADDED_HUGE_LABELS : 0; // bit 6
        header3 |= command.removedHugeLabels != null ? NODE_H3_FLAG_HAS_REMOVED_HUGE_LABELS : 0; // bit 7

        channel.put((byte) (header3 & 0xff));

        int header4 = 0;
        var numCreatedVector = nullSafeSize(command.createdVectorValueRecords);
        var numDeletedVector = nullSafeSize(command.deletedVectorValueRecords);
        // Created vector count code goes in bits 2-3 and deleted in bits 0-1, matching the shifts
        // the reader applies to header4.
        header4 |= intSizeCode(numCreatedVector) << 2;
        header4 |= intSizeCode(numDeletedVector);

        header4 |= command.x1Before != null ? NODE_H4_FLAG_HAS_X1_BEFORE : 0;
        header4 |= command.xdBefore != null ? NODE_H4_FLAG_HAS_XD_BEFORE : 0;
        channel.put((byte) (header4 & 0xff));
    }

    /**
     * Writes sections in exactly the order readNodeCommandData consumes them: node id, X1, X1
     * before, XD id and record, XD before, index data, big value records, huge properties, huge
     * labels, vector records.
     */
    @Override
    protected void writeNodeCommandData(WritableChannel channel, NodeCommand command) throws IOException {
        putCompactLong(channel, command.nodeId);
        // Presence of each X1 array is carried by header flags (header1 bit 2, header4 bit 7), so
        // absent arrays write nothing.
        serializeX1IfPresent(channel, command.x1);
        serializeX1IfPresent(channel, command.x1Before);

        long xdId = command.xdId();
        // The id may be written without a record when only unchangedXdId is set; header1 bits 3
        // and 7 tell the reader which case applies.
        if (xdId != -1) {
            putCompactLong(channel, xdId);
            if (command.xd != null) {
                serializeXd(channel, command.xd);
            }
        }
        if (command.xdBefore != null) {
            // The before-state XD always writes its id and record together, the id sized by
            // header2 bits 0-1.
            putCompactLong(channel, command.xdBefore.id);
            serializeXd(channel, command.xdBefore);
        }

        if (command.indexData != null) {
            serializeNodeIndexData(channel, command.indexData);
        }

        serializeBigPropertyValueRecordsWithCountHeader(channel, command.createdBigValueRecords, false);
        serializeBigPropertyValueRecordsWithCountHeader(channel, command.deletedBigValueRecords, true);

        int numHugeNodeProperties = nullSafeSize(command.hugeEntityProperties);
        // The count is written only when non-zero, in line with the zero size code left in header3
        // bits 0-1.
        if (numHugeNodeProperties > 0) {
            putCompactInt(channel, numHugeNodeProperties);
            serializeHugeNodeProperties(channel, command.hugeEntityProperties);
        }

        serializeHugeLabels(channel, command.addedHugeLabels);
        serializeHugeLabels(channel, command.removedHugeLabels);

        serializeVectorValueRecordsWithCountHeader(channel, command.createdVectorValueRecords, false);
        serializeVectorValueRecordsWithCountHeader(channel, command.deletedVectorValueRecords, true);
    }

    /**
     * Header bytes come from the separate headers buffer while all sections come from the channel;
     * the four header reads must match the four bytes writeNodeCommandHeader emits.
     */
    @Override
    protected NodeCommand readNodeCommandData(
            ReadableChannel channel, BlockByteBuffer headers, MemoryTracker memoryTracker) throws IOException {

        byte header1 = headers.get();
        byte header2 = headers.get();
        byte header3 = headers.get();
        byte header4 = headers.get();

        boolean hasX1 = (header1 & NODE_H1_FLAG_HAS_X1) != 0;
        boolean hasXd = (header1 & NODE_H1_FLAG_HAS_XD) != 0;
        boolean hasXdIdOnly = (header1 & NODE_H1_FLAG_HAS_XD_ID) != 0;
        boolean hasIndexData = (header1 & NODE_H1_FLAG_HAS_INDEX_DATA) != 0;

        // derive the mode
        var labelsChanged = (header1 & NODE_H1_FLAG_LABELS_CHANGED) != 0;
        var propertiesChanged = (header1 & NODE_H1_FLAG_PROPERTIES_CHANGED) != 0;
        // Example: header1 0b0000_0100 (X1 only) gives CREATE; 0b0001_0000 gives UPDATE whether or
        // not X1 is present; none of bits 2, 4 and 5 gives DELETE.
        var mode = labelsChanged || propertiesChanged
                ? BlockCommand.Mode.UPDATE
                : (hasX1 ? BlockCommand.Mode.CREATE : BlockCommand.Mode.DELETE);

        long nodeId = getCompactLong(channel, header1 & 0x03);

        // Heap for the command object is charged to the tracker before it is constructed.
        memoryTracker.allocateHeap(NodeCommand.SHALLOW_SIZE);
        NodeCommand node = new NodeCommand(this, nodeId, mode, memoryTracker);

        node.labelsChanged = labelsChanged;
        node.propertiesChanged = propertiesChanged;

        if (hasX1) {
            deserializeX1(node, channel);
        }

        boolean hasX1Before = (header4 & NODE_H4_FLAG_HAS_X1_BEFORE) != 0;
        if (hasX1Before) {
            deserializeX1Before(node, channel);
        }

        // Either flag means an XD id was written; deserializeXdRecord then reads the record when
        // bit 3 is set, or else stores the id as unchangedXdId.
        if (hasXd || hasXdIdOnly) {
            int xdIdSize = (header2 >>> 6) & 0b11;
            long xdId = getCompactLong(channel, xdIdSize);
            deserializeXdRecord(node, channel, hasXd, xdId);
        }

        boolean hasXDBefore = (header4 & NODE_H4_FLAG_HAS_XD_BEFORE) != 0;
        if (hasXDBefore) {
            // Uses header2 bits 0-1, which the writer fills only when xdBefore exists.
            long xdIdBefore = getCompactLong(channel, header2 & 0x3);
            deserializeXdBefore(node, channel, xdIdBefore);
        }
        // Must run after both XD and XD before are in place, since it compares the two.
        calculateDerivedXDData(node);

        if (hasIndexData) {
            node.indexData = deserializeNodeIndexData(channel);
        }

        // Size codes use the writer's layout: bits 2-3 for created, bits 4-5 for deleted.
        node.createdBigValueRecords =
                deserializeBigPropertyValueRecordsWithCountHeader(false, channel, (header2 >>> 2) & 0b11);
        node.deletedBigValueRecords =
                deserializeBigPropertyValueRecordsWithCountHeader(true, channel, (header2 >>> 4) & 0b11);

        node.hadHugeProperties = (header3 & NODE_H3_FLAG_HAD_HUGE_PROPERTIES) != 0;
        node.hasHugeProperties = (header3 & NODE_H3_FLAG_HAS_HUGE_PROPERTIES) != 0;
        int numHugeNodePropertiesSizeCode = header3 & 0b11;
        // Zero means the writer emitted neither count nor properties, so nothing is read.
        if (numHugeNodePropertiesSizeCode > 0) {
            deserializeHugeNodeProperties(channel, node, numHugeNodePropertiesSizeCode);
        }

        node.hadHugeLabels = (header3 & NODE_H3_FLAG_HAD_HUGE_LABELS) != 0;
        node.hasHugeLabels = (header3 & NODE_H3_FLAG_HAS_HUGE_LABELS) != 0;
        node.addedHugeLabels = deserializeHugeLabels(channel, (header3 & NODE_H3_FLAG_HAS_ADDED_HUGE_LABELS) != 0);
        node.removedHugeLabels = deserializeHugeLabels(channel, (header3 & NODE_H3_FLAG_HAS_REMOVED_HUGE_LABELS) != 0);

        node.createdVectorValueRecords =
                deserializeVectorValueRecordsWithCountHeader(false, channel, (header4 >>> 2) & 0b11, memoryTracker);
        node.deletedVectorValueRecords =
                deserializeVectorValueRecordsWithCountHeader(true, channel, header4 & 0b11, memoryTracker);

        return node;
    }

    /**
     * Writes two header bytes straight to the channel, then sections in the order
     * deserializeSparseRelationships reads them: X1, X1 before, XD id, XD record, XD before, index
     * data, created types, deleted types, deleted id maps.
     */
    @Override
    protected void serializeSparseRelationships(WritableChannel channel, RelationshipsCommand command)
            throws IOException {
        final var hasIndexData = command.sparseIndexData != null;
        boolean hasX1After = command.x1 != null;
        long xdIdAfter = command.xdId();
        boolean hasXdIdAfter = xdIdAfter != -1;
        boolean hasXdAfterFullData = command.xd != null;
        // The size code is zero when no id is written; the reader ignores it then, because
        // hasXdIdAfter gates the read.
        int sizeCodeXdId = hasXdIdAfter ? longSizeCode(xdIdAfter) : 0;

        int numCreatedTypes = nullSafeSize(command.createdSparseOutgoingTypes);
        int sizeCodeCreatedTypes = intSizeCode(numCreatedTypes);

        byte header1 = (byte) ((hasIndexData ? RELATIONSHIP_SPARSE_H1_HAS_INDEX_DATA : 0)
                | (hasX1After ? RELATIONSHIP_SPARSE_H1_HAS_X1_AFTER : 0)
                | (hasXdIdAfter ? RELATIONSHIP_SPARSE_H1_HAS_XD_AFTER_ID : 0)
                | (hasXdAfterFullData ? RELATIONSHIP_SPARSE_H1_HAS_XD_AFTER_FULL_DATA : 0)
                | (sizeCodeCreatedTypes << RELATIONSHIP_SPARSE_H1_NUM_CREATED_TYPES_SIZE_CODE_SHIFT)
                | (sizeCodeXdId << RELATIONSHIP_SPARSE_H1_XD_AFTER_ID_SIZE_CODE_SHIFT));
        channel.put(header1);

        int numDeletedSparseOutgoingTypes = nullSafeSize(command.deletedSparseOutgoingTypes);
        int sizeCodeDeletedSparseOutgoingTypes = intSizeCode(numDeletedSparseOutgoingTypes);

        int numDeletedSparseIdMaps = nullSafeSize(command.deletedSparseIdMaps);
        int sizeCodeDeletedSparseIdMaps = intSizeCode(numDeletedSparseIdMaps);

        boolean hasX1Before = command.x1Before != null;
        boolean hasXDBefore = command.xdBefore != null;
        // Zero when absent; the reader reads a before id only when bit 6 of header2 is set.
        int xdBeforeIdSizeCode = (command.xdBefore != null) ? longSizeCode(command.xdBefore.id) : 0;

        byte header2 = (byte) ((sizeCodeDeletedSparseIdMaps
                        << RELATIONSHIP_SPARSE_H2_NUM_DELETED_SPARSE_ID_MAPS_SIZE_CODE_SHIFT)
                | (sizeCodeDeletedSparseOutgoingTypes << RELATIONSHIP_SPARSE_H2_NUM_DELETED_TYPES_SIZE_CODE_SHIFT)
                | (hasX1Before ? RELATIONSHIP_SPARSE_H2_HAS_X1_BEFORE : 0)
                | (hasXDBefore ? RELATIONSHIP_SPARSE_H2_HAS_XD_BEFORE : 0)
                | (xdBeforeIdSizeCode << RELATIONSHIP_SPARSE_H2_XD_BEFORE_ID_SIZE_CODE_SHIFT));
        channel.put(header2);

        serializeX1IfPresent(channel, command.x1);
        serializeX1IfPresent(channel, command.x1Before);

        // Id and record are flagged separately (header1 bits 5 and 4), so an unchanged XD can be
        // written as an id alone.
        if (hasXdIdAfter) putCompactLong(channel, xdIdAfter);
        if (hasXdAfterFullData) {
            serializeXd(channel, command.xd);
            assert command.xd != null || command.unchangedXdId != -1;
        }
        if (command.xdBefore != null) {
            putCompactLong(channel, command.xdBefore.id);
            serializeXd(channel, command.xdBefore);
        }

        if (hasIndexData) {
            serializeSparseRelationshipsIndexData(channel, command.sparseIndexData);
        }

        // created types, then deleted types, then deleted id maps
        if (sizeCodeCreatedTypes != 0) writeSortedIntArray(channel, command.createdSparseOutgoingTypes.toArray());

        if (sizeCodeDeletedSparseOutgoingTypes != 0)
            writeSortedIntArray(channel, command.deletedSparseOutgoingTypes.toArray());

        // The reader gates this section on header2 bits 2-3 being non-zero, so a zero count must
        // yield a zero size code.
        if (numDeletedSparseIdMaps != 0) serializeDeletedSparseIdMaps(channel, command.deletedSparseIdMaps);
    }

    /**
     * Only the sorted long array from sortedRelationshipIds is written;
     * deserializeDeletedSparseIdMaps rebuilds the maps from that array via idMapsWithoutEnds.
     */
    protected void serializeDeletedSparseIdMaps(
            WritableChannel channel, HeapTrackingArrayList<RelationshipsCommand.IdMap> idMaps) throws IOException {
        writeSortedLongArray(channel, sortedRelationshipIds(idMaps));
    }

    protected HeapTrackingArrayList<RelationshipsCommand.IdMap> deserializeDeletedSparseIdMaps(
            ReadableChannel channel, int sizeCode, MemoryTracker memoryTracker) throws IOException {
        return idMapsWithoutEnds(readSortedLongArray(channel, sizeCode), memoryTracker);
    }

    /**
     * Reads both header bytes from the channel, then every section in the order
     * serializeSparseRelationships wrote it; any reordering desynchronizes the channel for all
     * following data.
     */
    @Override
    protected void deserializeSparseRelationships(ReadableChannel channel, RelationshipsCommand command)
            throws IOException {
        byte header1 = channel.get();
        byte header2 = channel.get();

        boolean hasIndexData = (header1 & RELATIONSHIP_SPARSE_H1_HAS_INDEX_DATA) != 0;
        boolean hasX1After = (header1 & RELATIONSHIP_SPARSE_H1_HAS_X1_AFTER) != 0;
        boolean hasXdIdAfter = (header1 & RELATIONSHIP_SPARSE_H1_HAS_XD_AFTER_ID) != 0;
        boolean hasXdAfterFullData = (header1 & RELATIONSHIP_SPARSE_H1_HAS_XD_AFTER_FULL_DATA) != 0;
        int sizeCodeCreatedTypes = (header1 & RELATIONSHIP_SPARSE_H1_NUM_CREATED_TYPES_SIZE_CODE_MASK)
                >> RELATIONSHIP_SPARSE_H1_NUM_CREATED_TYPES_SIZE_CODE_SHIFT;

        int sizeCodeXdId = (header1 & RELATIONSHIP_SPARSE_H1_XD_AFTER_ID_SIZE_CODE_MASK)
                >> RELATIONSHIP_SPARSE_H1_XD_AFTER_ID_SIZE_CODE_SHIFT;

        int sizeCodeDeletedTypes = (header2 & RELATIONSHIP_SPARSE_H2_NUM_DELETED_TYPES_SIZE_CODE_MASK)
                >> RELATIONSHIP_SPARSE_H2_NUM_DELETED_TYPES_SIZE_CODE_SHIFT;
        int sizeCodeDeletedSparseIdMaps = (header2 & RELATIONSHIP_SPARSE_H2_NUM_DELETED_SPARSE_ID_MAPS_SIZE_CODE_MASK)
                >> RELATIONSHIP_SPARSE_H2_NUM_DELETED_SPARSE_ID_MAPS_SIZE_CODE_SHIFT;

        boolean hasX1Before = (header2 & RELATIONSHIP_SPARSE_H2_HAS_X1_BEFORE) != 0;
        boolean hasXDBefore = (header2 & RELATIONSHIP_SPARSE_H2_HAS_XD_BEFORE) != 0;
        int xdBeforeIdSizeCode = (header2 & RELATIONSHIP_SPARSE_H2_XD_BEFORE_ID_SIZE_CODE_MASK)
                >> RELATIONSHIP_SPARSE_H2_XD_BEFORE_ID_SIZE_CODE_SHIFT;

        // X1 after is read before X1 before, matching the writer's order.
        if (hasX1After) deserializeX1(command, channel);

        if (hasX1Before) deserializeX1Before(command, channel);

        // Without the id flag the id is -1, and deserializeXdRecord then stores -1 as
        // unchangedXdId when no record follows.
        long xdId = readXDId(channel, hasXdIdAfter, sizeCodeXdId);
        deserializeXdRecord(command, channel, hasXdAfterFullData, xdId);

        if (hasXDBefore) {
            long xdBeforeId = getCompactLong(channel, xdBeforeIdSizeCode);
            deserializeXdBefore(command, channel, xdBeforeId);
        }
        // Must follow both XD reads, since it compares the after and before records.
        calculateDerivedXDData(command);

        if (hasIndexData) command.sparseIndexData = deserializeSparseRelationshipsIndexData(channel);

        if (sizeCodeCreatedTypes != 0) {
            int[] types = readSortedIntArray(channel, sizeCodeCreatedTypes);
            // Lists are created only for non-empty sections, so absent sections leave these
            // command fields as they were.
            command.createdSparseOutgoingTypes = HeapTrackingIntArrayList.newIntArrayList(command.memoryTracker);
            command.createdSparseOutgoingTypes.addAll(types);
        }
        if (sizeCodeDeletedTypes != 0) {
            int[] types = readSortedIntArray(channel, sizeCodeDeletedTypes);
            command.deletedSparseOutgoingTypes = HeapTrackingIntArrayList.newIntArrayList(command.memoryTracker);
            command.deletedSparseOutgoingTypes.addAll(types);
        }
        if (sizeCodeDeletedSparseIdMaps != 0)
            command.deletedSparseIdMaps =
                    deserializeDeletedSparseIdMaps(channel, sizeCodeDeletedSparseIdMaps, command.memoryTracker);
    }

    /**
     * Returns -1 when no id was written, the same marker the writer checks against.
     */
    private static long readXDId(ReadableChannel channel, boolean hasXdIdAfter, int sizeCodeXdId) throws IOException {
        if (hasXdIdAfter) return getCompactLong(channel, sizeCodeXdId);
        else return -1;
    }

    /**
     * xdCreated starts as whether an after record exists. A before record with no after record, or
     * with a different id, is freed whole. With the same id, only the tail beyond the after size
     * is freed, and xdCreated is cleared. Example: before id 100 size 5, after id 100 size 3 gives
     * deletedXdId 103 and deletedXdSize 2. Before id 100 size 4, after id 200 gives deletedXdId
     * 100, deletedXdSize 4 and xdCreated true. When neither branch sets them, deletedXdId and
     * deletedXdSize keep their prior values.
     */
    protected static void calculateDerivedXDData(X1XdCommand node) {
        // derive which part of the before-state XD record was freed by comparing it with the after-state
        DynamicRecord after = node.xd;
        DynamicRecord before = node.xdBefore;
        node.xdCreated = after != null;

        if (before != null) {
            if (after == null || before.id != after.id) {
                // completely deleted
                node.deletedXdId = before.id;
                // Asserts idSize lies in 0-255 before it is stored as deletedXdSize.
                assert ((before.idSize & 0xFF) == before.idSize);
                node.deletedXdSize = before.idSize;
            } else {
                // A same-sized or larger after record frees nothing, leaving the deleted fields
                // unchanged.
                if (after.idSize < before.idSize) {
                    // partially deleted
                    int size = before.idSize - after.idSize;
                    assert ((size & 0xFF) == size);
                    node.deletedXdSize = size;
                    node.deletedXdId = before.id + after.idSize;
                }

                node.xdCreated = false;
            }
        }
    }

    /**
     * Writes a one-byte length, then the bytes. The length must be at most 127 because
     * deserializeX1Before reads it back as a signed byte and uses it as the array size; 128 would
     * read as -128.
     */
    private static void serializeX1IfPresent(WritableChannel channel, byte[] x1) throws IOException {
        if (x1 != null) {
            assert x1.length <= 127;
            channel.put((byte) x1.length);
            channel.put(x1, x1.length);
        }
    }

    /**
     * Reads a length byte, then that many bytes into x1Before, mirroring serializeX1IfPresent.
     */
    protected static void deserializeX1Before(X1XdCommand into, ReadableChannel channel) throws IOException {
        byte size = channel.get();
        into.x1Before = new byte[size];
        channel.get(into.x1Before, size);
    }

    /**
     * Unlike deserializeXdRecord there is no id-only case: a before-state XD always has its header
     * byte, and optional data, after the id.
     */
    protected static void deserializeXdBefore(X1XdCommand into, ReadableChannel channel, long xdId) throws IOException {
        int firstXdHeaderByte = channel.get() & 0xFF;
        int xdIdSize = firstXdHeaderByte & 0x7F;

        BlockByteBuffer data = deserializeDataOrNull(channel, firstXdHeaderByte);

        into.xdBefore = new DynamicRecord(xdId, xdIdSize, true, data);
    }

    /**
     * When hasXd is false nothing more is read, and the given id, possibly -1 from readXDId,
     * becomes unchangedXdId.
     */
    protected static void deserializeXdRecord(X1XdCommand into, ReadableChannel channel, boolean hasXd, long xdId)
            throws IOException {
        if (hasXd) {
            int firstXdHeaderByte = channel.get() & 0xFF;
            int xdIdSize = firstXdHeaderByte & 0x7F;
            BlockByteBuffer data = deserializeDataOrNull(channel, firstXdHeaderByte);

            into.xd = new DynamicRecord(xdId, xdIdSize, true, data);
        } else {
            into.unchangedXdId = xdId;
        }
    }

    /**
     * The data-present bit decides whether a short length and payload follow; otherwise the record
     * gets null data.
     */
    private static BlockByteBuffer deserializeDataOrNull(ReadableChannel channel, int firstXdHeaderByte)
            throws IOException {
        boolean dataPresent = (firstXdHeaderByte & XD_FLAG_XD_DATA_PRESENT) != 0;
        if (dataPresent) {
            short dataLength = channel.getShort();
            BlockByteBuffer data = BlockByteBuffer.wrap(new byte[dataLength]);
            channel.get(data.array(), dataLength);
            return data;
        }
        return null;
    }

    /**
     * The header byte holds idSize in the low seven bits and the data flag in the high bit, so
     * idSize 3 with data gives 0x83. The payload length is written as a short. The bytes come from
     * the backing array starting at arrayOffset for limit bytes, so the buffer's position is not
     * consulted.
     */
    private static void serializeXd(WritableChannel channel, DynamicRecord xd) throws IOException {
        assert (xd.idSize & 0x7F) == xd.idSize : xd.idSize;
        boolean dataPresent = xd.data != null;
        byte firstHeaderByte = (byte) (xd.idSize | (dataPresent ? XD_FLAG_XD_DATA_PRESENT : 0));
        channel.put(firstHeaderByte);
        if (dataPresent) {
            channel.putShort((short) xd.data.limit());
            channel.put(xd.data.array(), xd.data.arrayOffset(), xd.data.limit());
        }
    }
}
