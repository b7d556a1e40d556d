/*
 * Serializes block commands for V2025_10, adding vector property value records to node and
 * relationship commands, plus vector store create commands. Node commands gain one extra header
 * byte holding size codes for the created and deleted vector record counts, and their data gain
 * two count-prefixed vector record lists. Relationship commands get their own header: a main byte
 * carrying the mode, flags, node id size code and dense/sparse bits, then an optional extended
 * byte and an optional huge-properties byte that also hold vector size codes. Deleted vector
 * records carry a trailing format version byte and created ones do not, so writer and reader must
 * agree on which list is which.
 */
package org.neo4j.internal.blockformat;

import java.io.IOException;
import java.util.List;

import org.neo4j.collection.trackable.HeapTrackingArrayList;
import org.neo4j.collection.trackable.HeapTrackingCollections;
import org.neo4j.common.EntityType;
import org.neo4j.graphdb.Vector;
import org.neo4j.io.fs.ReadableChannel;
import org.neo4j.io.fs.WritableChannel;
import org.neo4j.kernel.KernelVersion;
import org.neo4j.memory.MemoryTracker;
import org.neo4j.values.storable.VectorValue;

public class BlockCommandSerializationV2025_10 extends BlockCommandSerializationV2025_07 {

    public static final BlockCommandSerializationV2025_10 INSTANCE =
            new BlockCommandSerializationV2025_10(KernelVersion.V2025_10);

    /**
     * Number of header bytes readNodeCommandHeaders reads up front; it must equal what
     * writeNodeCommandHeader emits across the superclass and this class, including the vector byte
     * added here.
     */
    private static final int NODE_HEADER_SIZE = 4;

    /**
     * Bit 3 of a vector record's id header: set means the owner is a relationship, clear means a
     * node.
     */
    private static final byte VECTOR_OWNER_TYPE_MASK = 0b1 << 3;

    BlockCommandSerializationV2025_10(KernelVersion kernelVersion) {
        super(kernelVersion);
    }

    @Override
    protected void writeNodeCommandHeader(WritableChannel channel, NodeCommand command) throws IOException {
        super.writeNodeCommandHeader(channel, command);

        // Bits 2-3 hold the created vector count size code and bits 0-1 the deleted one; for
        // example codes 1 and 2 give 0b0110, which is 6.
        int header4 = 0;
        header4 |= intSizeCode(nullSafeSize(command.createdVectorValueRecords)) << 2;
        header4 |= intSizeCode(nullSafeSize(command.deletedVectorValueRecords));
        channel.put((byte) (header4 & 0xFF));
    }

    @Override
    protected void writeNodeCommandData(WritableChannel channel, NodeCommand command) throws IOException {
        super.writeNodeCommandData(channel, command);

        // Created records are written before deleted ones, matching the order in
        // readNodeCommandData, and only the deleted list carries version bytes.
        serializeVectorValueRecordsWithCountHeader(channel, command.createdVectorValueRecords, false);
        serializeVectorValueRecordsWithCountHeader(channel, command.deletedVectorValueRecords, true);
    }

    @Override
    protected BlockByteBuffer readNodeCommandHeaders(ReadableChannel channel, MemoryTracker memoryTracker)
            throws IOException {
        return readNodeCommandHeaders(channel, NODE_HEADER_SIZE, memoryTracker);
    }

    @Override
    protected NodeCommand readNodeCommandData(
            ReadableChannel channel, BlockByteBuffer headers, MemoryTracker memoryTracker) throws IOException {
        var node = super.readNodeCommandData(channel, headers, memoryTracker);

        // This is the last header byte in the buffer, so the superclass must have consumed its own
        // header bytes before this read.
        byte header = headers.get(); // vector property value records header
        // The byte is sign-extended when shifted, but masking with 3 keeps only bits 2-3.
        node.createdVectorValueRecords =
                deserializeVectorValueRecordsWithCountHeader(false, channel, header >>> 2 & 3, memoryTracker);
        node.deletedVectorValueRecords =
                deserializeVectorValueRecordsWithCountHeader(true, channel, header & 3, memoryTracker);

        return node;
    }

