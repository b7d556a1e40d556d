/*
 * Converts block-format commands (node and relationship changes, tokens, schema rules, node and
 * relationship counts, upgrades and enrichment) to and from a compact binary layout on
 * WritableChannel and ReadableChannel. Each write method puts a command-type byte, then header
 * bytes whose two-bit fields are size codes or presence flags, then the body fields in the order
 * those headers announce. The read methods here start at the header, so they never read that type
 * byte. Each reader consumes the same headers and fields in the same order, so any change to one
 * side must be mirrored on the other. Numbers go through the inherited compact int and long
 * helpers, chosen by their size codes, and sorted sequences are stored as deltas.
 */
package org.neo4j.internal.blockformat;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;

import org.eclipse.collections.api.PrimitiveIterable;
import org.eclipse.collections.api.iterator.LongIterator;
import org.eclipse.collections.impl.list.mutable.FastList;
import org.neo4j.collection.trackable.HeapTrackingArrayList;
import org.neo4j.collection.trackable.HeapTrackingCollections;
import org.neo4j.collection.trackable.HeapTrackingIntArrayList;
import org.neo4j.collection.trackable.HeapTrackingLongArrayList;
import org.neo4j.internal.kernel.api.exceptions.schema.MalformedSchemaRuleException;
import org.neo4j.internal.schema.SchemaRule;
import org.neo4j.internal.schema.SchemaRuleMapifier;
import org.neo4j.io.fs.ReadableChannel;
import org.neo4j.io.fs.WritableChannel;
import org.neo4j.kernel.KernelVersion;
import org.neo4j.memory.EmptyMemoryTracker;
import org.neo4j.memory.MemoryTracker;
import org.neo4j.storageengine.api.enrichment.Enrichment;
import org.neo4j.string.UTF8;
import org.neo4j.token.api.NamedToken;
import org.neo4j.values.storable.BooleanValue;
import org.neo4j.values.storable.DoubleArray;
import org.neo4j.values.storable.IntArray;
import org.neo4j.values.storable.IntValue;
import org.neo4j.values.storable.LongValue;
import org.neo4j.values.storable.StringArray;
import org.neo4j.values.storable.TextValue;
import org.neo4j.values.storable.Value;
import org.neo4j.values.storable.ValueGroup;
import org.neo4j.values.storable.Values;
import org.neo4j.wal.entry.LogFormat;

/**
 * Most methods and flag constants are protected, so a subclass can reuse this layout and override
 * single steps. The read and write half of every command must still stay byte-for-byte symmetric.
 */
public class BlockCommandSerializationV5_14 extends BlockCommandSerialization {

    /**
     * All of these instances share the same layout and version customizations. Only the kernel
     * version handed to the superclass differs; readUpgradeCommand compares against it and
     * Enrichment.Read.deserialize receives it.
     */
    public static final BlockCommandSerializationV5_14 INSTANCE = new BlockCommandSerializationV5_14(KernelVersion.V5_14);
    public static final BlockCommandSerializationV5_14 V5_15_INSTANCE = new BlockCommandSerializationV5_14(KernelVersion.V5_15);
    public static final BlockCommandSerializationV5_14 V5_18_INSTANCE = new BlockCommandSerializationV5_14(KernelVersion.V5_18);
    public static final BlockCommandSerializationV5_14 V5_19_INSTANCE = new BlockCommandSerializationV5_14(KernelVersion.V5_19);
    public static final BlockCommandSerializationV5_14 V5_20_INSTANCE = new BlockCommandSerializationV5_14(KernelVersion.V5_20);
    public static final BlockCommandSerializationV5_14 V5_22_INSTANCE = new BlockCommandSerializationV5_14(KernelVersion.V5_22);
    public static final BlockCommandSerializationV5_14 V5_23_INSTANCE = new BlockCommandSerializationV5_14(KernelVersion.V5_23);
    public static final BlockCommandSerializationV5_14 V5_25_INSTANCE = new BlockCommandSerializationV5_14(KernelVersion.V5_25);
    public static final BlockCommandSerializationV5_14 V2025_04_INSTANCE = new BlockCommandSerializationV5_14(KernelVersion.V2025_04);

    /**
     * Node commands begin with exactly three header bytes, read in one go into a buffer before the
     * body; readNodeCommandData takes them one by one.
     */
    private static final int NODE_HEADER_SIZE = 3;

    /**
     * These are bits of the first relationships-command header byte. Bit 7 marks DELETE and bit 6
     * marks CREATE, with neither meaning UPDATE; bits 2–3 hold the node id size code and bits 1
     * and 0 flag dense and sparse sections. Bits 4–6 are reused per mode, as hasHugePropertiesMask
     * and readRelationshipsCommand show.
     */
    protected static final int RELATIONSHIPS_HEADER_TYPE_CREATE = 0b01000000;
    protected static final int RELATIONSHIPS_HEADER_TYPE_DELETE = 0b10000000;
    protected static final int RELATIONSHIPS_HEADER_EXTENDED_BIT = 0b00100000;
    protected static final int RELATIONSHIPS_HEADER_DENSE_BIT = 0b00000010;
    protected static final int RELATIONSHIPS_HEADER_SPARSE_BIT = 0b00000001;

    /**
     * This is the first byte written before an xd record body. Bit 7 flags that the record was
     * created and the low seven bits carry its id size, so an id size must fit in 0–127, which
     * serializeXdIfPresent asserts.
     */
    private static final int X1XD_FLAG_XD_CREATED = 1 << 7;
    protected static final int X1XD_MASK_XD_ID_SIZE = 0b01111111;

    /**
     * This is the first node header byte. Bits 0–1 are the node id size code, and the flags below
     * mark which optional body sections follow. The command mode is never written;
     * readNodeCommandData derives it from the labels, properties and x1 flags.
     */
    protected static final int NODE_H1_FLAG_HAS_XD_ID = 1 << 7;
    protected static final int NODE_H1_FLAG_HAS_INDEX_DATA = 1 << 6;
    protected static final int NODE_H1_FLAG_PROPERTIES_CHANGED = 1 << 5;
    protected static final int NODE_H1_FLAG_LABELS_CHANGED = 1 << 4;
    protected static final int NODE_H1_FLAG_HAS_XD = 1 << 3;
    protected static final int NODE_H1_FLAG_HAS_X1 = 1 << 2;

    /**
     * This is the third node header byte. Bits 0–1 are the size code of the huge property count
     * and bits 2–5 are plain booleans copied onto the command. Bits 6–7 announce whether the added
     * and removed huge label arrays follow.
     */
    protected static final int NODE_H3_FLAG_HAD_HUGE_PROPERTIES = 1 << 2;
    protected static final int NODE_H3_FLAG_HAS_HUGE_PROPERTIES = 1 << 3;
    protected static final int NODE_H3_FLAG_HAD_HUGE_LABELS = 1 << 4;
    protected static final int NODE_H3_FLAG_HAS_HUGE_LABELS = 1 << 5;
    protected static final int NODE_H3_FLAG_HAS_ADDED_HUGE_LABELS = 1 << 6;
    protected static final int NODE_H3_FLAG_HAS_REMOVED_HUGE_LABELS = 1 << 7;

    /**
     * These are type tags for schema rule values; each tag is followed by its payload as written
     * by writeSchemaRuleValue. readSchemaRuleValue throws UnsupportedOperationException for any
     * tag not listed here.
     */
    private static final byte SCHEMA_VALUE_TYPE_STRING = 1;
    private static final byte SCHEMA_VALUE_TYPE_BOOLEAN = 2;
    private static final byte SCHEMA_VALUE_TYPE_INT = 3;
    private static final byte SCHEMA_VALUE_TYPE_LONG = 4;
    private static final byte SCHEMA_VALUE_TYPE_INT_ARRAY = 5;
    private static final byte SCHEMA_VALUE_TYPE_DOUBLE_ARRAY = 6;
    private static final byte SCHEMA_VALUE_TYPE_STRING_ARRAY = 7;

    /**
     * This is the same for every instance regardless of kernel version: relationship property
     * offload is supported and the other value features are not.
     */
    private final GraphUpdates.VersionCustomizations versionCustomizations;

    BlockCommandSerializationV5_14(KernelVersion kernelVersion) {
        super(kernelVersion);
        // The object is built once per instance, and versionCustomizations() always hands out this
        // same object.
        this.versionCustomizations = new GraphUpdates.VersionCustomizations() {
            @Override
            public boolean supportsRelationshipPropertiesDataOffload() {
                return true;
            }

            @Override
            public boolean supportsIdenticalPropertyValueTracking() {
                return false;
            }

            @Override
            public boolean supportsUUIDValueType() {
                return false;
            }

            @Override
            public boolean supportsVectorArrayValueType() {
                return false;
            }

            @Override
            public boolean supportsFloat16VectorValueType() {
                return false;
            }
        };
    }

    /**
     * Reads the length as one signed byte, followed by that many bytes. serializeX1IfPresent
     * asserts at most 127, so the length never reads back negative. Callers invoke this only when
     * their header flags x1 as present.
     */
    static void deserializeX1(X1XdCommand into, ReadableChannel channel) throws IOException {
        byte size = channel.get();
        into.x1 = new byte[size];
        channel.get(into.x1, size);
    }

    /**
     * When hasXd is false, only the already read id is kept, as unchangedXdId, and no record bytes
     * are read. Otherwise the layout mirrors serializeXdIfPresent: a byte with the created flag
     * and id size, a two-byte short length, then the data bytes wrapped in a fresh buffer.
     */
    private static void deserializeXdRecord(X1XdCommand into, ReadableChannel channel, boolean hasXd, long xdId) throws IOException {
        if (hasXd) {
            int firstXdHeaderByte = channel.get() & 0xFF;
            int xdIdSize = firstXdHeaderByte & X1XD_MASK_XD_ID_SIZE;
            short dataLength = channel.getShort();
            BlockByteBuffer data = BlockByteBuffer.wrap(new byte[dataLength]);
            channel.get(data.array(), dataLength);
            into.xd = new DynamicRecord(xdId, xdIdSize, true, data);
            into.xdCreated = (firstXdHeaderByte & X1XD_FLAG_XD_CREATED) != 0;
        } else {
            into.unchangedXdId = xdId;
        }
    }

    /**
     * Writes an int count and one int per label, with no presence marker of its own; bits 6 and 7
     * of node header3 carry that. A null array writes nothing, while an empty array writes a zero
     * count and reads back as an empty array.
     */
    protected static void serializeHugeLabels(WritableChannel channel, int[] labels) throws IOException {
        if (labels != null) {
            channel.putInt(labels.length);
            for (int label : labels) {
                channel.putInt(label);
            }
        }
    }

    /**
     * These overloads let writers treat a missing section and an empty one alike, so size codes
     * and counts come out as zero for both.
     */
    static int nullSafeSize(byte[] array) {
        return array != null ? array.length : 0;
    }

    static int nullSafeSize(int[] array) {
        return array != null ? array.length : 0;
    }

    static int nullSafeSize(Collection<?> collection) {
        return collection != null ? collection.size() : 0;
    }

    static int nullSafeSize(PrimitiveIterable iterable) {
        return iterable != null ? iterable.size() : 0;
    }

    static int nullSafeSize(HeapTrackingIntArrayList iterable) {
        return iterable != null ? iterable.size() : 0;
    }

