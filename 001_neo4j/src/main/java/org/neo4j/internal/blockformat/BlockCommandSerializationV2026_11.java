/*
 * Reads and writes block commands in the 2026.11 layout, extending the 2026.08 serializer by
 * overriding only the ghost-write, deleted-sparse id-map and dense-relationship hooks. A ghost
 * write carries a page id as a size-code byte plus a compact long. A dense relationship is written
 * as two or three header bytes that pack two-bit size codes, the mode and flags. These are
 * followed by the compact id, other node id and type delta, then only the non-empty byte payloads.
 * The reader decodes all headers first, because every later field width depends on their size
 * codes, and then rebuilds the relationship from the rest.
 */
package org.neo4j.internal.blockformat;

import java.io.IOException;

import org.neo4j.collection.trackable.HeapTrackingArrayList;
import org.neo4j.io.fs.ReadableChannel;
import org.neo4j.io.fs.WritableChannel;
import org.neo4j.kernel.KernelVersion;
import org.neo4j.memory.MemoryTracker;

/**
 * Format from 2026.11:
 *  Adds serialization of the GHOST_WRITE command.
 *  Dense relationships are serialized with compact headers carrying size codes and mode bits.
 *  The idMap for sparse deletes is serialized with the same serializer that serializes the other id maps.
 */
public class BlockCommandSerializationV2026_11 extends BlockCommandSerializationV2026_08 {
    /**
     * Single shared instance bound to V2026_11; the constructor stays protected so later formats
     * can extend this one.
     */
    static final BlockCommandSerializationV2026_11 V2026_11_INSTANCE =
            new BlockCommandSerializationV2026_11(KernelVersion.V2026_11);

    /**
     * Two-bit mode codes stored in header1 bits 6-7. EXTENDED replaces the real mode whenever a
     * third header byte follows, so the reader then has to recover the mode from header3's flags.
     */
    private static final int RELATIONSHIP_DENSE_MODE_DELETE = 0b00;
    private static final int RELATIONSHIP_DENSE_MODE_UPDATE = 0b01;
    private static final int RELATIONSHIP_DENSE_MODE_EXTENDED = 0b10;
    private static final int RELATIONSHIP_DENSE_MODE_CREATE = 0b11;

    /**
     * Header1 layout, low to high: id size code in bits 0-1, other-node size code in bits 2-3,
     * type-delta size code in bits 4-5, mode in bits 6-7.
     */
    private static final int RELATIONSHIP_DENSE_H1_ID_SIZE_CODE_MASK = 0b00000011;
    private static final int RELATIONSHIP_DENSE_H1_ID_SIZE_CODE_SHIFT = 0;
    private static final int RELATIONSHIP_DENSE_H1_OTHER_NODE_SIZE_CODE_MASK = 0b00001100;
    private static final int RELATIONSHIP_DENSE_H1_OTHER_NODE_SIZE_CODE_SHIFT = 2;
    private static final int RELATIONSHIP_DENSE_H1_TYPE_DELTA_SIZE_CODE_MASK = 0b00110000;
    private static final int RELATIONSHIP_DENSE_H1_TYPE_DELTA_SIZE_CODE_SHIFT = 4;
    private static final int RELATIONSHIP_DENSE_H1_MODE_MASK = 0b11000000;
    private static final int RELATIONSHIP_DENSE_H1_MODE_SHIFT = 6;

    /**
     * Header2 layout: outgoing flag in bit 7, index-data presence in bit 6, then size codes for
     * unchanged keys (bits 4-5), index before-values (bits 2-3) and data (bits 0-1).
     */
    private static final int RELATIONSHIP_DENSE_H2_OUTGOING = 0b10000000;
    private static final int RELATIONSHIP_DENSE_H2_HAS_INDEX_DATA = 0b01000000;
    private static final int RELATIONSHIP_DENSE_H2_UNCHANGED_KEYS_SIZE_CODE_MASK = 0b00110000;
    private static final int RELATIONSHIP_DENSE_H2_UNCHANGED_KEYS_SIZE_CODE_SHIFT = 4;
    private static final int RELATIONSHIP_DENSE_H2_INDEX_VALUES_SIZE_CODE_MASK = 0b00001100;
    private static final int RELATIONSHIP_DENSE_H2_INDEX_VALUES_SIZE_CODE_SHIFT = 2;
    private static final int RELATIONSHIP_DENSE_H2_DATA_SIZE_CODE_MASK = 0b00000011;
    private static final int RELATIONSHIP_DENSE_H2_DATA_SIZE_CODE_SHIFT = 0;
    /**
     * Data size code 3 is reserved to mean the properties are offloaded, and no data length is
     * then written or read.
     */
    private static final int RELATIONSHIP_DENSE_H2_DATA_OFFLOADED = 0b00000011;