    @Override
    protected void writeRelationshipsCommandHeader(WritableChannel channel, RelationshipsCommand command)
            throws IOException {
        int sizeCodeDeletedBig = intSizeCode(nullSafeSize(command.deletedBigValueRecords));
        int sizeCodeCreatedBig = intSizeCode(nullSafeSize(command.createdBigValueRecords));
        int sizeCodeCreatedSparseIdMaps = intSizeCode(nullSafeSize(command.createdSparseIdMaps));
        int sizeCodeCreatedVectors = intSizeCode(nullSafeSize(command.createdVectorValueRecords));
        int sizeCodeDeletedVectors = intSizeCode(nullSafeSize(command.deletedVectorValueRecords));

        // The extended byte is never written for DELETE and is written otherwise only when one of
        // its codes is nonzero; deleted vectors do not count here because their code lives in the
        // huge-properties byte.
        boolean shouldHaveExtendedHeader = command.mode != BlockCommand.Mode.DELETE
                && sizeCodeCreatedBig + sizeCodeDeletedBig + sizeCodeCreatedSparseIdMaps + sizeCodeCreatedVectors > 0;
        boolean hasHugePropertiesDataOrVectorDeletes = hasHugePropertiesDataOrVectorDeletes(command);

        int header = 0;
        switch (command.mode) {
            // CREATE deliberately falls through so it sets 0x40 and then shares UPDATE's flag
            // logic; the reader tests 0x80 before 0x40, so the mode bits never conflict.
            case CREATE:
                header |= RELATIONSHIPS_HEADER_TYPE_CREATE;
            case UPDATE:
                if (shouldHaveExtendedHeader) {
                    header |= RELATIONSHIPS_HEADER_EXTENDED_BIT;
                }
                if (hasHugePropertiesDataOrVectorDeletes) {
                    header |= hasHugePropertiesMask(command.mode);
                }
                break;
            case DELETE:
                header |= RELATIONSHIPS_HEADER_TYPE_DELETE;
                // DELETE has no extended byte, so its deleted-big size code goes into bits 4-5 of
                // the main byte instead.
                header |= sizeCodeDeletedBig << 4;
                if (hasHugePropertiesDataOrVectorDeletes) {
                    header |= hasHugePropertiesMask(command.mode);
                }
                break;
        }
        // Bits 2-3 hold the node id size code, bit 1 marks dense changes and bit 0 sparse changes.
        header |= longSizeCode(command.nodeId) << 2;
        if (command.hasDenseChanges()) {
            header |= RELATIONSHIPS_HEADER_DENSE_BIT;
        }
        if (command.hasSparseChanges()) {
            header |= RELATIONSHIPS_HEADER_SPARSE_BIT;
        }
        channel.put((byte) header);

        // Extended byte layout: bits 6-7 created vectors, bits 4-5 deleted big records (UPDATE
        // only), bits 2-3 created big records, bits 0-1 created sparse id maps.
        if (shouldHaveExtendedHeader) {
            int header1 = 0;
            header1 |= sizeCodeCreatedVectors << 6;
            if (command.mode == BlockCommand.Mode.UPDATE) {
                header1 |= sizeCodeDeletedBig << 4;
            }
            header1 |= sizeCodeCreatedBig << 2;
            header1 |= sizeCodeCreatedSparseIdMaps;
            channel.put((byte) header1);
        }

        // Huge byte layout: bits 6-7 deleted vectors, bits 4-5 deleted huge relationships, bits
        // 2-3 created huge relationships, bits 0-1 huge entity properties; it follows the extended
        // byte, as the reader expects.
        if (hasHugePropertiesDataOrVectorDeletes) {
            int header1 = 0;
            header1 |= sizeCodeDeletedVectors << 6;
            header1 |= intSizeCode(nullSafeSize(command.deletedHugeRelationships)) << 4;
            header1 |= intSizeCode(nullSafeSize(command.createdHugeRelationships)) << 2;
            header1 |= intSizeCode(nullSafeSize(command.hugeEntityProperties));
            channel.put((byte) header1);
        }
    }

    @Override
    protected void writeRelationshipsCommandData(WritableChannel channel, RelationshipsCommand command)
            throws IOException {
        super.writeRelationshipsCommandData(channel, command);

        // The vector lists go after everything the superclass writes; the reader likewise takes
        // them last, after the huge properties.
        serializeVectorValueRecordsWithCountHeader(channel, command.createdVectorValueRecords, false);
        serializeVectorValueRecordsWithCountHeader(channel, command.deletedVectorValueRecords, true);
    }

    protected static boolean hasHugePropertiesDataOrVectorDeletes(RelationshipsCommand command) {
        // && binds tighter than ||, so for CREATE only huge properties data can force the extra
        // byte; the reader likewise treats the deleted vector code as 0 for CREATE.
        return hasHugePropertiesData(command)
                || command.mode != BlockCommand.Mode.CREATE && command.deletedVectorValueRecords != null;
    }