    /**
     * A zero length stands for an absent value: the writer puts nothing for a null value while its
     * header holds the size code of zero, and that must read back as length 0. A present but empty
     * array therefore also comes back as null.
     */
    static byte[] deserializeHugePropertyValue(ReadableChannel channel, int sizeCode) throws IOException {
        int valueLength = getCompactInt(channel, sizeCode);
        if (valueLength == 0) {
            return null;
        }
        byte[] value = new byte[valueLength];
        channel.get(value, valueLength);
        return value;
    }

    /**
     * Writes only the compact length and the bytes. The size code of the length goes into the
     * caller's header byte, which is how the reader knows how many length bytes to expect.
     */
    static void serializeHugePropertyValue(WritableChannel channel, byte[] value) throws IOException {
        if (value != null) {
            putCompactInt(channel, value.length);
            channel.put(value, value.length);
        }
    }

    /**
     * Header bits 0–1 and 2–3 are the size codes of the change and delete counts. When both are
     * zero the writer had no entries, and null is returned instead of an empty IndexData. Changes
     * are read before deletes, matching serializeSparseRelationshipsIndexData.
     */
    static RelationshipsCommand.IndexData deserializeSparseRelationshipsIndexData(ReadableChannel channel) throws IOException {
        byte header = channel.get();
        int sizeCodeNumChanges = header & 0b11;
        int sizeCodeNumDeletes = header >> 2 & 0b11;
        if (sizeCodeNumChanges == 0 && sizeCodeNumDeletes == 0) {
            // No index data at all
            return null;
        }

        int numChanges = getCompactInt(channel, sizeCodeNumChanges);
        int numDeletes = getCompactInt(channel, sizeCodeNumDeletes);
        RelationshipsCommand.IndexData indexData = new RelationshipsCommand.IndexData();
        indexData.changes = deserializeSparseRelationshipsIndexDataChanges(channel, numChanges);
        indexData.deletes = deserializeSparseRelationshipsIndexDataDeletes(channel, numDeletes);
        return indexData;
    }

    /**
     * Each index is delta-coded against the previous index plus one, starting from -1, so
     * consecutive indexes cost a delta of zero. For example, indexes 0, 1 and 5 are stored as
     * deltas 0, 0 and 3.
     */
    private static FastList<RelationshipsCommand.IndexData.Change> deserializeSparseRelationshipsIndexDataChanges(
            ReadableChannel channel, int num) throws IOException {
        FastList<RelationshipsCommand.IndexData.Change> changes = new FastList<>(num);
        int index = -1;
        while (num-- > 0) {
            byte header = channel.get();
            int sizeCodeIndexDelta = header & 0b11;
            int indexDelta = getCompactInt(channel, sizeCodeIndexDelta);
            index += 1 + indexDelta;
            // Bit 7 marks an entry with neither values nor unchanged keys. Bits 2–5 then hold a
            // repeat count minus one; the writer leaves them clear, so each such header yields
            // exactly one entry.
            if ((header & 0x80) != 0) {
                int numInSequence = ((header >>> 2) & 0xF) + 1;
                while (numInSequence-- > 0) {
                    changes.add(new RelationshipsCommand.IndexData.Change(index, null, null));
                }
            } else {
                // Otherwise bits 2–3 and 4–5 are size codes for the values length and the
                // unchanged key array. A code of zero means that part is absent and stays null.
                int sizeCodeProperties = (header >>> 2) & 0b11;
                int sizeCodeUnchanged = (header >>> 4) & 0b11;
                byte[] properties = null;
                int[] unchangedKeys = null;
                if (sizeCodeProperties != 0) {
                    int sizeProperties = getCompactInt(channel, sizeCodeProperties);
                    properties = new byte[sizeProperties];
                    channel.get(properties, sizeProperties);
                }
                if (sizeCodeUnchanged != 0) {
                    unchangedKeys = readSortedIntArray(channel, sizeCodeUnchanged);
                }

                changes.add(new RelationshipsCommand.IndexData.Change(index, properties, unchangedKeys));
            }
        }
        return changes;
    }

    /**
     * Each delete is stored relative to the previous one as three deltas plus an optional values
     * block. The header fields sit at bits 0–1 (type), 2–3 (other node), 4–5 (internal id) and 6–7
     * (values length). A non-zero type code resets the other-node and internal running values, and
     * a non-zero other-node code resets the internal one, mirroring the writer's resets.
     */
    static FastList<RelationshipsCommand.IndexData.Delete> deserializeSparseRelationshipsIndexDataDeletes(
            ReadableChannel channel, int num) throws IOException {
        FastList<RelationshipsCommand.IndexData.Delete> deletes = new FastList<>(num);
        int type = 0;
        long other = 0;
        long internal = 0;
        while (num-- > 0) {
            byte header = channel.get();
            int sizeCodeTypeDelta = header & 0b11;
            int sizeCodeOtherDelta = (header >> 2) & 0b11;
            int sizeCodeInternalDelta = (header >> 4) & 0b11;
            int sizeCodeValuesSize = (header >> 6) & 0b11;
            // Take deletes (type, other, internal) of (1,10,5), (1,10,7), (1,12,3) and (2,4,9).
            // The writer stores type deltas 1,0,0,1, other deltas 10,0,2,4 and internal deltas
            // 5,2,3,9. The format relies on a zero delta getting size code zero and no bytes,
            // which leaves the running value unchanged.
            if (sizeCodeTypeDelta != 0) {
                type += getCompactInt(channel, sizeCodeTypeDelta);
                other = 0;
                internal = 0;
            }
            if (sizeCodeOtherDelta != 0) {
                other += getCompactLong(channel, sizeCodeOtherDelta);
                internal = 0;
            }
            if (sizeCodeInternalDelta != 0) {
                internal += getCompactLong(channel, sizeCodeInternalDelta);
            }

            byte[] values = null;
            if (sizeCodeValuesSize != 0) {
                int size = getCompactInt(channel, sizeCodeValuesSize);
                values = new byte[size];
                channel.get(values, size);
            }
            deletes.add(new RelationshipsCommand.IndexData.Delete(type, other, internal, values));
        }
        return deletes;
    }

    /**
     * Each entry has a header with the relationship id size code in bits 4–5, the type code in
     * bits 2–3 and the other node id code in bits 0–1, followed by those three values. Entries are
     * appended to ids in stream order. The id shift is unmasked but still yields 0–3, because
     * serializeRelationshipIdMap never sets bits 6–7.
     */
    protected static void deserializeRelationshipIdMap(
            ReadableChannel channel, int num, HeapTrackingArrayList<RelationshipsCommand.IdMap> ids)
            throws IOException {
        while (num-- > 0) {
            byte header = channel.get();
            int sizeCodeRelationshipId = header >> 4;
            int sizeCodeType = (header >> 2) & 0b11;
            int sizeCodeOtherNodeId = header & 0b11;
            long relationshipId = getCompactLong(channel, sizeCodeRelationshipId);
            int type = getCompactInt(channel, sizeCodeType);
            long otherNodeId = getCompactLong(channel, sizeCodeOtherNodeId);
            ids.add(new RelationshipsCommand.IdMap(relationshipId, otherNodeId, type));
        }
    }

    /**
     * The body is: the header byte, one raw byte of id size, the compact id, the compact buffer
     * length, the buffer's first limit() bytes, and then a version byte only when includeVersion
     * is set. Callers pass false for created records and true for deleted ones.
     * deserializeBigPropertyValueRecord must get the same flag, or every later field shifts by one
     * byte.
     */
    static void serializeBigPropertyValueRecord(
            WritableChannel channel, BigPropertyValueRecord record, boolean includeVersion) throws IOException {
        /*
         * One header byte with two fields: the size codes of the id and of the buffer length
         */
        byte idHeader = (byte) longSizeCode(record.id());
        idHeader |= intSizeCode(record.buffer().limit()) << 2;
        channel.put(idHeader);
        channel.put((byte) record.idSize());
        putCompactLong(channel, record.id());
        putCompactInt(channel, record.buffer().limit());
        channel.put(record.buffer().array(), record.buffer().limit());
        // The assertions tie the flag to the record. A versioned write needs a known version byte,
        // and an unversioned write must hold UNKNOWN, which is what the reader substitutes when no
        // byte is stored.
        if (includeVersion) {
            assert record.specificFormatVersion() != BlockFormatVersion.UNKNOWN.versionByte;
            channel.put(record.specificFormatVersion());
        } else {
            assert record.specificFormatVersion() == BlockFormatVersion.UNKNOWN.versionByte;
        }
    }

    /**
     * The count is always written, even for a null or empty list, because readers always read it
     * with the size code from the header. That code is computed from the same nullSafeSize, so the
     * two agree.
     */
    static void serializeBigPropertyValueRecordsWithCountHeader(
            WritableChannel channel, List<BigPropertyValueRecord> bigValueRecords, boolean includeVersion)
            throws IOException {
        int count = nullSafeSize(bigValueRecords);
        putCompactInt(channel, count);
        if (count > 0) {
            for (BigPropertyValueRecord record : bigValueRecords) {
                serializeBigPropertyValueRecord(channel, record, includeVersion);
            }
        }
    }

    /**
     * Mirrors serializeBigPropertyValueRecord: bits 0–1 of the first byte size the id and bits 2–3
     * size the buffer length. The second byte is the id size, read unsigned as 0–255. The buffer
     * is a fresh array of exactly the stored length.
     */
    static BigPropertyValueRecord deserializeBigPropertyValueRecord(boolean useIncludedVersion, ReadableChannel channel)
            throws IOException {
        byte idHeader = channel.get();
        int idSize = channel.get() & 0xFF;
        long id = getCompactLong(channel, idHeader & 0b11);
        int bufferSize = getCompactInt(channel, idHeader >>> 2 & 0b11);
        BlockByteBuffer buffer = BlockByteBuffer.wrap(new byte[bufferSize]);
        channel.get(buffer.array(), bufferSize);
        byte specificFormatVersion =
                useIncludedVersion ? channel.get() : BlockFormatVersion.UNKNOWN.versionByte;
        return new BigPropertyValueRecord(id, idSize, specificFormatVersion, buffer);
    }

    /**
     * Returns null rather than an empty list when the count is zero, so a command written with an
     * empty list reads back with null. The list is charged to EmptyMemoryTracker, not to the
     * command's tracker.
     */
    static HeapTrackingArrayList<BigPropertyValueRecord> deserializeBigPropertyValueRecordsWithCountHeader(
            boolean useIncludedVersion, ReadableChannel channel, int sizeCode) throws IOException {
        int num = getCompactInt(channel, sizeCode);
        if (num == 0) {
            return null;
        }

        HeapTrackingArrayList<BigPropertyValueRecord> records = HeapTrackingCollections.newArrayList(EmptyMemoryTracker.INSTANCE);
        while (num-- > 0) {
            records.add(deserializeBigPropertyValueRecord(useIncludedVersion, channel));
        }
        return records;
    }

    /**
     * A string is an int byte length followed by its UTF-8 bytes. deserializeString reads the same
     * layout and allocates an array of the stored length.
     */
    protected static void serializeString(WritableChannel channel, String string) throws IOException {
        byte[] data = UTF8.encode(string);
        channel.putInt(data.length);
        channel.put(data, data.length);
    }