    /**
     * Header3 exists only for extended entries: before-offloaded flag in bit 7, moved-from-sparse
     * flag in bit 6, before-data size code in bits 0-1; bits 2-5 are not used here.
     */
    private static final int RELATIONSHIP_DENSE_H3_BEFORE_OFFLOADED = 0b10000000;
    private static final int RELATIONSHIP_DENSE_H3_MOVED_FROM_SPARSE = 0b01000000;
    private static final int RELATIONSHIP_DENSE_H3_BEFORE_SIZE_CODE_MASK = 0b00000011;
    private static final int RELATIONSHIP_DENSE_H3_BEFORE_SIZE_CODE_SHIFT = 0;

    protected BlockCommandSerializationV2026_11(KernelVersion builtInVersion) {
        super(builtInVersion);
    }

    @Override
    protected BlockCommand.GhostWrite readGhostWrite(ReadableChannel channel, MemoryTracker memoryTracker)
            throws IOException {
        // Only the low two bits of the byte that writeGhostWrite puts after the type byte form the
        // size code; the type byte itself is not read here.
        final var idSizeCode = channel.get() & 0b11;
        final var pageId = getCompactLong(channel, idSizeCode);
        return BlockCommand.GhostWrite.create(this, pageId, memoryTracker);
    }

    @Override
    protected void writeGhostWrite(WritableChannel channel, BlockCommand.GhostWrite command) throws IOException {
        // Layout is the type byte, a size-code byte, then the page id in the compact width that
        // code selects.
        channel.put(BlockCommand.BlockCommandType.GHOST_WRITE.type());
        channel.put((byte) longSizeCode(command.pageId));
        putCompactLong(channel, command.pageId);
    }

    @Override
    protected void serializeDeletedSparseIdMaps(
            WritableChannel channel, HeapTrackingArrayList<RelationshipsCommand.IdMap> idMaps) throws IOException {
        // Only the count is written here; deserializeDeletedSparseIdMaps reads it with a size code
        // passed in by its caller rather than one read from the channel.
        putCompactInt(channel, idMaps.size());
        // Use the same serializer as for the other idMaps.
        serializeRelationshipIdMap(channel, idMaps);
    }

    @Override
    protected HeapTrackingArrayList<RelationshipsCommand.IdMap> deserializeDeletedSparseIdMaps(
            ReadableChannel channel, int sizeCode, MemoryTracker memoryTracker) throws IOException {
        // The list is presized to the count and filled in place by deserializeRelationshipIdMap,
        // mirroring serializeRelationshipIdMap on the writing side.
        final var num = getCompactInt(channel, sizeCode);
        final var idMaps = HeapTrackingArrayList.<RelationshipsCommand.IdMap>newArrayList(num, memoryTracker);
        deserializeRelationshipIdMap(channel, num, idMaps);
        return idMaps;
    }