    @Override
    protected RelationshipsCommand readRelationshipsCommand(ReadableChannel channel, MemoryTracker memoryTracker)
            throws IOException {
        byte header = channel.get();

        BlockCommand.Mode mode;
        // 0x80 is tested first, so a DELETE header is recognised whatever the other bits hold;
        // with neither bit set the mode is UPDATE.
        if ((header & RELATIONSHIPS_HEADER_TYPE_DELETE) != 0) {
            mode = BlockCommand.Mode.DELETE;
        } else if ((header & RELATIONSHIPS_HEADER_TYPE_CREATE) != 0) {
            mode = BlockCommand.Mode.CREATE;
        } else {
            mode = BlockCommand.Mode.UPDATE;
        }
        // For DELETE, bit 0x20 is ignored and no extended byte is read.
        boolean hasExtendedHeader = mode != BlockCommand.Mode.DELETE && (header & RELATIONSHIPS_HEADER_EXTENDED_BIT) != 0;
        byte extendedHeader = hasExtendedHeader ? channel.get() : 0;
        boolean hasHugePropertiesDataOrVectorDeletes = (header & hasHugePropertiesMask(mode)) != 0;
        // The optional bytes are read extended first, then huge, which is the order
        // writeRelationshipsCommandHeader puts them.
        byte hugePropertiesDataOrVectorDeletesHeader = hasHugePropertiesDataOrVectorDeletes ? channel.get() : 0;
        int sizeCodeNodeId = (header >> 2) & 3;
        boolean hasDense = (header & RELATIONSHIPS_HEADER_DENSE_BIT) != 0;
        // Sparse data is always read for CREATE and DELETE; only UPDATE consults bit 0.
        boolean hasSparse = mode != BlockCommand.Mode.UPDATE || (header & RELATIONSHIPS_HEADER_SPARSE_BIT) != 0;

        long nodeId = getCompactLong(channel, sizeCodeNodeId);

        // The command's shallow size is charged to the tracker before the command is constructed.
        memoryTracker.allocateHeap(RelationshipsCommand.SHALLOW_SIZE);
        RelationshipsCommand command = new RelationshipsCommand(this, nodeId, mode, memoryTracker);

        // Decode size codes
        int sizeCodeCreatedBig = (extendedHeader >> 2) & 3;
        // The deleted-big code sits in the main byte for DELETE and in the extended byte for
        // UPDATE. In any other case it is 0, which matches the writer never storing it for CREATE.
        byte sizeCodeDeletedBigHeader;
        if (mode == BlockCommand.Mode.DELETE) {
            sizeCodeDeletedBigHeader = header;
        } else if (hasExtendedHeader && mode == BlockCommand.Mode.UPDATE) {
            sizeCodeDeletedBigHeader = extendedHeader;
        } else {
            sizeCodeDeletedBigHeader = 0;
        }
        int sizeCodeDeletedBig = (sizeCodeDeletedBigHeader >> 4) & 3;

        // When no extended byte was read, extendedHeader is 0, so every code derived from it is 0.
        int sizeCodeCreatedSparseIdMaps = extendedHeader & 3;

        int sizeCodeCreatedVectors = (extendedHeader >>> 6) & 3;

        // Read property value records
        int numberCreatedBigPropertyRecords = getCompactInt(channel, sizeCodeCreatedBig);
        // The post-decrement loop runs exactly count times and does nothing for 0.
        while (numberCreatedBigPropertyRecords-- > 0) {
            command.createdBigValueRecord(deserializeBigPropertyValueRecord(false, channel));
        }

        int numberDeletedBigPropertyRecords = getCompactInt(channel, sizeCodeDeletedBig);
        while (numberDeletedBigPropertyRecords-- > 0) {
            command.deletedBigValueRecord(deserializeBigPropertyValueRecord(true, channel));
        }

        // Read sparse ID maps
        if (sizeCodeCreatedSparseIdMaps != 0) {
            int numCreatedSparseIdMaps = getCompactInt(channel, sizeCodeCreatedSparseIdMaps);
            // The list is allocated only when the size code is nonzero, and it is tracked against
            // the command's own memory tracker.
            command.createdSparseIdMaps = HeapTrackingArrayList.newArrayList(command.memoryTracker);
            deserializeRelationshipIdMap(channel, numCreatedSparseIdMaps, command.createdSparseIdMaps);
        }

        // Read relationship data
        if (hasSparse) {
            // The data sections are read in this order: big created, big deleted, sparse id maps,
            // sparse, dense, huge properties, created vectors, deleted vectors.
            deserializeSparseRelationships(channel, command);
        }

        if (hasDense) {
            deserializeDenseRelationships(channel, command, memoryTracker);
        }

        int sizeCodeDeletedVectors = 0;
        if (hasHugePropertiesDataOrVectorDeletes) {
            // The whole huge byte, including bits 6-7, is handed to deserializeHugeProperties; the
            // deleted vector code is forced to 0 for CREATE, mirroring
            // hasHugePropertiesDataOrVectorDeletes.
            sizeCodeDeletedVectors = mode != BlockCommand.Mode.CREATE
                    ? (hugePropertiesDataOrVectorDeletesHeader >>> 6) & 3 : 0;
            deserializeHugeProperties(channel, command, hugePropertiesDataOrVectorDeletesHeader);
        }

        // Read vector property value records
        int numberCreatedVectorPropertyRecord = getCompactInt(channel, sizeCodeCreatedVectors);
        while (numberCreatedVectorPropertyRecord-- > 0) {
            command.createdVectorValueRecord(deserializeVectorValueRecord(false, channel));
        }

        int numberDeletedVectorPropertyRecord = getCompactInt(channel, sizeCodeDeletedVectors);
        while (numberDeletedVectorPropertyRecord-- > 0) {
            command.deletedVectorValueRecord(deserializeVectorValueRecord(true, channel));
        }

        return command;
    }