    private static String deserializeString(ReadableChannel channel) throws IOException {
        byte[] stringBytes = new byte[channel.getInt()];
        channel.get(stringBytes, stringBytes.length);
        return UTF8.decode(stringBytes);
    }

    /**
     * A token is the int id first and then the name string, the order serializeNamedToken writes.
     */
    static NamedToken deserializeNamedToken(ReadableChannel channel) throws IOException {
        int id = channel.getInt();
        return new NamedToken(deserializeString(channel), id);
    }

    /**
     * Reads one tag byte and its payload in the layout written by writeSchemaRuleValue. Arrays
     * carry an int element count, doubles travel as their raw long bits, and a boolean is true for
     * any non-zero byte.
     */
    protected Value readSchemaRuleValue(ReadableChannel channel) throws IOException {
        byte type = channel.get();

        Value value;
        switch (type) {
            case SCHEMA_VALUE_TYPE_STRING:
                value = Values.stringValue(deserializeString(channel));
                break;
            case SCHEMA_VALUE_TYPE_BOOLEAN:
                byte booleanValue = channel.get();
                value = Values.booleanValue(booleanValue != 0);
                break;
            case SCHEMA_VALUE_TYPE_INT:
                value = Values.intValue(channel.getInt());
                break;
            case SCHEMA_VALUE_TYPE_LONG:
                value = Values.longValue(channel.getLong());
                break;
            case SCHEMA_VALUE_TYPE_INT_ARRAY:
                int intArrayLength = channel.getInt();
                int[] intArray = new int[intArrayLength];
                for (int i = 0; i < intArrayLength; i++) {
                    intArray[i] = channel.getInt();
                }
                value = Values.intArray(intArray);
                break;
            case SCHEMA_VALUE_TYPE_DOUBLE_ARRAY:
                int doubleArrayLength = channel.getInt();
                double[] doubleArray = new double[doubleArrayLength];
                for (int i = 0; i < doubleArrayLength; i++) {
                    doubleArray[i] = Double.longBitsToDouble(channel.getLong());
                }
                value = Values.doubleArray(doubleArray);
                break;
            case SCHEMA_VALUE_TYPE_STRING_ARRAY:
                int stringArrayLength = channel.getInt();
                String[] stringArray = new String[stringArrayLength];
                for (int i = 0; i < stringArrayLength; i++) {
                    stringArray[i] = deserializeString(channel);
                }
                value = Values.stringArray(stringArray);
                break;
            default:
                throw new UnsupportedOperationException("Unknown type " + type);
        }

        return value;
    }

    /**
     * For each property, writes a header byte with the key size code in bits 0–1 and the before
     * and after length codes in bits 2–3 and 4–5, then the key and each value present. The count
     * is not written here; writeNodeCommandData puts it first.
     */
    protected static void serializeHugeNodeProperties(WritableChannel channel, List<X1XdCommand.HugeEntityProperty> properties)
            throws IOException {
        if (properties != null) {
            for (X1XdCommand.HugeEntityProperty property : properties) {
                int propertyKeySizeCode = intSizeCode(property.key());
                byte hugePropertyHeader = (byte) propertyKeySizeCode;
                byte[] before = property.beforeValue();
                byte[] after = property.afterValue();
                hugePropertyHeader |= intSizeCode(nullSafeSize(before)) << 2;
                hugePropertyHeader |= intSizeCode(nullSafeSize(after)) << 4;
                channel.put(hugePropertyHeader);

                putCompactInt(channel, property.key());
                serializeHugePropertyValue(channel, before);
                serializeHugePropertyValue(channel, after);
            }
        }
    }

    /**
     * The count size code comes from bits 0–1 of node header3 and is non-zero whenever this is
     * called. Each property repeats the header layout of serializeHugeNodeProperties, and a zero
     * length code makes that side null.
     */
    protected static void deserializeHugeNodeProperties(
            ReadableChannel channel, NodeCommand node, int numHugeNodePropertiesSizeCode) throws IOException {
        int numHugeNodeProperties = getCompactInt(channel, numHugeNodePropertiesSizeCode);
        for (int i = 0; i < numHugeNodeProperties; i++) {
            byte hugePropertyHeader = channel.get();
            int key = getCompactInt(channel, hugePropertyHeader & 0b11);
            byte[] beforeValue = deserializeHugePropertyValue(channel, hugePropertyHeader >>> 2 & 0b11);
            byte[] afterValue = deserializeHugePropertyValue(channel, hugePropertyHeader >>> 4 & 0b11);
            node.addHugeNodeProperty(key, beforeValue, afterValue);
        }
    }

    // Command writing and reading

    @Override
    protected RelationshipsCommand readRelationshipsCommand(ReadableChannel channel, MemoryTracker memoryTracker)
            throws IOException {
        // The mode comes from bit 7 (DELETE) and bit 6 (CREATE); with neither set it is UPDATE.
        byte header = channel.get();
        BlockCommand.Mode mode = (header & RELATIONSHIPS_HEADER_TYPE_DELETE) != 0
                ? BlockCommand.Mode.DELETE
                : (header & RELATIONSHIPS_HEADER_TYPE_CREATE) != 0 ? BlockCommand.Mode.CREATE : BlockCommand.Mode.UPDATE;

        int sizeCodeNodeId = (header >> 2) & 0b11;
        boolean hasDense = (header & RELATIONSHIPS_HEADER_DENSE_BIT) != 0;
        boolean hasSparse = (header & RELATIONSHIPS_HEADER_SPARSE_BIT) != 0;

        // Counts a mode cannot carry stay at size code zero and read as zero. DELETE has no
        // extended header, so its created big records and created sparse id maps are never read,
        // and CREATE never reads deleted big records. The writer's data must be empty in those
        // slots.
        int sizeCodeCreatedBig = 0;
        int sizeCodeDeletedBig = mode == BlockCommand.Mode.DELETE ? (header >> 4) & 0b11 : 0;
        int sizeCodeCreatedSparseIdMaps = 0;

        if (mode != BlockCommand.Mode.DELETE) {
            // this header only exists if mode isn't delete
            if ((header & RELATIONSHIPS_HEADER_EXTENDED_BIT) != 0) {
                byte extendedHeader = channel.get();
                sizeCodeCreatedBig = (extendedHeader >> 2) & 0b11;
                sizeCodeCreatedSparseIdMaps = extendedHeader & 0b11;
                sizeCodeDeletedBig = mode == BlockCommand.Mode.UPDATE ? (extendedHeader >> 4) & 0b11 : 0;
            }
        }

        // The huge-properties flag sits at a mode-dependent bit, because DELETE uses bits 4–5 for
        // the deleted big count. Its own header byte comes before the node id.
        boolean hasHugePropertiesData = (header & hasHugePropertiesMask(mode)) != 0;
        byte hugePropertiesDataHeader = 0;
        if (hasHugePropertiesData) {
            hugePropertiesDataHeader = channel.get();
        }

        long nodeId = getCompactLong(channel, sizeCodeNodeId);
        // Charges the command's shallow size to the caller's tracker before creating it. The
        // command keeps that tracker for its own lists.
        memoryTracker.allocateHeap(RelationshipsCommand.SHALLOW_SIZE);
        RelationshipsCommand command = new RelationshipsCommand(this, nodeId, mode, memoryTracker);
        // The body order here must match writeRelationshipsCommandData exactly: node id, created
        // big records, deleted big records, created sparse id maps, sparse section, dense section,
        // huge data. Created big records carry no version byte and deleted ones do.
        int numCreatedBig = getCompactInt(channel, sizeCodeCreatedBig);
        while (numCreatedBig-- > 0) {
            command.createdBigValueRecord(deserializeBigPropertyValueRecord(false, channel));
        }
        int numDeletedBig = getCompactInt(channel, sizeCodeDeletedBig);
        while (numDeletedBig-- > 0) {
            command.deletedBigValueRecord(deserializeBigPropertyValueRecord(true, channel));
        }
        // Created sparse id maps have no count unless the extended header gave a non-zero code, so
        // the count read is guarded by it. writeRelationshipsCommandData likewise writes the count
        // only when it is non-zero.
        if (sizeCodeCreatedSparseIdMaps != 0) {
            int numCreatedSparseIdMaps = getCompactInt(channel, sizeCodeCreatedSparseIdMaps);
            command.createdSparseIdMaps = HeapTrackingArrayList.newArrayList(command.memoryTracker);
            deserializeRelationshipIdMap(channel, numCreatedSparseIdMaps, command.createdSparseIdMaps);
        }
        if (hasSparse) {
            deserializeSparseRelationships(channel, command);
        }
        if (hasDense) {
            deserializeDenseRelationships(channel, command, memoryTracker);
        }
        if (hasHugePropertiesData) {
            deserializeHugeProperties(channel, command, hugePropertiesDataHeader);
        }
        return command;
    }

    /**
     * The shared header gives the property count in bits 0–1 and the created and deleted huge
     * relationship counts in bits 2–3 and 4–5. Properties come first, each with its relationship
     * id size code in bits 6–7, and then the two long lists.
     */
    protected static void deserializeHugeProperties(ReadableChannel channel, RelationshipsCommand command, byte header)
            throws IOException {
        int numHugeProperties = getCompactInt(channel, header & 0b11);
        for (int i = 0; i < numHugeProperties; i++) {
            byte hugePropertyHeader = channel.get();
            long relationshipId = getCompactLong(channel, hugePropertyHeader >>> 6 & 0b11);
            int key = getCompactInt(channel, hugePropertyHeader & 0b11);
            byte[] beforeValue = deserializeHugePropertyValue(channel, hugePropertyHeader >>> 2 & 0b11);
            byte[] afterValue = deserializeHugePropertyValue(channel, hugePropertyHeader >>> 4 & 0b11);

            command.addHugeRelationshipProperty(relationshipId, key, beforeValue, afterValue);
        }

        command.createdHugeRelationships = deserializeLongList(channel, (header >> 2) & 0b11, command.memoryTracker);
        command.deletedHugeRelationships = deserializeLongList(channel, (header >> 4) & 0b11, command.memoryTracker);
    }

    /**
     * A zero count yields null instead of an empty list. Otherwise each value is a fixed
     * eight-byte long, read into a list presized to the count and charged to the given tracker.
     */
    private static HeapTrackingLongArrayList deserializeLongList(
            ReadableChannel channel, int sizeCode, MemoryTracker memoryTracker) throws IOException {
        int num = getCompactInt(channel, sizeCode);
        if (num == 0) {
            return null;
        }
        HeapTrackingLongArrayList values = HeapTrackingLongArrayList.newLongArrayList(num, memoryTracker);
        for (int i = 0; i < num; i++) {
            values.add(channel.getLong());
        }
        return values;
    }