    @Override
    protected void serializeDenseRelationship(
            WritableChannel channel, RelationshipsCommand.DenseRelationship relationship, int previousType)
            throws IOException {
        // Entries arrive grouped by type in ascending order, so the stored delta is non-negative;
        // e.g. previousType 5 and type 7 store a delta of 2.
        assert relationship.type >= previousType : "Grouped by type, sorted ascending";
        // Offloaded properties carry no inline data, which leaves data size code 3 free to act as
        // the offloaded marker.
        assert !relationship.propertiesOffloaded || relationship.data == null || relationship.data.length == 0;
        // Before-data is kept only for updates. A moved-from-sparse entry also forces the extended
        // form, in which the mode bits become EXTENDED and header3 is written.
        final var withBefore =
                relationship.mode == BlockCommand.Mode.UPDATE && relationship.beforeData != null;
        final var extended = withBefore || relationship.movedFromSparse;
        final var typeDelta = relationship.type - previousType;
        final var dataLength = nullSafeSize(relationship.data);
        final var modeBits = denseRelationshipModeToBits(relationship.mode, extended);

        // Single byte with size codes for id, other node and type delta, plus the mode
        channel.put(denseRelationshipHeader1(modeBits, typeDelta, relationship.otherNodeId, relationship.compactRelationshipId));
        // Single byte for index presence and size codes, data size code, with one bit for outgoing.
        final var indexData = relationship.getIndexData();
        // Without index data both lengths are zero; header2 still records presence separately
        // through its has-index bit.
        final var indexValuesLength = indexData != null ? nullSafeSize(indexData.beforeValues()) : 0;
        final var indexUnchangedKeysLength = indexData != null ? nullSafeSize(indexData.unchangedKeys()) : 0;
        // Offloading overrides the length's own size code with the reserved value 3.
        final var dataSizeCode =
                relationship.propertiesOffloaded ? RELATIONSHIP_DENSE_H2_DATA_OFFLOADED : intSizeCode(dataLength);

        channel.put(denseRelationshipHeader2(
                relationship.outgoing, indexData, indexUnchangedKeysLength, indexValuesLength, dataSizeCode));
        // Header3 holds the before data size code and the offloaded/moved-from-sparse flags, only when extended.
        final var beforeLength =
                withBefore ? relationship.beforeData.length : 0; // Note, can be zero length
        // The reader decides whether to read header3 from the mode bits in header1, so this
        // condition must match denseRelationshipModeToBits.
        if (extended) {
            channel.put(denseRelationshipHeader3(relationship, beforeLength));
        }

        // The fixed fields follow the headers in this order, each in the width its header1 size
        // code announced; the reader consumes them in the same order.
        putCompactLong(channel, relationship.compactRelationshipId);
        putCompactLong(channel, relationship.otherNodeId);
        putCompactInt(channel, typeDelta);

        // Each payload is written only when non-empty, as a compact length followed by the bytes,
        // in the order data, index before-values, unchanged keys, before-data.
        if (dataLength > 0) {
            putCompactInt(channel, dataLength);
            channel.put(relationship.data, dataLength);
        }

        if (indexValuesLength > 0) {
            putCompactInt(channel, indexValuesLength);
            channel.put(indexData.beforeValues(), indexValuesLength);
        }

        if (indexUnchangedKeysLength > 0) {
            // Unchanged keys use the sorted int array encoding, and the reader gets the matching
            // size code from header2.
            writeSortedIntArray(channel, indexData.unchangedKeys());
        }

        if (beforeLength > 0) {
            putCompactInt(channel, beforeLength);
            channel.put(relationship.beforeData, beforeLength);
        }
    }

    /**
     * Packs four two-bit fields; e.g. id size code 3, other-node code 0, delta code 1 and EXTENDED
     * mode give 0b10010011.
     */
    private static byte denseRelationshipHeader1(int modeBits, int typeDelta, long otherNodeId, long compactRelationshipId) {
        return (byte) ((longSizeCode(compactRelationshipId) << RELATIONSHIP_DENSE_H1_ID_SIZE_CODE_SHIFT)
                | (longSizeCode(otherNodeId) << RELATIONSHIP_DENSE_H1_OTHER_NODE_SIZE_CODE_SHIFT)
                | (intSizeCode(typeDelta) << RELATIONSHIP_DENSE_H1_TYPE_DELTA_SIZE_CODE_SHIFT)
                | (modeBits << RELATIONSHIP_DENSE_H1_MODE_SHIFT));
    }

    /**
     * Index-data presence has its own bit, so an IndexData with no values and no keys is still
     * told apart from no IndexData at all.
     */
    private static byte denseRelationshipHeader2(
            boolean outgoing,
            RelationshipsCommand.DenseRelationship.IndexData indexData,
            int indexUnchangedKeysLength,
            int indexValuesLength,
            int dataSizeCode) {
        return (byte) ((outgoing ? RELATIONSHIP_DENSE_H2_OUTGOING : 0)
                | (indexData != null ? RELATIONSHIP_DENSE_H2_HAS_INDEX_DATA : 0)
                | (intSizeCode(indexUnchangedKeysLength) << RELATIONSHIP_DENSE_H2_UNCHANGED_KEYS_SIZE_CODE_SHIFT)
                | (intSizeCode(indexValuesLength) << RELATIONSHIP_DENSE_H2_INDEX_VALUES_SIZE_CODE_SHIFT)
                | (dataSizeCode << RELATIONSHIP_DENSE_H2_DATA_SIZE_CODE_SHIFT));
    }