    protected void serializeVectorValueRecordsWithCountHeader(
            WritableChannel channel, List<VectorPropertyValueRecord> vectorRecords, boolean includeVersion)
            throws IOException {
        // The count is written even when it is zero, and a null list counts as zero, so the reader
        // always finds a count.
        int count = nullSafeSize(vectorRecords);
        putCompactInt(channel, count);
        // This guard keeps a null list from being iterated.
        if (count > 0) {
            for (var record : vectorRecords) {
                serializeVectorValueRecord(channel, record, includeVersion);
            }
        }
    }

    private void serializeVectorValueRecord(WritableChannel channel, VectorPropertyValueRecord record, boolean includeVersion)
            throws IOException {
        int idHeader = 0;
        // Bits 6-7 hold the record id size code, bits 4-5 the owner id size code and bit 3 the
        // owner type; bits 0-2 stay clear.
        idHeader |= longSizeCode(record.id()) << 6;
        idHeader |= longSizeCode(record.ownerId()) << 4;
        idHeader |= (record.ownerType() == EntityType.RELATIONSHIP ? VECTOR_OWNER_TYPE_MASK : 0);
        channel.put((byte) (idHeader & 0xFF));

        int typeHeader = 0;
        var buffer = record.buffer();
        // Bits 6-7 hold the byte length size code and the low bits the coordinate code, which the
        // reader masks with 0x7, so codes must fit in 3 bits.
        typeHeader |= intSizeCode(buffer.limit()) << 6;
        typeHeader |= vectorCoordinateTypeCode(record.idType().coordinate());
        channel.put((byte) (typeHeader & 0xFF));

        putCompactLong(channel, record.id());
        putCompactLong(channel, record.ownerId());
        putCompactInt(channel, buffer.limit());
        // Only the first limit() bytes of the backing array, from index 0, are written as the
        // payload.
        channel.put(buffer.array(), buffer.limit());
        // The asserts enforce that deleted records carry a known format version and created
        // records carry UNKNOWN, since only the deleted list writes this byte.
        if (includeVersion) {
            assert record.specificFormatVersion() != BlockFormatVersion.UNKNOWN.versionByte;
            channel.put(record.specificFormatVersion());
        } else {
            assert record.specificFormatVersion() == BlockFormatVersion.UNKNOWN.versionByte;
        }
    }

    protected HeapTrackingArrayList<VectorPropertyValueRecord> deserializeVectorValueRecordsWithCountHeader(
            boolean useIncludedVersion, ReadableChannel channel, int sizeCode, MemoryTracker memoryTracker)
            throws IOException {
        int numberOfRecords = getCompactInt(channel, sizeCode);

        // Zero yields null rather than an empty list, so an absent list round-trips as null
        // through nullSafeSize on the write side.
        if (numberOfRecords == 0) {
            return null;
        }

        // The list is charged to the given memory tracker.
        var records = HeapTrackingCollections.<VectorPropertyValueRecord>newArrayList(memoryTracker);
        while (numberOfRecords-- > 0) {
            records.add(deserializeVectorValueRecord(useIncludedVersion, channel));
        }
        return records;
    }