    /**
     * The first header byte holds size codes for the relationship id (bits 0–1), other node id
     * (2–3) and type delta (4–5), plus mode bits (6–7). The second holds bit 7 outgoing, bit 6
     * index data, and codes for the data length (0–1), index values (2–3) and unchanged keys
     * (4–5). The type is the delta added to previousType.
     */
    protected RelationshipsCommand.DenseRelationship deserializeDenseRelationship(ReadableChannel channel, int previousType)
            throws IOException {
        byte header1 = channel.get();
        byte header2 = channel.get();
        boolean outgoing = (header2 & 0b10000000) != 0;
        long relationshipId = getCompactLong(channel, header1 & 0b11);
        long otherNodeId = getCompactLong(channel, header1 >>> 2 & 0b11);
        int typeDelta = getCompactInt(channel, header1 >>> 4 & 0b11);
        int type = previousType + typeDelta;
        int modeBits = header1 >>> 6 & 0b11;
        BlockCommand.Mode mode = null;
        // Mode bits 0, 1 and 3 map to DELETE, UPDATE and CREATE, as serializeDenseRelationship
        // writes them. The value 2 is never written and trips the assertion.
        switch (modeBits) {
            case 0:
                mode = BlockCommand.Mode.DELETE;
                break;
            case 1:
                mode = BlockCommand.Mode.UPDATE;
                break;
            case 3:
                mode = BlockCommand.Mode.CREATE;
                break;
            default:
                assert false;
        }
        assert mode != null;

        byte[] data = null;
        RelationshipsCommand.DenseRelationship.IndexData indexData = null;
        byte[] indexValues;
        int indexValuesLength;
        int[] unchangedKeys;

        // A data code of 0b11 is the offload marker, not a size: no length or data bytes follow
        // and propertiesOffloaded is set. Otherwise the code sizes the length, and a length of
        // zero leaves data null.
        int dataLengthAndOffloadMarker = header2 & 0b11;
        boolean propertiesOffloaded = dataLengthAndOffloadMarker == 0b11;
        int dataLength = !propertiesOffloaded ? getCompactInt(channel, dataLengthAndOffloadMarker) : 0;
        if (dataLength > 0) {
            data = new byte[dataLength];
            channel.get(data, dataLength);
        }

        // Index values and unchanged keys are read whenever their codes are non-zero, but they
        // become IndexData only when bit 6 is set. The writer fills these codes only when
        // IndexData was present.
        indexValuesLength = getCompactInt(channel, header2 >>> 2 & 0b11);
        indexValues = null;
        if (indexValuesLength > 0) {
            indexValues = new byte[indexValuesLength];
            channel.get(indexValues, indexValuesLength);
        }
        int indexUnchangedSizeCode = header2 >>> 4 & 0b11;
        unchangedKeys = null;
        if (indexUnchangedSizeCode != 0) {
            unchangedKeys = readSortedIntArray(channel, indexUnchangedSizeCode);
        }
        if ((header2 & 0b1000000) != 0) {
            indexData = new RelationshipsCommand.DenseRelationship.IndexData(indexValues, unchangedKeys);
        }

        return new RelationshipsCommand.DenseRelationship(
                type,
                otherNodeId,
                relationshipId,
                outgoing,
                mode,
                false,
                /*
                 No new long records in this version so set all those fields to false/null.
                 */
                data,
                propertiesOffloaded,
                null,
                false,
                indexData);
    }

    /**
     * A non-null but empty created or deleted list still switches the section on. It is then
     * written with a zero count and reads back as null.
     */
    protected static boolean hasHugePropertiesData(RelationshipsCommand command) {
        return nullSafeSize(command.hugeEntityProperties) > 0
                || command.createdHugeRelationships != null
                || command.deletedHugeRelationships != null;
    }

    /**
     * In DELETE mode bit 6 is free, since the reader checks the DELETE bit before the CREATE bit,
     * and bits 4–5 hold the deleted big count, so the flag moves to bit 6. Other modes use bit 4.
     */
    protected static int hasHugePropertiesMask(BlockCommand.Mode mode) {
        return mode == BlockCommand.Mode.DELETE ? 0b01000000 : 0b00010000;
    }

    /**
     * Writes the type byte, then all header bytes, then the body. The header computes its size
     * codes from the same fields the body writes, so the reader knows each width.
     */
    @Override
    protected void writeRelationshipsCommand(WritableChannel channel, RelationshipsCommand command) throws IOException {
        channel.put(BlockCommand.BlockCommandType.RELATIONSHIPS_COMMAND.type);
        writeRelationshipsCommandHeader(channel, command);
        writeRelationshipsCommandData(channel, command);
    }

    protected void writeRelationshipsCommandHeader(WritableChannel channel, RelationshipsCommand command) throws IOException {
        int sizeCodeNodeId = longSizeCode(command.nodeId);
        int sizeCodeDeletedBig = intSizeCode(nullSafeSize(command.deletedBigValueRecords));
        int sizeCodeCreatedBig = intSizeCode(nullSafeSize(command.createdBigValueRecords));
        int sizeCodeCreatedSparseIdMaps = intSizeCode(nullSafeSize(command.createdSparseIdMaps));
        // The extended byte exists only outside DELETE, and only when one of its three codes is
        // non-zero; the reader learns this from the extended bit. For an UPDATE whose only extra
        // content is two deleted big records, the extended byte is intSizeCode(2) shifted left by
        // four.
        boolean shouldHaveExtendedHeader = command.mode != BlockCommand.Mode.DELETE
                && (sizeCodeCreatedBig + sizeCodeDeletedBig + sizeCodeCreatedSparseIdMaps) > 0;
        int numHugeRelationshipProperties = nullSafeSize(command.hugeEntityProperties);

        boolean hasHugePropertiesData = hasHugePropertiesData(command);
        byte header = (byte) ((command.mode == BlockCommand.Mode.DELETE ? RELATIONSHIPS_HEADER_TYPE_DELETE : 0)
                | (command.mode == BlockCommand.Mode.CREATE ? RELATIONSHIPS_HEADER_TYPE_CREATE : 0)
                | (shouldHaveExtendedHeader ? RELATIONSHIPS_HEADER_EXTENDED_BIT : 0)
                | (command.mode == BlockCommand.Mode.DELETE ? sizeCodeDeletedBig << 4 : 0)
                | (sizeCodeNodeId << 2)
                | (command.hasDenseChanges() ? RELATIONSHIPS_HEADER_DENSE_BIT : 0)
                | (command.hasSparseChanges() ? RELATIONSHIPS_HEADER_SPARSE_BIT : 0)
                | (hasHugePropertiesData ? hasHugePropertiesMask(command.mode) : 0));
        channel.put(header);
        if (shouldHaveExtendedHeader) {
            byte extendedHeader = (byte) ((command.mode == BlockCommand.Mode.UPDATE ? sizeCodeDeletedBig << 4 : 0)
                    | (sizeCodeCreatedBig << 2)
                    | sizeCodeCreatedSparseIdMaps);
            channel.put(extendedHeader);
        }
        // This header is written only when hasHugePropertiesData holds. It comes right after the
        // other headers and before the node id, which is where readRelationshipsCommand reads it.
        if (hasHugePropertiesData) {
            int numPropertiesSizeCode = intSizeCode(numHugeRelationshipProperties);
            int numCreations = intSizeCode(nullSafeSize(command.createdHugeRelationships));
            int numDeletions = intSizeCode(nullSafeSize(command.deletedHugeRelationships));
            byte hugePropertiesDataHeader = (byte) (numPropertiesSizeCode | numCreations << 2 | numDeletions << 4);
            channel.put(hugePropertiesDataHeader);
        }
    }

    /**
     * Created big records are written without version bytes and deleted ones with them; the
     * readers' false and true flags must stay in step.
     */
    protected void writeRelationshipsCommandData(WritableChannel channel, RelationshipsCommand command) throws IOException {
        putCompactLong(channel, command.nodeId);
        serializeBigPropertyValueRecordsWithCountHeader(channel, command.createdBigValueRecords, false);
        serializeBigPropertyValueRecordsWithCountHeader(channel, command.deletedBigValueRecords, true);
        int numCreatedSparseIdMaps = nullSafeSize(command.createdSparseIdMaps);
        if (numCreatedSparseIdMaps > 0) {
            putCompactInt(channel, numCreatedSparseIdMaps);
            serializeRelationshipIdMap(channel, command.createdSparseIdMaps);
        }
        if (command.hasSparseChanges()) {
            serializeSparseRelationships(channel, command);
        }
        if (command.hasDenseChanges()) {
            serializeDense(channel, command);
        }
        if (hasHugePropertiesData(command)) {
            serializeHugePropertiesData(channel, command, nullSafeSize(command.hugeEntityProperties));
        }
    }

    /**
     * Relationships must arrive grouped by ascending type, so typeDelta is never negative; the
     * first is measured from 0. For types 3, 3 and 7 the deltas are 3, 0 and 4. An offloaded
     * relationship must carry no inline data, because its length code is replaced by the marker
     * 0b11.
     */
    protected void serializeDenseRelationship(
            WritableChannel channel, RelationshipsCommand.DenseRelationship relationship, int previousType) throws IOException {
        assert relationship.type >= previousType : "Grouped by type, sorted ascending";
        assert !relationship.propertiesOffloaded || relationship.data == null || relationship.data.length == 0;
        int typeDelta = relationship.type - previousType;
        int dataLength = nullSafeSize(relationship.data);
        int modeBits = 0;
        switch (relationship.mode) {
            case CREATE:
                modeBits = 0b11;
                break;
            case UPDATE:
                modeBits = 0b01;
                break;
            case DELETE:
                modeBits = 0b00;
                break;
            default:
                assert false;
        }
        byte header1 = (byte) (longSizeCode(relationship.compactRelationshipId)
                | (longSizeCode(relationship.otherNodeId) << 2)
                | (intSizeCode(typeDelta) << 4)
                | (modeBits << 6));
        channel.put(header1);

        // Without IndexData both lengths stay zero, so their codes are zero and nothing is written
        // for them, which the reader treats as absent.
        int indexValuesLength = 0;
        int indexUnchangedKeysLength = 0;
        RelationshipsCommand.DenseRelationship.IndexData indexData = relationship.getIndexData();
        if (indexData != null) {
            indexValuesLength = nullSafeSize(indexData.beforeValues());
            indexUnchangedKeysLength = nullSafeSize(indexData.unchangedKeys());
        }

        byte dataLengthAndOffloadMarker = relationship.propertiesOffloaded ? (byte) 0b11 : (byte) intSizeCode(dataLength);
        byte header2 = (byte) ((relationship.outgoing ? 0b10000000 : 0)
                | (indexData != null ? 0b01000000 : 0)
                | dataLengthAndOffloadMarker
                | (intSizeCode(indexValuesLength) << 2)
                | (intSizeCode(indexUnchangedKeysLength) << 4));
        channel.put(header2);

        putCompactLong(channel, relationship.compactRelationshipId);
        putCompactLong(channel, relationship.otherNodeId);
        putCompactInt(channel, typeDelta);

        // The data length is written only when non-zero. An offloaded relationship has no data, so
        // nothing follows for it, which is what the reader expects on seeing the marker.
        if (dataLength > 0) {
            putCompactInt(channel, dataLength);
            channel.put(relationship.data, dataLength);
        }
        if (indexData != null) {
            if (indexValuesLength > 0) {
                putCompactInt(channel, indexValuesLength);
                channel.put(indexData.beforeValues(), indexValuesLength);
            }
            if (indexUnchangedKeysLength > 0) {
                writeSortedIntArray(channel, indexData.unchangedKeys());
            }
        }
    }

    /**
     * The property count is skipped when zero, matching a zero size code in the huge data header.
     * Each long list is written only when it is non-null.
     */
    protected static void serializeHugePropertiesData(
            WritableChannel channel, RelationshipsCommand command, int totalNumHugeRelationshipProperties) throws IOException {
        if (totalNumHugeRelationshipProperties > 0) {
            putCompactInt(channel, totalNumHugeRelationshipProperties);
            serializeHugeRelationshipProperties(channel, command.hugeEntityProperties);
        }
        serializeLongList(channel, command.createdHugeRelationships);
        serializeLongList(channel, command.deletedHugeRelationships);
    }