    private static byte denseRelationshipHeader3(
            RelationshipsCommand.DenseRelationship relationship, int beforeLength) {
        return (byte) ((relationship.beforePropertiesOffloaded ? RELATIONSHIP_DENSE_H3_BEFORE_OFFLOADED : 0)
                | (relationship.movedFromSparse ? RELATIONSHIP_DENSE_H3_MOVED_FROM_SPARSE : 0)
                | (intSizeCode(beforeLength) << RELATIONSHIP_DENSE_H3_BEFORE_SIZE_CODE_SHIFT));
    }

    /**
     * Extended takes precedence over the real mode, so an update with before-data or any
     * moved-from-sparse entry always writes EXTENDED.
     */
    private static int denseRelationshipModeToBits(BlockCommand.Mode mode, boolean extended) {
        if (extended) {
            return RELATIONSHIP_DENSE_MODE_EXTENDED;
        }
        return switch (mode) {
            case CREATE -> RELATIONSHIP_DENSE_MODE_CREATE;
            case UPDATE -> RELATIONSHIP_DENSE_MODE_UPDATE;
            case DELETE -> RELATIONSHIP_DENSE_MODE_DELETE;
        };
    }

    @Override
    protected RelationshipsCommand.DenseRelationship deserializeDenseRelationship(
            ReadableChannel channel, int previousType) throws IOException {
        // Header1 and header2 are always present. Header3 is read only when the mode bits say
        // EXTENDED and is otherwise taken as zero, which clears both its flags and its size code.
        final var header1 = channel.get();
        final var header2 = channel.get();
        // The masks keep only bits inside the low byte, so sign extension of a negative byte does
        // not leak into the fields; e.g. header1 0b10010011 yields mode 2, delta code 1,
        // other-node code 0 and id code 3.
        final var modeBits = (header1 & RELATIONSHIP_DENSE_H1_MODE_MASK) >> RELATIONSHIP_DENSE_H1_MODE_SHIFT;
        final var extended = (modeBits == RELATIONSHIP_DENSE_MODE_EXTENDED);
        final var header3 = extended ? channel.get() : (byte) 0;
        final var movedFromSparse =
                (header3 & RELATIONSHIP_DENSE_H3_MOVED_FROM_SPARSE) != 0;
        // An extended entry carries before-data only when it is not flagged as moved from sparse.
        final var withBefore = extended && !movedFromSparse;

        final var idSizeCode =
                (header1 & RELATIONSHIP_DENSE_H1_ID_SIZE_CODE_MASK) >> RELATIONSHIP_DENSE_H1_ID_SIZE_CODE_SHIFT;
        final var otherNodeSizeCode =
                (header1 & RELATIONSHIP_DENSE_H1_OTHER_NODE_SIZE_CODE_MASK) >> RELATIONSHIP_DENSE_H1_OTHER_NODE_SIZE_CODE_SHIFT;
        final var typeDeltaSizeCode = (header1 & RELATIONSHIP_DENSE_H1_TYPE_DELTA_SIZE_CODE_MASK)
                >> RELATIONSHIP_DENSE_H1_TYPE_DELTA_SIZE_CODE_SHIFT;

        final var outgoing = (header2 & RELATIONSHIP_DENSE_H2_OUTGOING) != 0;
        final var hasIndexData = (header2 & RELATIONSHIP_DENSE_H2_HAS_INDEX_DATA) != 0;
        final var unchangedKeysSizeCode = (header2 & RELATIONSHIP_DENSE_H2_UNCHANGED_KEYS_SIZE_CODE_MASK)
                >> RELATIONSHIP_DENSE_H2_UNCHANGED_KEYS_SIZE_CODE_SHIFT;
        final var indexValuesSizeCode = (header2 & RELATIONSHIP_DENSE_H2_INDEX_VALUES_SIZE_CODE_MASK)
                >> RELATIONSHIP_DENSE_H2_INDEX_VALUES_SIZE_CODE_SHIFT;
        final var dataSizeCode =
                (header2 & RELATIONSHIP_DENSE_H2_DATA_SIZE_CODE_MASK) >> RELATIONSHIP_DENSE_H2_DATA_SIZE_CODE_SHIFT;
        // Code 3 in the data slot is the offloaded marker, not a length width.
        final var propertiesOffloaded = (dataSizeCode == RELATIONSHIP_DENSE_H2_DATA_OFFLOADED);

        final var beforePropertiesOffloaded =
                (header3 & RELATIONSHIP_DENSE_H3_BEFORE_OFFLOADED) != 0;
        final var beforeSizeCode = (header3 & RELATIONSHIP_DENSE_H3_BEFORE_SIZE_CODE_MASK)
                >> RELATIONSHIP_DENSE_H3_BEFORE_SIZE_CODE_SHIFT;

        final var compactRelationshipId = getCompactLong(channel, idSizeCode);
        final var otherNodeId = getCompactLong(channel, otherNodeSizeCode);
        // The type is rebuilt by adding the delta to the previous entry's type, so entries must be
        // decoded in the order they were written.
        final var type = previousType + getCompactInt(channel, typeDeltaSizeCode);
        final var mode = denseRelationshipModeFromBits(modeBits, movedFromSparse);

        // Offloaded entries read no data length, and a zero length yields null data rather than an
        // empty array.
        final var dataLength = propertiesOffloaded ? 0 : getCompactInt(channel, dataSizeCode);
        final var data = dataLength > 0 ? readBytes(channel, dataLength) : null;

        final var indexValuesLength = getCompactInt(channel, indexValuesSizeCode);
        final var indexValues = indexValuesLength > 0 ? readBytes(channel, indexValuesLength) : null;
        // Size code 0 for unchanged keys means no array follows, and the keys decode as null.
        final var unchangedKeys = unchangedKeysSizeCode != 0 ? readSortedIntArray(channel, unchangedKeysSizeCode) : null;
        // IndexData is created whenever header2 flagged it, even if both of its arrays decoded as
        // null.
        final var indexData = hasIndexData ? new RelationshipsCommand.DenseRelationship.IndexData(indexValues, unchangedKeys) : null;

        // Before-data goes through readBytes, so a zero length gives an empty array, not null.
        final var beforeData =
                withBefore ? readBytes(channel, getCompactInt(channel, beforeSizeCode)) : null;

        return new RelationshipsCommand.DenseRelationship(
                type,
                otherNodeId,
                compactRelationshipId,
                outgoing,
                mode,
                movedFromSparse,
                data,
                propertiesOffloaded,
                beforeData,
                beforePropertiesOffloaded,
                indexData);
    }