    private VectorPropertyValueRecord deserializeVectorValueRecord(boolean useIncludedVersion, ReadableChannel channel)
            throws IOException {
        byte idHeader = channel.get();
        byte typeHeader = channel.get();

        // The byte is sign-extended by the shift, but masking with 3 keeps just the two code bits.
        int sizeCodeId = (idHeader >>> 6) & 3;
        int sizeCodeOwnerId = (idHeader >> 4) & 3;
        EntityType ownerType = (idHeader & VECTOR_OWNER_TYPE_MASK) == 0 ? EntityType.NODE : EntityType.RELATIONSHIP;

        int sizeCodeNumberOfBytes = (typeHeader >>> 6) & 3;
        Vector.CoordinateType coordinateType = vectorCoordinateType((byte) (typeHeader & 0x7));

        long id = getCompactLong(channel, sizeCodeId);
        long ownerId = getCompactLong(channel, sizeCodeOwnerId);
        int bufferSize = getCompactInt(channel, sizeCodeNumberOfBytes);
        // Dimensions are derived from the payload size; for example, with 4 bytes per dimension a
        // 512-byte buffer gives 128, and any remainder is dropped by integer division.
        int dimensions = bufferSize / VectorValue.bytesPerDimension(coordinateType);
        var idType = new VectorStoreIdType(coordinateType, dimensions);
        var buffer = BlockByteBuffer.allocate(bufferSize);
        channel.get(buffer.array(), bufferSize);
        // Without an included version the record gets UNKNOWN, the value
        // serializeVectorValueRecord asserts for created records.
        byte specificFormatVersion = useIncludedVersion ? channel.get() : BlockFormatVersion.UNKNOWN.versionByte;
        return new VectorPropertyValueRecord(
                new VectorPropertyValueRecord.VectorRecordId(idType, id), ownerId, ownerType, specificFormatVersion,
                buffer);
    }

    @Override
    public BlockCommand.VectorStoreCreateCommand readVectorStoreCreateCommand(
            ReadableChannel channel, MemoryTracker memoryTracker) throws IOException {
        // The coordinate byte comes before the int dimensions, mirroring the writer; the command
        // type byte has already been consumed by the caller.
        Vector.CoordinateType coordinate = vectorCoordinateType(channel.get());
        int dimensions = channel.getInt();
        return BlockCommand.VectorStoreCreateCommand.create(this, coordinate, dimensions, memoryTracker);
    }

    @Override
    public void writeVectorStoreCreateCommand(
            WritableChannel channel, BlockCommand.VectorStoreCreateCommand vectorStoreCreateCommand)
            throws IOException {
        channel.put(BlockCommand.BlockCommandType.VECTOR_STORE_CREATE_COMMAND.type());
        channel.put(vectorCoordinateTypeCode(vectorStoreCreateCommand.coordinate));
        channel.putInt(vectorStoreCreateCommand.dimensions);
    }

    /**
     * These codes are persisted and must fit in the low 3 bits of a vector type header;
     * vectorCoordinateType must remain their exact inverse.
     */
    protected byte vectorCoordinateTypeCode(Vector.CoordinateType coordinateType) {
        return switch (coordinateType) {
            case INTEGER8 -> 0;
            case INTEGER16 -> 1;
            case INTEGER32 -> 2;
            case INTEGER64 -> 3;
            case FLOAT32 -> 4;
            case FLOAT64 -> 5;
            default -> throw new IllegalStateException("Unsupported vector coordinate type: " + coordinateType);
        };
    }

    /**
     * An unknown code fails with IllegalStateException, not IOException.
     */
    protected Vector.CoordinateType vectorCoordinateType(byte coordinateType) {
        return switch (coordinateType) {
            case 0 -> Vector.CoordinateType.INTEGER8;
            case 1 -> Vector.CoordinateType.INTEGER16;
            case 2 -> Vector.CoordinateType.INTEGER32;
            case 3 -> Vector.CoordinateType.INTEGER64;
            case 4 -> Vector.CoordinateType.FLOAT32;
            case 5 -> Vector.CoordinateType.FLOAT64;
            default -> throw new IllegalStateException("Unknown vector coordinate type code: " + coordinateType);
        };
    }
}