    /**
     * Uses the same per-property layout as for nodes, plus the relationship id size code in bits
     * 6–7 and the id written before the key.
     */
    private static void serializeHugeRelationshipProperties(
            WritableChannel channel, List<X1XdCommand.HugeEntityProperty> properties) throws IOException {
        if (properties != null) {
            for (X1XdCommand.HugeEntityProperty property : properties) {
                int propertyKeySizeCode = intSizeCode(property.key());
                byte hugePropertyHeader = (byte) propertyKeySizeCode;
                hugePropertyHeader |= intSizeCode(nullSafeSize(property.beforeValue())) << 2;
                hugePropertyHeader |= intSizeCode(nullSafeSize(property.afterValue())) << 4;
                hugePropertyHeader |= longSizeCode(property.entityId()) << 6;
                channel.put(hugePropertyHeader);

                putCompactLong(channel, property.entityId());
                putCompactInt(channel, property.key());
                serializeHugePropertyValue(channel, property.beforeValue());
                serializeHugePropertyValue(channel, property.afterValue());
            }
        }
    }

    /**
     * Each id goes out as a full eight-byte long after a compact count. A null list writes
     * nothing, and its count code in the header is zero.
     */
    private static void serializeLongList(WritableChannel channel, HeapTrackingLongArrayList ids) throws IOException {
        if (ids != null) {
            putCompactInt(channel, ids.size());
            LongIterator iterator = ids.longIterator();
            while (iterator.hasNext()) {
                channel.putLong(iterator.next());
            }
        }
    }

    @Override
    public GraphUpdates.VersionCustomizations versionCustomizations() {
        return versionCustomizations;
    }

    @Override
    protected NodeCommand readNodeCommand(ReadableChannel channel, MemoryTracker memoryTracker) throws IOException {
        // The header bytes are charged to a scoped tracker that is closed when this block exits.
        // The command built from them is charged to the caller's tracker and outlives the call.
        try (final var scopedMemoryTracker = memoryTracker.getScopedMemoryTracker()) {
            BlockByteBuffer headers = readNodeCommandHeaders(channel, scopedMemoryTracker);
            return readNodeCommandData(channel, headers, memoryTracker);
        }
    }

    protected BlockByteBuffer readNodeCommandHeaders(ReadableChannel channel, MemoryTracker memoryTracker) throws IOException {
        return readNodeCommandHeaders(channel, NODE_HEADER_SIZE, memoryTracker);
    }

    /**
     * Reads exactly size header bytes up front. readNodeCommandData then takes them one at a time
     * with get(), interleaved with reads from the channel.
     */
    protected BlockByteBuffer readNodeCommandHeaders(ReadableChannel channel, int size, MemoryTracker memoryTracker)
            throws IOException {
        memoryTracker.allocateHeap(size);
        BlockByteBuffer buffer = BlockByteBuffer.allocate(size);
        channel.get(buffer.array(), size);
        return buffer;
    }

    /**
     * Each header byte is taken from the buffer just before the body fields it describes. header1
     * covers the node id, x1 and mode; header2 covers xd, big records and the deleted xd; header3
     * covers huge properties and labels. The channel order must match writeNodeCommandData.
     */
    protected NodeCommand readNodeCommandData(ReadableChannel channel, BlockByteBuffer headers, MemoryTracker memoryTracker)
            throws IOException {
        byte header1 = headers.get();
        boolean hasX1 = (header1 & NODE_H1_FLAG_HAS_X1) != 0;
        boolean hasXd = (header1 & NODE_H1_FLAG_HAS_XD) != 0;
        boolean hasXdIdOnly = (header1 & NODE_H1_FLAG_HAS_XD_ID) != 0;
        boolean hasIndexData = (header1 & NODE_H1_FLAG_HAS_INDEX_DATA) != 0;
        boolean labelsChanged = (header1 & NODE_H1_FLAG_LABELS_CHANGED) != 0;
        boolean propertiesChanged = (header1 & NODE_H1_FLAG_PROPERTIES_CHANGED) != 0;

        // The mode is derived rather than stored. A node with x1 and no label or property change
        // is a CREATE, one with neither is a DELETE, and any label or property change makes it an
        // UPDATE.
        BlockCommand.Mode mode = !labelsChanged && !propertiesChanged
                ? (hasX1 ? BlockCommand.Mode.CREATE : BlockCommand.Mode.DELETE)
                : BlockCommand.Mode.UPDATE;

        long nodeId = getCompactLong(channel, header1 & 0b11);
        memoryTracker.allocateHeap(NodeCommand.SHALLOW_SIZE);
        NodeCommand node = new NodeCommand(this, nodeId, mode, memoryTracker);
        node.labelsChanged = labelsChanged;
        node.propertiesChanged = propertiesChanged;
        if (hasX1) {
            deserializeX1(node, channel);
        }

        byte header2 = headers.get();
        if (hasXd || hasXdIdOnly) {
            // The xd id size code lives in bits 6–7 of header2. It is read only when header1 says
            // an xd record or a bare xd id follows, and deserializeXdRecord then decides which of
            // the two to fill.
            int xdIdSize = (header2 >>> 6) & 0b11;
            long xdId = getCompactLong(channel, xdIdSize);
            deserializeXdRecord(node, channel, hasXd, xdId);
        }
        if (hasIndexData) {
            node.indexData = deserializeNodeIndexData(channel);
        }
        node.createdBigValueRecords = deserializeBigPropertyValueRecordsWithCountHeader(false, channel, (header2 >>> 2) & 0b11);
        node.deletedBigValueRecords = deserializeBigPropertyValueRecordsWithCountHeader(true, channel, (header2 >>> 4) & 0b11);
        // The deleted xd id is stored plus one, so -1 (none) becomes 0, with size code zero and no
        // bytes. Reading 0 gives back -1 and skips the size byte. An id of 41 is written as 42 and
        // followed by its unsigned size byte.
        node.deletedXdId = getCompactLong(channel, (header2 & 0b11)) - 1;
        if (node.deletedXdId >= 0) {
            node.deletedXdSize = channel.get() & 0xFF;
        }

        byte header3 = headers.get();
        node.hadHugeProperties = (header3 & NODE_H3_FLAG_HAD_HUGE_PROPERTIES) != 0;
        node.hasHugeProperties = (header3 & NODE_H3_FLAG_HAS_HUGE_PROPERTIES) != 0;
        int numHugeNodePropertiesSizeCode = (header3 & 0b11);
        if (numHugeNodePropertiesSizeCode > 0) {
            deserializeHugeNodeProperties(channel, node, numHugeNodePropertiesSizeCode);
        }
        node.hadHugeLabels = (header3 & NODE_H3_FLAG_HAD_HUGE_LABELS) != 0;
        node.hasHugeLabels = (header3 & NODE_H3_FLAG_HAS_HUGE_LABELS) != 0;
        // Each label array is read only when its header3 bit is set; otherwise the field is null.
        node.addedHugeLabels = deserializeHugeLabels(channel, (header3 & NODE_H3_FLAG_HAS_ADDED_HUGE_LABELS) != 0);
        node.removedHugeLabels = deserializeHugeLabels(channel, (header3 & NODE_H3_FLAG_HAS_REMOVED_HUGE_LABELS) != 0);
        return node;
    }

    /**
     * The flag, not the stream, says whether the array exists. When it does, an int count and that
     * many ints follow.
     */
    protected static int[] deserializeHugeLabels(ReadableChannel channel, boolean has) throws IOException {
        if (!has) {
            return null;
        }
        int count = channel.getInt();
        int[] labels = new int[count];
        for (int i = 0; i < count; i++) {
            labels[i] = channel.getInt();
        }
        return labels;
    }

    /**
     * Header bits 0–1 and 2–3 size the lengths of the before-values and before-labels byte arrays,
     * and bits 4–5 select the unchanged property key array. Each part that is zero stays null.
     */
    protected static NodeCommand.IndexData deserializeNodeIndexData(ReadableChannel channel) throws IOException {
        byte header = channel.get();
        NodeCommand.IndexData indexData = new NodeCommand.IndexData();
        int sizeOfValues = getCompactInt(channel, header & 0b11);
        if (sizeOfValues > 0) {
            indexData.valuesBefore = new byte[sizeOfValues];
            channel.get(indexData.valuesBefore, sizeOfValues);
        }
        int sizeOfLabels = getCompactInt(channel, header >>> 2 & 0b11);
        if (sizeOfLabels > 0) {
            indexData.labelsBefore = new byte[sizeOfLabels];
            channel.get(indexData.labelsBefore, sizeOfLabels);
        }
        int unchangedSizeCode = (header >>> 4) & 0b11;
        if (unchangedSizeCode != 0) {
            indexData.unchangedProperties = readSortedIntArray(channel, unchangedSizeCode);
        }
        return indexData;
    }

    @Override
    protected void writeNodeCommand(WritableChannel channel, NodeCommand command) throws IOException {
        channel.put(BlockCommand.BlockCommandType.NODE_COMMAND.type);
        writeNodeCommandHeader(channel, command);
        writeNodeCommandData(channel, command);
    }

    /**
     * All three node header bytes are written before any body field. Every size code is computed
     * from the same value that writeNodeCommandData later writes.
     */
    protected void writeNodeCommandHeader(WritableChannel channel, NodeCommand command) throws IOException {
        int header = longSizeCode(command.nodeId);
        header |= command.x1 != null ? NODE_H1_FLAG_HAS_X1 : 0;
        header |= command.xd != null ? NODE_H1_FLAG_HAS_XD : 0;
        // An unchangedXdId of -1 means there is no bare xd id to keep. Any other value sets the
        // flag, so the reader keeps the id without reading record bytes.
        header |= command.unchangedXdId != -1 ? NODE_H1_FLAG_HAS_XD_ID : 0;
        header |= command.labelsChanged ? NODE_H1_FLAG_LABELS_CHANGED : 0;
        header |= command.propertiesChanged ? NODE_H1_FLAG_PROPERTIES_CHANGED : 0;
        header |= command.indexData != null ? NODE_H1_FLAG_HAS_INDEX_DATA : 0;
        channel.put((byte) (header & 0xFF));

        // The low bits carry the size code of deletedXdId plus one, so -1 (none) gives code zero,
        // as readNodeCommandData expects.
        header = longSizeCode(command.deletedXdId + 1);
        int numCreatedBig = nullSafeSize(command.createdBigValueRecords);
        int numDeletedBig = nullSafeSize(command.deletedBigValueRecords);
        header |= intSizeCode(numCreatedBig) << 2;
        header |= intSizeCode(numDeletedBig) << 4;
        // The reader reads an xd id when header1 has either the xd flag or the xd-id flag. Writer
        // and reader therefore stay aligned only if xdId() differs from -1 exactly when one of
        // those flags is set.
        long xdId = command.xdId();
        if (xdId != -1) {
            header |= longSizeCode(xdId) << 6;
        }
        channel.put((byte) (header & 0xFF));

        int numHugeNodeProperties = nullSafeSize(command.hugeEntityProperties);
        header = intSizeCode(numHugeNodeProperties);
        header |= command.hadHugeProperties ? NODE_H3_FLAG_HAD_HUGE_PROPERTIES : 0;
        header |= command.hasHugeProperties ? NODE_H3_FLAG_HAS_HUGE_PROPERTIES : 0;
        header |= command.hadHugeLabels ? NODE_H3_FLAG_HAD_HUGE_LABELS : 0;
        header |= command.hasHugeLabels ? NODE_H3_FLAG_HAS_HUGE_LABELS : 0;
        header |= command.addedHugeLabels != null ? NODE_H3_FLAG_HAS_ADDED_HUGE_LABELS : 0;
        header |= command.removedHugeLabels != null ? NODE_H3_FLAG_HAS_REMOVED_HUGE_LABELS : 0;
        channel.put((byte) header);
    }