    /**
     * EXTENDED is resolved with header3's flag: without moved-from-sparse the entry is an update
     * with before-data, with it the entry is a create. The default branch is not reached from
     * deserializeDenseRelationship, whose two-bit mask limits the value to 0-3.
     */
    private static BlockCommand.Mode denseRelationshipModeFromBits(int modeBits, boolean movedFromSparse) {
        return switch (modeBits) {
            case RELATIONSHIP_DENSE_MODE_DELETE -> BlockCommand.Mode.DELETE;
            case RELATIONSHIP_DENSE_MODE_UPDATE -> BlockCommand.Mode.UPDATE;
            case RELATIONSHIP_DENSE_MODE_EXTENDED -> !movedFromSparse ? BlockCommand.Mode.UPDATE : BlockCommand.Mode.CREATE;
            case RELATIONSHIP_DENSE_MODE_CREATE -> BlockCommand.Mode.CREATE;
            default -> throw new IllegalStateException("Unknown dense relationship mode " + modeBits);
        };
    }

    /**
     * Always returns a new array of the requested length, empty for zero; a negative length makes
     * the allocation throw NegativeArraySizeException.
     */
    private static byte[] readBytes(ReadableChannel channel, int length) throws IOException {
        final var bytes = new byte[length];
        if (length > 0) {
            channel.get(bytes, length);
        }
        return bytes;
    }
}