    /**
     * The body order is: node id, x1, xd id and record, index data, created and deleted big
     * records, deleted xd id and size, huge properties, then added and removed huge labels.
     */
    protected void writeNodeCommandData(WritableChannel channel, NodeCommand command) throws IOException {
        long xdId = command.xdId();
        int numHugeNodeProperties = nullSafeSize(command.hugeEntityProperties);

        putCompactLong(channel, command.nodeId);
        serializeX1IfPresent(channel, command);
        if (xdId != -1) {
            putCompactLong(channel, xdId);
            serializeXdIfPresent(channel, command);
        }
        if (command.indexData != null) {
            serializeNodeIndexData(channel, command.indexData);
        }
        serializeBigPropertyValueRecordsWithCountHeader(channel, command.createdBigValueRecords, false);
        serializeBigPropertyValueRecordsWithCountHeader(channel, command.deletedBigValueRecords, true);
        // Writes nothing when deletedXdId is -1, matching the zero size code in header2.
        if (command.deletedXdId >= 0) {
            putCompactLong(channel, command.deletedXdId + 1);
            channel.put((byte) command.deletedXdSize);
        }
        if (numHugeNodeProperties > 0) {
            putCompactInt(channel, numHugeNodeProperties);
            serializeHugeNodeProperties(channel, command.hugeEntityProperties);
        }
        serializeHugeLabels(channel, command.addedHugeLabels);
        serializeHugeLabels(channel, command.removedHugeLabels);
    }

    /**
     * Lengths are written only for non-empty parts, and a part's size code is zero exactly when it
     * is empty, so the reader skips the same parts.
     */
    protected static void serializeNodeIndexData(WritableChannel channel, NodeCommand.IndexData indexData)
            throws IOException {
        int sizeOfValues = nullSafeSize(indexData.valuesBefore);
        int sizeOfLabels = nullSafeSize(indexData.labelsBefore);
        int sizeOfUnchanged = nullSafeSize(indexData.unchangedProperties);
        int header = intSizeCode(sizeOfValues);
        header |= intSizeCode(sizeOfLabels) << 2;
        header |= intSizeCode(sizeOfUnchanged) << 4;
        channel.put((byte) header);
        if (sizeOfValues > 0) {
            putCompactInt(channel, sizeOfValues);
            channel.put(indexData.valuesBefore, sizeOfValues);
        }
        if (sizeOfLabels > 0) {
            putCompactInt(channel, sizeOfLabels);
            channel.put(indexData.labelsBefore, sizeOfLabels);
        }
        if (sizeOfUnchanged > 0) {
            writeSortedIntArray(channel, indexData.unchangedProperties);
        }
    }

    /**
     * The length goes out as one byte with no size code. The assertion keeps it non-negative once
     * it is read back as a signed byte.
     */
    private static void serializeX1IfPresent(WritableChannel channel, X1XdCommand command) throws IOException {
        if (command.x1 != null) {
            assert command.x1.length <= 127;
            // no size delta. Assume it stays within byte range for now
            channel.put((byte) command.x1.length);
            channel.put(command.x1, command.x1.length);
        }
    }

    /**
     * Writes the xd header byte with the id size and created flag, then the data length as a
     * short, then the bytes from the buffer's array offset up to limit. Without an xd record
     * nothing follows, and the assertion requires a bare xd id, so the reader, seeing that flag,
     * reads nothing either.
     */
    private static void serializeXdIfPresent(WritableChannel channel, X1XdCommand command) throws IOException {
        if (command.xd != null) {
            assert (command.xd.idSize & X1XD_MASK_XD_ID_SIZE) == command.xd.idSize : command.xd.idSize;
            byte firstHeaderByte = (byte) (command.xd.idSize | (command.xdCreated ? X1XD_FLAG_XD_CREATED : 0));
            channel.put(firstHeaderByte);
            channel.putShort((short) command.xd.data.limit());
            channel.put(command.xd.data.array(), command.xd.data.arrayOffset(), command.xd.data.limit());
        } else {
            assert command.unchangedXdId != -1;
        }
    }

    /**
     * Bit 7 of the first sparse header byte always flags index data; the other bits depend on the
     * mode. CREATE: bit 6 x1, bits 2–3 created types, 0–1 xd id. UPDATE: bit 6 x1, bit 5 extra
     * header, bit 4 deleted id maps, 2–3 created types, 0–1 deleted types. DELETE: bits 4–5
     * deleted id maps, 2–3 deleted types, 0–1 deleted xd id.
     */
    protected void deserializeSparseRelationships(ReadableChannel channel, RelationshipsCommand command) throws IOException {
        byte header = channel.get();
        boolean hasIndexData = (header & (1 << 7)) != 0;
        boolean hasX1 = false;
        int sizeCodeXdId = 0;
        int sizeCodeDeletedXdId = 0;
        int sizeCodeCreatedTypes = 0;
        int sizeCodeDeletedTypes = 0;
        int sizeCodeDeletedSparseIdMaps = 0;
        boolean hasXdIdOnly = false;

        switch (command.mode) {
            case CREATE:
                hasX1 = (header & (1 << 6)) != 0;
                sizeCodeXdId = header & 0b11;
                sizeCodeCreatedTypes = (header >> 2) & 0b11;
                break;
            case UPDATE:
                hasX1 = (header & (1 << 6)) != 0;
                sizeCodeCreatedTypes = (header >> 2) & 0b11;
                sizeCodeDeletedTypes = header & 0b11;
                boolean hasXd = (header & (1 << 5)) != 0;
                boolean hasDeletedSparseIdMaps = (header & (1 << 4)) != 0;
                // The extra byte follows only when bit 5 or bit 4 is set. It holds bit 7 bare xd
                // id, bits 4–5 the deleted id maps code, bits 2–3 the deleted xd id code and bits
                // 0–1 the xd id code.
                if (hasXd || hasXdIdOnly || hasDeletedSparseIdMaps) {
                    // Second header byte
                    byte extraHeader = channel.get();
                    hasXdIdOnly = (extraHeader & (1 << 7)) != 0;
                    sizeCodeXdId = extraHeader & 0b11;
                    sizeCodeDeletedXdId = (extraHeader >> 2) & 0b11;
                    sizeCodeDeletedSparseIdMaps = (extraHeader >> 4) & 0b11;
                }
                break;
            case DELETE:
                sizeCodeDeletedXdId = header & 0b11;
                sizeCodeDeletedTypes = (header >> 2) & 0b11;
                sizeCodeDeletedSparseIdMaps = (header >> 4) & 0b11;
                break;
            default:
                break;
        }
        if (hasX1) {
            deserializeX1(command, channel);
        }
        // Here the xd id is stored plus one, so size code zero means no id at all. CREATE always
        // expects a record after the id, since the bare-id flag exists only in the UPDATE extra
        // byte.
        if (sizeCodeXdId != 0) {
            long xdId = getCompactLong(channel, sizeCodeXdId) - 1;
            deserializeXdRecord(command, channel, !hasXdIdOnly, xdId);
        }
        // The deleted xd id is likewise stored plus one and followed by one unsigned size byte.
        if (sizeCodeDeletedXdId != 0) {
            command.deletedXdId = getCompactLong(channel, sizeCodeDeletedXdId) - 1;
            command.deletedXdSize = channel.get() & 0xFF;
        }
        if (hasIndexData) {
            command.sparseIndexData = deserializeSparseRelationshipsIndexData(channel);
        }
        // Type arrays are copied into heap-tracked int lists sized to the array and charged to the
        // command's tracker.
        if (sizeCodeCreatedTypes != 0) {
            int[] types = readSortedIntArray(channel, sizeCodeCreatedTypes);
            command.createdSparseOutgoingTypes =
                    HeapTrackingIntArrayList.newIntArrayList(types.length, command.memoryTracker);
            command.createdSparseOutgoingTypes.addAll(types);
        }
        if (sizeCodeDeletedTypes != 0) {
            int[] types = readSortedIntArray(channel, sizeCodeDeletedTypes);
            command.deletedSparseOutgoingTypes =
                    HeapTrackingIntArrayList.newIntArrayList(types.length, command.memoryTracker);
            command.deletedSparseOutgoingTypes.addAll(types);
        }
        // Only the relationship ids of deleted sparse id maps are stored. idMapsWithoutEnds
        // restores them as id maps with -1 for type and other node.
        if (sizeCodeDeletedSparseIdMaps != 0) {
            command.deletedSparseIdMaps =
                    idMapsWithoutEnds(readSortedLongArray(channel, sizeCodeDeletedSparseIdMaps), command.memoryTracker);
        }
    }

    /**
     * Header bit 7 sets denseEdge and bits 0–1 size the count. Each relationship is decoded
     * against the previous one's type, starting at 0 as serializeDense does, and its heap size is
     * charged to the given tracker. A zero count leaves denseRelationships null.
     */
    protected void deserializeDenseRelationships(ReadableChannel channel, RelationshipsCommand command, MemoryTracker memoryTracker)
            throws IOException {
        byte header = channel.get();
        command.denseEdge = (header & 0b10000000) != 0;
        int num = getCompactInt(channel, header & 0b11);
        if (num > 0) {
            command.denseRelationships = HeapTrackingArrayList.newArrayList(command.memoryTracker);
            int previousType = 0;
            while (num-- > 0) {
                RelationshipsCommand.DenseRelationship relationship = deserializeDenseRelationship(channel, previousType);
                memoryTracker.allocateHeap(relationship.heapMemorySize(true));
                command.denseRelationships.add(relationship);
                previousType = relationship.type;
            }
        }
    }

    /**
     * Builds the mode-specific header described in deserializeSparseRelationships. It then writes
     * the sections in the order the reader takes them: x1, xd id and record, deleted xd id and
     * size, index data, created types, deleted types, deleted id map ids.
     */
    protected void serializeSparseRelationships(WritableChannel channel, RelationshipsCommand command) throws IOException {
        boolean hasIndexData = command.sparseIndexData != null;
        boolean hasX1 = command.x1 != null;
        byte header = (byte) ((hasIndexData ? 0b10000000 : 0) | (hasX1 ? 0b01000000 : 0));

        int numCreatedTypes = nullSafeSize(command.createdSparseOutgoingTypes);
        int sizeCodeCreatedTypes = intSizeCode(numCreatedTypes);
        int numDeletedTypes = nullSafeSize(command.deletedSparseOutgoingTypes);
        int sizeCodeDeletedTypes = intSizeCode(numDeletedTypes);
        long xdId = command.xdId();
        // Both xd ids are sized as id plus one, so -1 (absent) gives code zero, while an id of 0
        // is written as 1 and stays distinguishable from no id.
        int sizeCodeXdId = xdId != -1 ? longSizeCode(xdId + 1) : 0;
        int sizeCodeDeletedXdId = longSizeCode(command.deletedXdId + 1);
        int numDeletedSparseIdMaps = nullSafeSize(command.deletedSparseIdMaps);
        int sizeCodeDeletedSparseIdMaps = intSizeCode(numDeletedSparseIdMaps);

        byte extraHeader = 0;
        switch (command.mode) {
            case CREATE:
                header |= (byte) ((sizeCodeCreatedTypes << 2) | sizeCodeXdId);
                break;
            case UPDATE:
                // The extra byte is needed for a deleted xd id, any xd id or deleted id maps. Each
                // of these makes at least one of its fields non-zero, so the extraHeader != 0 test
                // below writes it exactly when bit 5 is set. CREATE and DELETE leave extraHeader
                // at zero and never write it.
                boolean needExtraHeader = sizeCodeDeletedXdId != 0 || sizeCodeXdId != 0 || numDeletedSparseIdMaps > 0;
                header |= (byte) ((needExtraHeader ? 0b00100000 : 0)
                        | (numDeletedSparseIdMaps > 0 ? 0b00010000 : 0)
                        | (sizeCodeCreatedTypes << 2)
                        | sizeCodeDeletedTypes);
                extraHeader = (byte) ((command.unchangedXdId != -1 ? 0b10000000 : 0)
                        | (sizeCodeDeletedSparseIdMaps << 4)
                        | (sizeCodeDeletedXdId << 2)
                        | sizeCodeXdId);
                break;
            case DELETE:
                header |= (byte) ((sizeCodeDeletedSparseIdMaps << 4) | (sizeCodeDeletedTypes << 2) | sizeCodeDeletedXdId);
                break;
            default:
                break;
        }
        channel.put(header);
        if (extraHeader != 0) {
            channel.put(extraHeader);
        }
        // serializeX1IfPresent writes nothing without x1, matching the clear bit 6 in the header.
        serializeX1IfPresent(channel, command);
        if (sizeCodeXdId != 0) {
            putCompactLong(channel, xdId + 1);
            serializeXdIfPresent(channel, command);
        }
        if (sizeCodeDeletedXdId != 0) {
            putCompactLong(channel, command.deletedXdId + 1);
            channel.put((byte) command.deletedXdSize);
        }
        if (hasIndexData) {
            serializeSparseRelationshipsIndexData(channel, command.sparseIndexData);
        }
        if (sizeCodeCreatedTypes != 0) {
            // Both type lists go through writeSortedIntArray and are read back by
            // readSortedIntArray with the size code from the header.
            writeSortedIntArray(channel, command.createdSparseOutgoingTypes.toArray());
        }
        if (sizeCodeDeletedTypes != 0) {
            writeSortedIntArray(channel, command.deletedSparseOutgoingTypes.toArray());
        }
        if (numDeletedSparseIdMaps != 0) {
            writeSortedLongArray(channel, sortedRelationshipIds(command.deletedSparseIdMaps));
        }
    }

    /**
     * Extracts only the relationship ids, in ascending order, dropping type and other node; this
     * is all that is stored for deleted sparse id maps.
     */
    protected static long[] sortedRelationshipIds(List<RelationshipsCommand.IdMap> idMaps) {
        return idMaps.stream().mapToLong(RelationshipsCommand.IdMap::relationshipId).sorted().toArray();
    }

    /*
    Only the relationship ids are stored; other node ids and types are set to -1.
     */
    protected static HeapTrackingArrayList<RelationshipsCommand.IdMap> idMapsWithoutEnds(
            long[] relationshipIds, MemoryTracker memoryTracker) {
        HeapTrackingArrayList<RelationshipsCommand.IdMap> idMaps =
                HeapTrackingArrayList.newArrayList(relationshipIds.length, memoryTracker);
        for (long relationshipId : relationshipIds) {
            idMaps.add(new RelationshipsCommand.IdMap(relationshipId, -1, -1));
        }
        return idMaps;
    }

    /**
     * The counts are written right after the header. When both are zero the header byte is zero,
     * which the reader treats as no index data and answers with null.
     */
    protected static void serializeSparseRelationshipsIndexData(
            WritableChannel channel, RelationshipsCommand.IndexData indexData) throws IOException {
        int numChanges = nullSafeSize(indexData.changes);
        int numDeletes = nullSafeSize(indexData.deletes);
        byte header = (byte) (intSizeCode(numChanges) | (intSizeCode(numDeletes) << 2));
        channel.put(header);
        putCompactInt(channel, numChanges);
        putCompactInt(channel, numDeletes);
        serializeSparseRelationshipsIndexDataChanges(channel, indexData.changes);
        serializeSparseRelationshipsIndexDataDeletes(channel, indexData.deletes);
    }

    /**
     * The assertions require strictly increasing indexes. An entry with neither values nor
     * unchanged keys is written with bit 7 set and no payload. Other entries get size codes for
     * the values length (bits 2–3) and the unchanged keys (bits 4–5).
     */
    private static void serializeSparseRelationshipsIndexDataChanges(
            WritableChannel channel, FastList<RelationshipsCommand.IndexData.Change> changes) throws IOException {
        int index = -1;
        for (RelationshipsCommand.IndexData.Change change : changes) {
            assert change.index() > index;
            int sizeUnchangedKeys = nullSafeSize(change.unchangedKeys());
            int sizeValues = nullSafeSize(change.values());
            boolean isCreate = sizeUnchangedKeys == 0 && sizeValues == 0;

            // The delta is measured from the previous index plus one, so adjacent indexes cost
            // nothing: after index 4, index 5 gives delta 0 and index 9 gives delta 4.
            int indexDelta = change.index() - (index + 1);

            byte header = (byte) (intSizeCode(indexDelta));
            if (isCreate) {
                header |= 0x80;
            } else {
                header |= (intSizeCode(sizeValues) << 2) | (intSizeCode(sizeUnchangedKeys) << 4);
            }
            channel.put(header);
            putCompactInt(channel, indexDelta);
            if (sizeValues != 0) {
                putCompactInt(channel, sizeValues);
                channel.put(change.values(), sizeValues);
            }
            if (sizeUnchangedKeys != 0) {
                writeSortedIntArray(channel, change.unchangedKeys());
            }
            index = change.index();
        }
    }

    /**
     * Sorts the deletes in place, which changes the order of the caller's list, and then
     * delta-codes them. The assertions hold only if that order is ascending by type, then by other
     * node id within a type, then by compact relationship id within those.
     */
    private static void serializeSparseRelationshipsIndexDataDeletes(
            WritableChannel channel, FastList<RelationshipsCommand.IndexData.Delete> deletes) throws IOException {
        int previousType = 0;
        long previousOther = 0;
        long previousCompactRelationshipId = 0;

        deletes.sortThis();

        for (RelationshipsCommand.IndexData.Delete delete : deletes) {
            // A change of type restarts both the other node and the relationship id from zero, and
            // a change of other node restarts the relationship id, exactly as the reader resets
            // its running values.
            if (previousType != delete.type()) {
                previousOther = 0;
                previousCompactRelationshipId = 0;
            }
            if (previousOther != delete.otherNodeId()) {
                previousCompactRelationshipId = 0;
            }
            int typeDelta = delete.type() - previousType;
            long otherDelta = delete.otherNodeId() - previousOther;
            long compactRelationshipDelta = delete.compactRelationshipId() - previousCompactRelationshipId;
            assert typeDelta >= 0;
            assert otherDelta >= 0;
            assert compactRelationshipDelta >= 0;
            int valuesSize = nullSafeSize(delete.values());

            byte header = (byte) (intSizeCode(typeDelta)
                    | (longSizeCode(otherDelta) << 2)
                    | (longSizeCode(compactRelationshipDelta) << 4)
                    | (intSizeCode(valuesSize) << 6));
            channel.put(header);
            putCompactInt(channel, typeDelta);
            putCompactLong(channel, otherDelta);
            putCompactLong(channel, compactRelationshipDelta);
            if (valuesSize != 0) {
                putCompactInt(channel, valuesSize);
                channel.put(delete.values(), valuesSize);
            }

            previousType = delete.type();
            previousOther = delete.otherNodeId();
            previousCompactRelationshipId = delete.compactRelationshipId();
        }
    }

    /**
     * The count is always written after the header. A null list gives code zero and no entries,
     * which the reader turns back into a null list. previousType starts at 0 on both sides.
     */
    protected void serializeDense(WritableChannel channel, RelationshipsCommand command) throws IOException {
        int num = nullSafeSize(command.denseRelationships);
        int sizeCodeNum = intSizeCode(num);
        byte header = (byte) ((command.denseEdge ? 0b10000000 : 0) | sizeCodeNum);
        channel.put(header);
        putCompactInt(channel, num);
        if (command.denseRelationships != null) {
            int previousType = 0;
            for (RelationshipsCommand.DenseRelationship relationship : command.denseRelationships) {
                serializeDenseRelationship(channel, relationship, previousType);
                previousType = relationship.type;
            }
        }
    }

    /**
     * Each id map gets its own header of three size codes, followed by the relationship id, type
     * and other node id in the order deserializeRelationshipIdMap reads them.
     */
    protected static void serializeRelationshipIdMap(
            WritableChannel channel, HeapTrackingArrayList<RelationshipsCommand.IdMap> ids) throws IOException {
        for (RelationshipsCommand.IdMap id : ids) {
            int sizeCodeRelationshipId = longSizeCode(id.relationshipId());
            int sizeCodeType = intSizeCode(id.type());
            int sizeCodeOtherNodeId = longSizeCode(id.otherNodeId());
            byte header = (byte) ((sizeCodeRelationshipId << 4) | (sizeCodeType << 2) | sizeCodeOtherNodeId);
            channel.put(header);
            putCompactLong(channel, id.relationshipId());
            putCompactInt(channel, id.type());
            putCompactLong(channel, id.otherNodeId());
        }
    }

    private static void serializeNamedToken(WritableChannel channel, NamedToken token) throws IOException {
        channel.putInt(token.id());
        serializeString(channel, token.name());
    }

    @Override
    protected BlockCommand.LabelToken readLabelTokenCommand(ReadableChannel channel, MemoryTracker memoryTracker) throws IOException {
        return BlockCommand.LabelToken.create(this, deserializeNamedToken(channel), memoryTracker);
    }

    /**
     * A token command is the type byte followed by the named token; the three token kinds differ
     * only in that type byte.
     */
    @Override
    protected void writeLabelTokenCommand(WritableChannel channel, BlockCommand.LabelToken command) throws IOException {
        channel.put(BlockCommand.BlockCommandType.LABEL_TOKEN.type);
        serializeNamedToken(channel, command.token);
    }

    @Override
    protected BlockCommand.RelationshipTypeToken readRelationshipTypeTokenCommand(ReadableChannel channel, MemoryTracker memoryTracker)
            throws IOException {
        return BlockCommand.RelationshipTypeToken.create(this, deserializeNamedToken(channel), memoryTracker);
    }

    @Override
    protected void writeRelationshipTypeTokenCommand(WritableChannel channel, BlockCommand.RelationshipTypeToken command) throws IOException {
        channel.put(BlockCommand.BlockCommandType.RELATIONSHIP_TYPE_TOKEN.type);
        serializeNamedToken(channel, command.token);
    }

    @Override
    protected BlockCommand.PropertyKeyToken readPropertyKeyTokenCommand(ReadableChannel channel, MemoryTracker memoryTracker)
            throws IOException {
        return BlockCommand.PropertyKeyToken.create(this, deserializeNamedToken(channel), memoryTracker);
    }

    @Override
    protected void writePropertyKeyTokenCommand(WritableChannel channel, BlockCommand.PropertyKeyToken command) throws IOException {
        channel.put(BlockCommand.BlockCommandType.PROPERTY_KEY_TOKEN.type);
        serializeNamedToken(channel, command.token);
    }

    /**
     * The layout is a descriptor id as a long, the mode as its ordinal byte, an int property
     * count, then pairs of key string and typed value. The rebuilt map goes to SchemaRuleMapifier,
     * and a malformed rule is rethrown as IOException.
     */
    @Override
    protected BlockCommand.Schema readSchemaCommand(ReadableChannel channel, MemoryTracker memoryTracker) throws IOException {
        long descriptorId = channel.getLong();
        // Indexing values() by the raw byte ties the stored form to the enum's declaration order,
        // which writeSchemaCommand also uses through ordinal().
        BlockCommand.Mode mode = BlockCommand.Mode.values()[channel.get()];

        int numProperties = channel.getInt();
        var map = HeapTrackingCollections.<String, Value>newMap(memoryTracker);
        for (int i = 0; i < numProperties; i++) {
            String key = deserializeString(channel);
            Value value = readSchemaRuleValue(channel);
            map.put(key, value);
        }

        SchemaRule schemaRule;
        try {
            schemaRule = SchemaRuleMapifier.unmapifySchemaRule(descriptorId, map);
        } catch (MalformedSchemaRuleException e) {
            throw new IOException("Could not read schema", e);
        }

        return BlockCommand.Schema.createWithoutValidation(this, schemaRule, mode, memoryTracker);
    }

    @Override
    protected void writeSchemaCommand(WritableChannel channel, BlockCommand.Schema command) throws IOException {
        channel.put(BlockCommand.BlockCommandType.SCHEMA.type);
        channel.putLong(command.descriptor.getId());
        channel.put((byte) command.mode.ordinal());

        Map<String, Value> properties = SchemaRuleMapifier.mapifySchemaRule(command.descriptor);
        channel.putInt(properties.size());

        // Entries go out in the map's iteration order. The reader puts them into its own map, so
        // the order shapes only the bytes, not the rule read back.
        assert properties instanceof SortedMap : "Schema rules must be mapped deterministically";
        for (Map.Entry<String, Value> property : properties.entrySet()) {
            serializeString(channel, property.getKey());
            writeSchemaRuleValue(channel, property.getValue());
        }
    }

    /**
     * TEXT and BOOLEAN are matched by value group, and the numeric and array types by class. Any
     * other value throws UnsupportedOperationException, and readSchemaRuleValue accepts exactly
     * these seven tags.
     */
    protected void writeSchemaRuleValue(WritableChannel channel, Value value) throws IOException {
        if (value.valueGroup() == ValueGroup.TEXT) {
            channel.put(SCHEMA_VALUE_TYPE_STRING);
            serializeString(channel, ((TextValue) value).stringValue());
        } else if (value.valueGroup() == ValueGroup.BOOLEAN) {
            channel.put(SCHEMA_VALUE_TYPE_BOOLEAN);
            channel.put((byte) (((BooleanValue) value).booleanValue() ? 1 : 0));
        } else if (value instanceof IntValue) {
            channel.put(SCHEMA_VALUE_TYPE_INT);
            channel.putInt(((IntValue) value).value());
        } else if (value instanceof LongValue) {
            channel.put(SCHEMA_VALUE_TYPE_LONG);
            channel.putLong(((LongValue) value).value());
        } else if (value instanceof IntArray) {
            channel.put(SCHEMA_VALUE_TYPE_INT_ARRAY);
            int[] array = ((IntArray) value).asObjectCopy();
            channel.putInt(array.length);
            for (int item : array) {
                channel.putInt(item);
            }
        } else if (value instanceof DoubleArray) {
            channel.put(SCHEMA_VALUE_TYPE_DOUBLE_ARRAY);
            double[] array = ((DoubleArray) value).asObjectCopy();
            channel.putInt(array.length);
            for (double item : array) {
                channel.putLong(Double.doubleToLongBits(item));
            }
        } else if (value instanceof StringArray) {
            channel.put(SCHEMA_VALUE_TYPE_STRING_ARRAY);
            String[] array = ((StringArray) value).asObjectCopy();
            channel.putInt(array.length);
            for (String item : array) {
                serializeString(channel, item);
            }
        } else {
            throw new UnsupportedOperationException("Unsupported value type " + value + " " + value.getClass());
        }
    }

    @Override
    protected BlockCommand.NodeCount readNodeCountCommand(ReadableChannel channel, MemoryTracker memoryTracker) throws IOException {
        // Header bits 0–1 size the label id, bits 2–3 the absolute count, bit 4 marks a negative
        // count and bit 5 means any label (-1), in which case no label id is stored.
        byte header = channel.get();
        boolean labelIsAny = (header & (1 << 5)) != 0;
        int labelId = labelIsAny ? -1 : getCompactInt(channel, header & 0b11);
        long absCount = getCompactLong(channel, header >>> 2 & 0b11);
        long count = (header & (1 << 4)) == 0 ? absCount : -absCount;
        return BlockCommand.NodeCount.create(this, labelId, count, memoryTracker);
    }

    @Override
    protected void writeNodeCountCommand(WritableChannel channel, BlockCommand.NodeCount command) throws IOException {
        channel.put(BlockCommand.BlockCommandType.NODE_COUNT.type);
        // For labelId -1 and count -3, the header holds the size code of 3 in bits 2–3 plus bits 4
        // and 5, and the body is only the compact 3; the reader rebuilds -1 and -3.
        boolean labelIsAny = command.labelId == -1;
        boolean countIsNegative = command.count < 0;
        long absCount = Math.abs(command.count);
        byte header = 0;
        header |= labelIsAny ? 0 : intSizeCode(command.labelId);
        header |= longSizeCode(absCount) << 2;
        header |= countIsNegative ? 0b10000 : 0;
        header |= labelIsAny ? 0b100000 : 0;

        channel.put(header);
        if (!labelIsAny) {
            putCompactInt(channel, command.labelId);
        }
        putCompactLong(channel, absCount);
    }

    @Override
    protected BlockCommand.RelationshipCount readRelationshipCountCommand(ReadableChannel channel, MemoryTracker memoryTracker)
            throws IOException {
        // header1 packs four size codes: start label, type, end label and absolute count. header2
        // has the any flags for the three ids and the negative-count flag. An id flagged as any is
        // not stored and reads back as -1, with its size code ignored.
        byte header1 = channel.get();
        byte header2 = channel.get();
        boolean startLabelIsAny = (header2 & 0b1) != 0;
        boolean typeIsAny = (header2 & 0b10) != 0;
        boolean endLabelIsAny = (header2 & 0b100) != 0;
        boolean countIsNegative = (header2 & 0b1000) != 0;
        int startLabelId = startLabelIsAny ? -1 : getCompactInt(channel, header1 & 0b11);
        int typeId = typeIsAny ? -1 : getCompactInt(channel, header1 >>> 2 & 0b11);
        int endLabelId = endLabelIsAny ? -1 : getCompactInt(channel, header1 >>> 4 & 0b11);
        long absCount = getCompactLong(channel, header1 >>> 6 & 0b11);
        long count = countIsNegative ? -absCount : absCount;
        return BlockCommand.RelationshipCount.create(this, startLabelId, typeId, endLabelId, count, memoryTracker);
    }

    @Override
    protected void writeRelationshipCountCommand(WritableChannel channel, BlockCommand.RelationshipCount command) throws IOException {
        channel.put(BlockCommand.BlockCommandType.RELATIONSHIP_COUNT.type);
        boolean countIsNegative = command.count < 0;
        long absCount = Math.abs(command.count);
        // Size codes are computed for all three ids, including ones that are -1, but an id marked
        // as any in header2 is never written and the reader never uses its code.
        byte header1 = 0;
        header1 |= intSizeCode(command.startLabelId);
        header1 |= intSizeCode(command.typeId) << 2;
        header1 |= intSizeCode(command.endLabelId) << 4;
        header1 |= longSizeCode(absCount) << 6;
        channel.put(header1);

        byte header2 = 0;
        boolean startLabelIsAny = command.startLabelId == -1;
        boolean typeIsAny = command.typeId == -1;
        boolean endLabelIsAny = command.endLabelId == -1;
        header2 |= startLabelIsAny ? 0b1 : 0;
        header2 |= typeIsAny ? 0b10 : 0;
        header2 |= endLabelIsAny ? 0b100 : 0;
        header2 |= countIsNegative ? 0b1000 : 0;
        channel.put(header2);

        if (!startLabelIsAny) {
            putCompactInt(channel, command.startLabelId);
        }
        if (!typeIsAny) {
            putCompactInt(channel, command.typeId);
        }
        if (!endLabelIsAny) {
            putCompactInt(channel, command.endLabelId);
        }
        putCompactLong(channel, absCount);
    }

    @Override
    protected BlockCommand.UpgradeCommand readUpgradeCommand(ReadableChannel channel, MemoryTracker memoryTracker) throws IOException {
        // The command is stored as two version bytes, from and to. A from version that differs
        // from this serializer's own kernel version is rejected with IllegalStateException, so
        // each instance reads only upgrades away from its own version.
        KernelVersion from = KernelVersion.getForVersion(channel.get());
        KernelVersion to = KernelVersion.getForVersion(channel.get());
        if (from != kernelVersion()) {
            throw new IllegalStateException(
                    "%s version, %s, does not match version upgrading from, %s."
                            .formatted(
                                    BlockCommand.UpgradeCommand.class.getSimpleName(),
                                    kernelVersion(),
                                    from));
        }
        return BlockCommand.UpgradeCommand.create(this, from, to, LogFormat.fromKernelVersion(to), memoryTracker);
    }

    @Override
    protected void writeUpgradeCommand(WritableChannel channel, BlockCommand.UpgradeCommand command) throws IOException {
        channel.put(BlockCommand.BlockCommandType.UPGRADE_COMMAND.type);
        channel.put(command.from.version());
        channel.put(command.to.version());
    }

    @Override
    protected BlockEnrichmentCommand readEnrichmentCommand(ReadableChannel channel, MemoryTracker memoryTracker)
            throws IOException {
        // The enrichment body is decoded by Enrichment.Read, using this instance's kernel version.
        return new BlockEnrichmentCommand(this, Enrichment.Read.deserialize(kernelVersion(), channel, memoryTracker));
    }

    @Override
    protected void writeEnrichmentCommand(WritableChannel channel, BlockEnrichmentCommand command) throws IOException {
        // A command without enrichment data fails before the type byte is written, so nothing
        // partial reaches the channel from here.
        if (command.enrichment == null) {
            throw new IOException("This command is only for reading and contains no enrichment data");
        }
        channel.put(BlockCommand.BlockCommandType.BLOCK_ENRICHMENT_COMMAND.type);
        command.enrichment.serialize(channel);
    }
}
