/*
 * Collects one entity's pending property changes in key order and serializes them into a compact
 * block: a keys header, then one key/size entry per property with keys delta-encoded, then the
 * values back to back. create writes a fresh block from the changes alone. merge reads the
 * existing block's (key, size, offset) triples and walks them against the changes through merger,
 * first to size the header and then to write entries. moveToHuge and mergeHuge emit per-key
 * before/after byte arrays to a HugePropertyCommandDataConsumer instead of a block. Values that
 * cannot be inlined go to non-inline stores through NonInlineStorageContext, leaving a pointer,
 * and pointers that are replaced or removed get deleted. Every merge path relies on changes
 * staying sorted by key, which insert maintains.
 */
package org.neo4j.internal.blockformat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.function.Function;
import java.util.function.IntConsumer;

import org.apache.commons.lang3.ArrayUtils;
import org.eclipse.collections.api.IntIterable;
import org.eclipse.collections.api.block.procedure.primitive.IntObjectProcedure;
import org.eclipse.collections.api.iterator.IntIterator;
import org.eclipse.collections.api.list.primitive.MutableIntList;
import org.eclipse.collections.api.set.primitive.IntSet;
import org.neo4j.common.EntityType;
import org.neo4j.exceptions.InvalidArgumentException;
import org.neo4j.internal.blockformat.huge.HugeEntityStore;
import org.neo4j.internal.id.IdSequenceProvider;
import org.neo4j.io.pagecache.context.CursorContext;
import org.neo4j.memory.MemoryTracker;
import org.neo4j.storageengine.api.PropertySelection;
import org.neo4j.storageengine.api.StorageProperty;
import org.neo4j.storageengine.api.cursor.StoreCursors;
import org.neo4j.util.VisibleForTesting;
import org.neo4j.values.AnyValueWriter;
import org.neo4j.values.storable.Value;
import org.neo4j.values.storable.Values;
import org.neo4j.values.storable.VectorArray;
import org.neo4j.values.storable.VectorValue;
import org.neo4j.values.utils.PrettyPrinter;

/**
 * Equality, hash and toString depend only on the pending change list, not on the owner or the size
 * limit.
 */
public class MutableProperties {

    /**
     * Uses the default limit on the serialized size of a single value.
     */
    public static MutableProperties empty(long ownerId, EntityType ownerType) {
        return empty(ownerId, ownerType, 2147483639);
    }

    /**
     * Lets tests lower the value size limit; the constructor asserts it is at least 8192.
     */
    @VisibleForTesting
    static MutableProperties empty(long ownerId, EntityType ownerType, int maxPropertySize) {
        return new MutableProperties(ownerId, ownerType, new ArrayList<>(5), maxPropertySize);
    }

    /**
     * Owner identity is passed to the value format and to non-inline store allocation so that
     * stored records can be tied to their entity.
     */
    private final long ownerId;
    private final EntityType ownerType;
    /**
     * Sorted ascending by key, with at most one entry per key. insert keeps this order, and
     * merger, create and mergeHuge depend on it.
     */
    private final List<Property> changes;
    /**
     * Upper bound in bytes for one serialized value; anything larger fails with
     * InvalidArgumentException in writePropertyValuePotentiallyBig.
     */
    private final int maxPropertySize;
    /**
     * Largest key inserted so far, -1 while empty. insert appends in constant time when a key
     * exceeds it, so ascending insertion never scans the list.
     */
    private int maxKey;

    private MutableProperties(long ownerId, EntityType ownerType, List<Property> changes, int maxPropertySize) {
        this.ownerId = ownerId;
        this.ownerType = ownerType;
        this.changes = changes;
        this.maxKey = -1;
        assert maxPropertySize >= 8192 : "maxPropertySize must be at least 8192";
        this.maxPropertySize = maxPropertySize;
    }

    /**
     * The three kinds of pending change: a value still to be serialized, bytes already in block
     * value format that are copied as they are, and a removal marker. Switches over Property rely
     * on the sealed set being exhaustive.
     */
    public sealed interface Property permits DecodedProperty, EncodedProperty, DeletedProperty {
        int key();

        static boolean isDeleted(Property property) {
            return property instanceof DeletedProperty;
        }
    }

    /**
     * NO_VALUE is rejected; a removal must be expressed as DeletedProperty instead.
     */
    record DecodedProperty(int key, Value value) implements Property {
        DecodedProperty {
            assert value != null && value != Values.NO_VALUE;
        }
    }

    /**
     * The encoded bytes run from the buffer's position to its limit. Writing the property leaves
     * that position where it was, so the same instance can be written again.
     */
    record EncodedProperty(int key, BlockByteBuffer buffer) implements Property {
        EncodedProperty {
            assert buffer != null && buffer.hasRemaining();
        }
    }

    record DeletedProperty(int key) implements Property {}

    /**
     * Packs a small key entry with the key delta in the upper bits and the value size in the low 5
     * bits, which is why an inline value is at most 31 bytes. For example, delta 3 and size 10
     * give (3 << 5) | 10 = 106.
     */
    private static int buildPropertyKeyAndValueSize(int key, int valueSize) {
        assert valueSize <= 31 : valueSize;
        return (key << 5) | valueSize;
    }

    /**
     * Small entries are 2 bytes, holding the delta and size from buildPropertyKeyAndValueSize.
     * Large entries are a 4-byte delta followed by a 1-byte size. The largest small delta is 2047:
     * (2047 << 5) | 31 = 65535, which still fits the 16 bits the assertion checks.
     */
    private static void writePropertyKeyAndValueSize(
            BlockByteBuffer buffer, boolean smallKeys, int propertyKey, int valueSize) {
        if (smallKeys) {
            int carrier = buildPropertyKeyAndValueSize(propertyKey, valueSize);
            assert (carrier & ~0xFFFF) == 0 : carrier;
            buffer.putShort((short) carrier);
        } else {
            buffer.putInt(propertyKey);
            assert (valueSize & ~0xFF) == 0 : valueSize;
            buffer.put((byte) valueSize);
        }
    }

    /**
     * Up to 63 keys the count fits into the 6 low bits of the header's first byte, so no second
     * byte is needed.
     */
    private static boolean canHaveSmallLengthHeader(int numKeys) {
        return numKeys <= SMALL_LENGTH_THRESHOLD;
    }

    /**
     * The first byte holds the low 6 bits of numKeys, bit 0x40 when keys are large and bit 0x80
     * when a second byte follows. The second byte holds numKeys >>> 6, plus bit 0x80 when a 4-byte
     * base key follows. For example, 100 large keys give 0x24 | 0x40 | 0x80 = 0xE4, then 1.
     */
    private static void writeKeysHeader(
            BlockByteBuffer buffer, int numKeys, boolean smallLengthHeader, boolean smallKeys, int baseKey) {
        // A non-zero base key needs the flag in the second byte, so it forces the long form even
        // for few keys.
        smallLengthHeader &= baseKey == 0;
        // Runs before anything is written, so an oversized key section throws without leaving a
        // partial header in the buffer.
        checkTooManyKeysForX1XD(numKeys, Properties.keySize(smallKeys), buffer, smallLengthHeader, baseKey);
        byte firstByte = (byte) (cutOff(numKeys, 6)
                | (smallKeys ? 0 : 0x40)
                | (smallLengthHeader ? 0 : 0x80));
        buffer.put(firstByte);

        if (!smallLengthHeader) {
            assert (numKeys & ~0x3FFF) == 0;
            byte secondByte = (byte) (numKeys >>> 6);
            assert (secondByte & 0x80) == 0;
            secondByte |= baseKey == 0 ? 0 : 0x80;
            buffer.put(secondByte);

            if (baseKey > 0) {
                buffer.putInt(baseKey);
            }
        }
    }

    /**
     * A queued removal counts as a change, so this is false even when the only pending changes are
     * deletions.
     */
    public boolean isEmpty() {
        return changes.isEmpty();
    }

    /**
     * Hands each stored key to the consumer together with a slice over just that key's value
     * bytes; a null buffer visits nothing.
     */
    public static void visitProperties(BlockByteBuffer buffer, IntObjectProcedure<BlockByteBuffer> propertyConsumer) {
        PropertiesIterator propertiesIterator = iterateProperties(buffer);
        while (propertiesIterator.next()) {
            propertyConsumer.value(propertiesIterator.key(), propertiesIterator.valueBuffer());
        }
    }

    public static PropertiesIterator iterateProperties(BlockByteBuffer buffer) {
        // A null buffer gets the shared empty iterator rather than a new one.
        return buffer != null ? new ByteBufferPropertiesIterator(buffer) : NO_PROPERTIES;
    }

    /**
     * Decides the header form in two phases: call evalKey for every key that will be written, in
     * ascending order, then call eval once. keySize is the per-entry byte size used to find where
     * values begin.
     */
    static class HeaderState {
        int numKeys;
        boolean largeKeys;

        private int prevKey;
        boolean smallLengthHeader;
        int keySize;

        void evalKey(int key) {
            numKeys++;
            // prevKey starts at 0, matching the writers, which also delta-encode the first key
            // against 0. One gap above 2047 makes every entry large: for keys 5 and 3000 the delta
            // is 2995, so 4-byte deltas are used throughout.
            largeKeys |= key - prevKey > SMALL_KEY_DELTA_THRESHOLD;
            prevKey = key;
        }

        void eval() {
            smallLengthHeader = canHaveSmallLengthHeader(numKeys);
            keySize = Properties.keySize(!largeKeys);
        }
    }

    /**
     * Decodes the header and every key entry into a flat array of (key, value size, value offset)
     * triples. Offsets are positions in the buffer's own index space, so callers add arrayOffset
     * to reach the backing array. The buffer position is restored afterwards, and a null or empty
     * buffer yields an empty array.
     */
    public static int[] collectKeySizeOffsets(BlockByteBuffer buffer) {
        if (buffer != null && buffer.limit() != 0) {
            int pos = buffer.position();
            long header = Properties.readKeysHeader(buffer);
            int numExistingKeys = Properties.numKeysFromKeysHeader(header);
            int[] existingTriples = new int[numExistingKeys * 3];
            boolean usedSmallKeys = Properties.smallKeysFromKeysHeader(header);
            // Keys are stored as deltas, and the first is relative to the header's base key, which
            // is 0 for blocks written here.
            int prevKey = Properties.baseKeyFromKeysHeader(header);
            int keySize = Properties.keySize(usedSmallKeys);
            // Values start right after the last key entry and are contiguous. If values begin at v
            // and have sizes 4, 10 and 2, the offsets are v, v + 4 and v + 14.
            int valueOffset = buffer.position() + numExistingKeys * keySize;

            for (int i = 0; i < numExistingKeys; i++) {
                long keyDeltaAndValueSize = Properties.readKeyAndValueSize(buffer, usedSmallKeys);
                int key = prevKey + Properties.keyOfKeyAndValueSize(keyDeltaAndValueSize);
                int size = Properties.valueSizeOfKeyAndValueSize(keyDeltaAndValueSize);
                existingTriples[i * 3] = key;
                existingTriples[i * 3 + 1] = size;
                existingTriples[i * 3 + 2] = valueOffset;
                valueOffset += size;
                prevKey = key;
            }

            buffer.position(pos);
            return existingTriples;
        } else {
            return ArrayUtils.EMPTY_INT_ARRAY;
        }
    }

    /**
     * Source of entries for writeBlock. Keys must ascend, because they are written as deltas from
     * the previous key, and writeValue must write exactly valueSize bytes, which writeBlock
     * asserts.
     */
    public interface BlockEntries {
        int count();

        int key(int index);

        int valueSize(int index);

        void writeValue(int index, BlockByteBuffer valueOut);
    }

    /**
     * Takes the stored bytes of one value. Only when they encode a pointer is the pointer decoded
     * and its non-inline record deleted through the context; inline values need no cleanup.
     */
    private void deleteIfNonInline(
            byte[] buffer,
            int offset,
            int size,
            NonInlineStorageContext context,
            MemoryTracker memoryTracker,
            StoreCursors storeCursors,
            TrackedReusableBlockByteBuffer reusedBuffer) {
        BlockByteBuffer propertyBuffer = BlockByteBuffer.wrap(buffer, offset, size);
        if (PropertyValueFormat.isReadPointerValue(propertyBuffer)) {
            PropertyValueFormat.ReadPointerValue pointer = (PropertyValueFormat.ReadPointerValue) PropertyValueFormat
                    .read(
                            ownerId,
                            ownerType,
                            propertyBuffer,
                            context.bigPropertyValueStore(),
                            context.vectorStores(),
                            storeCursors,
                            reusedBuffer);
            context.delete(pointer, memoryTracker);
        }
    }

    /**
     * Writes one pending change into valueBuffer and returns the number of bytes written. That
     * count becomes the size in the key entry, so it must be exact.
     */
    private int writePropertyValue(
            Property property,
            NonInlineStorageContext context,
            PropertyValueFormat format,
            BlockByteBuffer valueBuffer,
            long ownerId,
            EntityType ownerType,
            MemoryTracker memoryTracker,
            CursorContext cursorContext,
            IdSequenceProvider idSequenceProvider) {
        return switch (property) {
            case DecodedProperty prop -> writePropertyValuePotentiallyBig(
                    prop.value,
                    context,
                    format,
                    valueBuffer,
                    ownerId,
                    ownerType,
                    memoryTracker,
                    cursorContext,
                    idSequenceProvider);
            case EncodedProperty prop -> {
                BlockByteBuffer buffer = prop.buffer;
                int initial = buffer.position();
                valueBuffer.put(buffer);
                // The size is measured by how far the source buffer's position moved during the
                // copy; the position goes back so that the value can be written again.
                int size = buffer.position() - initial;
                buffer.position(initial);
                yield size;
            }
            // A removal written through this path becomes the encoded NO_VALUE marker, which
            // PropertiesIterator.property later reads back as DeletedProperty.
            case DeletedProperty ignored -> writePropertyValue(format, Values.NO_VALUE, valueBuffer);
        };
    }

    /**
     * Writes an inline value when it fits in 31 bytes. Otherwise it serializes the value
     * separately, stores it in a non-inline store and writes only the pointer into valueBuffer. It
     * returns the bytes written to valueBuffer, and it throws InvalidArgumentException when the
     * value exceeds maxPropertySize.
     */
    private int writePropertyValuePotentiallyBig(
            Value value,
            NonInlineStorageContext context,
            PropertyValueFormat format,
            BlockByteBuffer valueBuffer,
            long ownerId,
            EntityType ownerType,
            MemoryTracker memoryTracker,
            CursorContext cursorContext,
            IdSequenceProvider idSequenceProvider) {
        // Each vector of the array is stored on its own first, so the array that continues down
        // this path holds only vector record ids.
        if (value instanceof VectorArray vectorArray) {
            value = convertVectorArrayToVectorPointerArray(
                    vectorArray, context, format, memoryTracker, cursorContext, idSequenceProvider);
        }

        // Both bounds come from the format without serializing. The best case decides whether
        // inlining is possible at all, and the worst case decides how much to allocate.
        long worstCaseSize = format.worstCaseSize(value);
        long bestCaseSize = format.bestCaseSize(value);

        final BlockByteBuffer serializedValue;
        if (format.neverInline(value) || bestCaseSize > 31) {
            // Never inlined, or can't fit in valueBuffer (best case size exceeds 31 bytes)
            if (bestCaseSize > maxPropertySize) {
                // Too big even for the non-inline stores. Fail early.
                PrettyPrinter prettyPrinter = new PrettyPrinter("\"", AnyValueWriter.EntityMode.FULL, 100);
                value.writeTo(prettyPrinter);
                throw InvalidArgumentException.propertyValueTooBig(
                        value.getTypeName(), maxPropertySize, prettyPrinter.value());
            }

            // Write it to a buffer with worst case size, to not bother with exact size up-front.
            if (worstCaseSize <= maxPropertySize) {
                // Memory is charged before allocating the temporary copy. The int cast is in range
                // because worstCaseSize is at most maxPropertySize here.
                memoryTracker.allocateHeap(worstCaseSize);
                serializedValue = BlockByteBuffer.allocate((int) worstCaseSize);
                format.prepare(serializedValue);
                value.writeTo(format);
            } else {
                // This writing should notice about the issue of not fitting into maxPropertySize
                memoryTracker.allocateHeap(maxPropertySize);
                // When the worst case exceeds the limit but the best case does not, only the exact
                // size can tell. Writing into a limit-sized buffer lets an overflow surface as
                // BufferFullException, which is reported as the same too-big error as the early
                // check.
                serializedValue = BlockByteBuffer.allocate(maxPropertySize);
                format.prepare(serializedValue);
                try {
                    value.writeTo(format);
                } catch (BufferFullException e) {
                    PrettyPrinter prettyPrinter = new PrettyPrinter("\"", AnyValueWriter.EntityMode.FULL, 100);
                    value.writeTo(prettyPrinter);
                    throw InvalidArgumentException.propertyValueTooBig(
                            value.getTypeName(), maxPropertySize, prettyPrinter.value());
                }
            }
        } else {
            // Value may fit in valueBuffer, but we don't know exactly.
            // Write directly to valueBuffer if it's going to fit this time
            if (worstCaseSize <= 31) {
                // The value is guaranteed to fit the 5-bit size field, so it goes straight into
                // the block.
                return writePropertyValue(format, value, valueBuffer);
            }

            // Write it to valueBuffer, even though it may not fit, which it will know after writing.
            // After the write, if it didn't fit, copy it into a right-sized buffer.
            int positionBeforeTryWrite = valueBuffer.position();
            // The attempted write lands directly in the block. If the actual size is at most 31 it
            // stays there, so a value with worst case 40 that encodes to 25 bytes is inlined.
            int size = writePropertyValue(format, value, valueBuffer);
            if (size <= 31) {
                return size;
            }

            // This is the number of bytes just written; a 35-byte result, for example, is copied
            // into a 35-byte buffer. valueBuffer is then rewound to where the value began, so the
            // pointer written below overwrites those bytes.
            int capacity = valueBuffer.position() - positionBeforeTryWrite;
            memoryTracker.allocateHeap(capacity);
            serializedValue = BlockByteBuffer.allocate(capacity);
            serializedValue.put(valueBuffer.array(), positionBeforeTryWrite, serializedValue.limit());
            valueBuffer.position(positionBeforeTryWrite);
        }
        // Flipping makes the serialized bytes readable from index 0 to the written length before
        // they are handed to the store.
        serializedValue.flip();

        // The context picks the store by value type, and the value here may already be the vector
        // pointer array built above.
        NonInlineStorageContext.NonInlineValueStore store = context.storeForValue(value);
        NonInlineStorageContext.NonInlineValueData data = store.allocate(
                ownerId, ownerType, serializedValue, idSequenceProvider, cursorContext, memoryTracker);
        context.create(data);
        PropertyValueFormat.WritePointerValue pointer = format.createPointerForStore(store, data.id());
        // Only the pointer ends up in the block, and its encoded size is what the caller records
        // in the key entry.
        return writePropertyValue(format, pointer, valueBuffer);
    }

    /**
     * Serializes each vector into its own worst-case-sized buffer, allocates a non-inline record
     * for it and keeps the record's id type and id. The returned value lists those ids in array
     * order.
     */
    private PropertyValueFormat.VectorPointerArrayWriteValue convertVectorArrayToVectorPointerArray(
            VectorArray vectorArray,
            NonInlineStorageContext context,
            PropertyValueFormat format,
            MemoryTracker memoryTracker,
            CursorContext cursorContext,
            IdSequenceProvider idSequenceProvider) {
        int length = vectorArray.intSize();
        VectorPropertyValueRecord.VectorRecordId[] ids = new VectorPropertyValueRecord.VectorRecordId[length];

        for (int i = 0; i < length; i++) {
            VectorValue vector = vectorArray.value(i);
            long worstCaseSize = format.worstCaseSize(vector);
            memoryTracker.allocateHeap(worstCaseSize);
            BlockByteBuffer vectorBuffer = BlockByteBuffer.allocate((int) worstCaseSize);
            format.prepare(vectorBuffer);
            vector.writeTo(format);
            vectorBuffer.flip();

            NonInlineStorageContext.NonInlineValueStore store = context.storeForValue(vector);
            NonInlineStorageContext.NonInlineValueData data = store.allocate(
                    ownerId, ownerType, vectorBuffer, idSequenceProvider, cursorContext, memoryTracker);
            context.create(data);
            // The record allocated for a vector is cast to VectorPropertyValueRecord so that its
            // id type can be kept beside the id.
            ids[i] = new VectorPropertyValueRecord.VectorRecordId(
                    ((VectorPropertyValueRecord) data).idType(), data.id());
        }

        return new PropertyValueFormat.VectorPointerArrayWriteValue(ids);
    }

    /**
     * prepare points the format at the target buffer, and writeTo then emits through it. The
     * result is the bytes written, measured by the change in position.
     */
    private static int writePropertyValue(PropertyValueFormat format, Value v, BlockByteBuffer to) {
        int pos = to.position();
        format.prepare(to);
        v.writeTo(format);
        return to.position() - pos;
    }

    /**
     * Reports every key of the stored block into removed. When deleteNonInlineValues is set, it
     * also deletes the non-inline record behind each pointer value; inline values need no further
     * work.
     */
    static void removeAll(
            long ownerId,
            EntityType ownerType,
            BlockByteBuffer buffer,
            MutableIntList removed,
            NonInlineStorageContext context,
            StoreCursors storeCursors,
            MemoryTracker memoryTracker,
            boolean deleteNonInlineValues,
            TrackedReusableBlockByteBuffer reusedBuffer) {
        int[] keySizeOffsetTriplets = collectKeySizeOffsets(buffer);
        int size;
        int offset;
        for (int i = 0, key; i < keySizeOffsetTriplets.length; ) {
            key = keySizeOffsetTriplets[i++];
            size = keySizeOffsetTriplets[i++];
            offset = keySizeOffsetTriplets[i++];
            if (deleteNonInlineValues) {
                BlockByteBuffer valueBuffer =
                        BlockByteBuffer.wrap(buffer.array(), buffer.arrayOffset() + offset, size);
                if (PropertyValueFormat.isReadPointerValue(valueBuffer)) {
                    PropertyValueFormat.ReadPointerValue pointer = (PropertyValueFormat.ReadPointerValue)
                            PropertyValueFormat.read(
                                    ownerId,
                                    ownerType,
                                    valueBuffer,
                                    context.bigPropertyValueStore(),
                                    context.vectorStores(),
                                    storeCursors,
                                    reusedBuffer);
                    context.delete(pointer, memoryTracker);
                }
            }
            removed.add(key);
        }
    }

    /**
     * Writes into out a new block holding only the keys in filter, with their value bytes copied
     * unchanged, pointers included, and no non-inline store work. It returns false and writes
     * nothing when the input is empty or no key is kept.
     */
    static boolean filter(BlockByteBuffer in, IntSet filter, BlockByteBuffer out) {
        int[] keySizeOffsets = collectKeySizeOffsets(in);
        int numKeys = keySizeOffsets.length / 3;
        int size;
        int offset;

        if (numKeys == 0) {
            return false;
        }

        // Count the number of keys we're actually going to keep.
        HeaderState header = new HeaderState();
        int key;
        for (int i = 0; i < numKeys; i++) {
            key = keySizeOffsets[i * 3];
            if (filter.contains(key)) {
                header.evalKey(key);
            }
        }
        header.eval();

        if (header.numKeys == 0) {
            return false;
        }

        writeKeysHeader(out, header.numKeys, header.smallLengthHeader, !header.largeKeys, 0);
        // Key entries go through out, while values go through a second view over the same array
        // that starts after the whole key section. Afterwards out is moved to the end of the
        // values.
        BlockByteBuffer valueBuffer = BlockByteBuffer.wrap(out.array())
                .position(out.position() + header.keySize * header.numKeys);
        for (int i = 0, prevKey = 0; i < numKeys * 3; ) {
            key = keySizeOffsets[i++];
            size = keySizeOffsets[i++];
            offset = keySizeOffsets[i++];
            if (filter.contains(key)) {
                writePropertyKeyAndValueSize(out, !header.largeKeys, key - prevKey, size);
                prevKey = key;
                valueBuffer.put(in.array(), in.arrayOffset() + offset, size);
            }
        }
        out.position(valueBuffer.position());
        return true;
    }

    /**
     * Adapts huge-store keys and raw values to BlockEntries. Each raw buffer is copied from its
     * array start up to its limit, so the value size is the limit.
     */
    static boolean write(HugeEntityStore.HugeProperties properties, BlockByteBuffer out) {
        return writeBlock(
                new BlockEntries() {
                    @Override
                    public int count() {
                        return properties.keys().length;
                    }

                    @Override
                    public int key(int index) {
                        return properties.keys()[index];
                    }

                    @Override
                    public int valueSize(int index) {
                        return properties.rawValues()[index].limit();
                    }

                    @Override
                    public void writeValue(int index, BlockByteBuffer valueOut) {
                        BlockByteBuffer value = properties.rawValues()[index];
                        valueOut.put(value.array(), value.arrayOffset(), value.limit());
                    }
                },
                out);
    }

    /**
     * Builds a block from arbitrary entries using the same two passes as create: sizing the header
     * from all keys, then writing entries and values. It returns false without writing when there
     * are no entries.
     */
    public static boolean writeBlock(BlockEntries entries, BlockByteBuffer out) {
        int numKeys = entries.count();
        if (numKeys == 0) {
            return false;
        }
        HeaderState header = new HeaderState();
        for (int i = 0; i < numKeys; i++) {
            header.evalKey(entries.key(i));
        }
        header.eval();

        writeKeysHeader(out, header.numKeys, header.smallLengthHeader, !header.largeKeys, 0);
        BlockByteBuffer valueBuffer = BlockByteBuffer.wrap(out.array())
                .position(out.position() + header.keySize * header.numKeys);
        for (int i = 0, prevKey = 0; i < numKeys; i++) {
            var key = entries.key(i);
            var size = entries.valueSize(i);
            writePropertyKeyAndValueSize(out, !header.largeKeys, key - prevKey, size);
            prevKey = key;

            var valueStart = valueBuffer.position();
            entries.writeValue(i, valueBuffer);
            assert valueBuffer.position() - valueStart == size
                    : "Value %d wrote %d bytes, not %d".formatted(i, valueBuffer.position() - valueStart, size);
        }
        out.position(valueBuffer.position());
        return true;
    }

    /**
     * Serializes all pending changes as a brand new block in after, without reading any earlier
     * block. A queued removal is written as a NO_VALUE entry here, and nothing is written when
     * there are no changes.
     */
    public void create(
            BlockByteBuffer after,
            NonInlineStorageContext context,
            MemoryTracker memoryTracker,
            CursorContext cursorContext,
            IdSequenceProvider idSequenceProvider,
            GraphUpdates.VersionCustomizations versionCustomizations) {
        HeaderState header = new HeaderState();
        for (var prop : changes) {
            header.evalKey(prop.key());
        }
        header.eval();

        if (header.numKeys == 0) {
            return;
        }

        // write header, then the values after the keys
        writeKeysHeader(after, header.numKeys, header.smallLengthHeader, !header.largeKeys, 0);

        var totalSizeOfKeys = header.keySize * header.numKeys;
        var valuesStartPosition = after.position() + totalSizeOfKeys;
        // The key section must leave at least one byte for values; otherwise the value view would
        // start at or beyond capacity.
        if (valuesStartPosition >= after.capacity()) {
            throw new BufferFullException("Not enough space to write keys");
        }
        BlockByteBuffer valueBuffer = BlockByteBuffer.wrap(after.array()).position(valuesStartPosition);
        // Deltas start from 0 because the header was written with base key 0, the same convention
        // collectKeySizeOffsets decodes.
        int prevKey = 0;
        var format = new PropertyValueFormat(ownerId, ownerType, versionCustomizations);
        for (Property prop : changes) {
            int key = prop.key();
            writeAddedProperty(
                    prop,
                    key - prevKey,
                    header,
                    after,
                    valueBuffer,
                    context,
                    format,
                    ownerId,
                    ownerType,
                    memoryTracker,
                    cursorContext,
                    idSequenceProvider);
            prevKey = key;
        }
        after.position(valueBuffer.position());
    }

    /**
     * Rejects more than 8191 keys, and key sections that do not fit the remaining space. The
     * header is 1 byte, plus 1 in long form, plus 4 with a base key. For example, 100 keys with
     * 5-byte entries need 2 + 500 = 502 bytes.
     */
    private static void checkTooManyKeysForX1XD(
            int numKeys, int keySize, BlockByteBuffer targetBuffer, boolean smallLengthHeader, int baseKey) {
        if (numKeys > 8191) {
            throw new BufferFullException("Number of properties " + numKeys + " is too large for X1/XD");
        }
        int headerSize = 1 + (smallLengthHeader ? 0 : 1) + (baseKey > 0 ? 4 : 0);
        if (headerSize + (numKeys * keySize) > targetBuffer.remaining()) {
            throw new BufferFullException(
                    "Property key data numKeys:" + numKeys + ", keySize:" + keySize + " is too large for X1/XD");
        }
    }

    /**
     * Rejects negative key tokens before anything is written. The value is written first because
     * its byte count is needed for the key entry.
     */
    private void writeAddedProperty(
            Property property,
            int deltaKey,
            HeaderState header,
            BlockByteBuffer headerBuffer,
            BlockByteBuffer valueBuffer,
            NonInlineStorageContext context,
            PropertyValueFormat format,
            long ownerId,
            EntityType ownerType,
            MemoryTracker memoryTracker,
            CursorContext cursorContext,
            IdSequenceProvider idSequenceProvider) {
        int key = property.key();
        if (key < 0) {
            throw new IllegalArgumentException("Illegal property key token ID " + key);
        }
        int size = writePropertyValue(
                property,
                context,
                format,
                valueBuffer,
                ownerId,
                ownerType,
                memoryTracker,
                cursorContext,
                idSequenceProvider);

        writePropertyKeyAndValueSize(headerBuffer, !header.largeKeys, deltaKey, size);
    }

    void merge(
            BlockByteBuffer before,
            BlockByteBuffer after,
            MutableIntList unchanged,
            MutableIntList changed,
            MutableIntList changedIdentical,
            boolean lenient,
            GraphUpdates.SerializationContext serializationContext,
            NonInlineStorageContext nonInlineStorageContext) {
        // First pass collects the header info, second pass writes keys and values.
        int[] existingTriplets = collectKeySizeOffsets(before);

        // Only surviving keys count toward the header, so removed() does nothing in this pass. The
        // writing pass must visit keys in the same order for the header to match.
        HeaderState header = new HeaderState();
        merger(existingTriplets, changes, lenient, new MergeVisitor() {
            @Override
            public void unmodified(int key, int size, int offset, int deltaKey) {
                header.evalKey(key);
            }

            @Override
            public void updated(MutableProperties.Property property, int beforeSize, int beforeOffset, int deltaKey) {
                header.evalKey(property.key());
            }

            @Override
            public void added(Property property, int deltaKey) {
                header.evalKey(property.key());
            }

            @Override
            public void removed(int key, int size, int offset) {}
        });

        header.eval();

        // When every key is removed, no header is written and the key section is empty, so after
        // ends at the position where it started.
        if (header.numKeys > 0) {
            writeKeysHeader(after, header.numKeys, header.smallLengthHeader, !header.largeKeys, 0);
        }
        BlockByteBuffer valueBuffer = BlockByteBuffer.wrap(after.array())
                .position(after.position() + header.keySize * header.numKeys);
        // This scratch buffer is only used to read pointer values for the identical-value
        // comparison.
        var reusableBlockByteBuffer = new TrackedReusableBlockByteBuffer(serializationContext.memoryTracker());
        var versionCustomizations =
                serializationContext.serialization().versionCustomizations();
        PropertyValueFormat format = new PropertyValueFormat(
                ownerId,
                ownerType,
                serializationContext
                        .serialization()
                        .versionCustomizations());
        merger(existingTriplets, changes, lenient, new MergeVisitor() {
            @Override
            public void unmodified(int key, int size, int offset, int deltaKey) {
                writePropertyKeyAndValueSize(after, !header.largeKeys, deltaKey, size);
                valueBuffer.put(before.array(), before.arrayOffset() + offset, size);
                unchanged.add(key);
            }

            @Override
            public void updated(MutableProperties.Property property, int beforeSize, int beforeOffset, int deltaKey) {
                // When identical tracking is supported and the new value equals the stored one,
                // the old bytes are kept as they are and any non-inline record stays in place. The
                // key is reported both as unchanged and as changedIdentical, not as changed.
                if (versionCustomizations.supportsIdenticalPropertyValueTracking()
                        && propertyValueUnchanged(
                                before,
                                beforeOffset,
                                beforeSize,
                                property,
                                nonInlineStorageContext,
                                serializationContext.storeCursors(),
                                reusableBlockByteBuffer,
                                serializationContext.memoryTracker())) {
                    writePropertyKeyAndValueSize(after, !header.largeKeys, deltaKey, beforeSize);
                    valueBuffer.put(before.array(), before.arrayOffset() + beforeOffset, beforeSize);
                    unchanged.add(property.key());
                    changedIdentical.add(property.key());
                } else {
                    // Changed
                    deleteIfNonInline(
                            before.array(),
                            before.arrayOffset() + beforeOffset,
                            beforeSize,
                            nonInlineStorageContext,
                            serializationContext.memoryTracker(),
                            serializationContext.storeCursors(),
                            serializationContext.reusedBuffer());
                    int size = writePropertyValue(
                            property,
                            nonInlineStorageContext,
                            format,
                            valueBuffer,
                            ownerId,
                            ownerType,
                            serializationContext.memoryTracker(),
                            serializationContext.cursorContext(),
                            serializationContext.idSequenceProvider());
                    writePropertyKeyAndValueSize(after, !header.largeKeys, deltaKey, size);
                    changed.add(property.key());
                }
            }

            @Override
            public void added(Property property, int deltaKey) {
                // Added
                writeAddedProperty(
                        property,
                        deltaKey,
                        header,
                        after,
                        valueBuffer,
                        nonInlineStorageContext,
                        format,
                        ownerId,
                        ownerType,
                        serializationContext.memoryTracker(),
                        serializationContext.cursorContext(),
                        serializationContext.idSequenceProvider());
                changed.add(property.key());
            }

            @Override
            public void removed(int key, int size, int offset) {
                // A removed key gets no entry in the new block; the only effects are freeing its
                // non-inline record and reporting the key as changed.
                deleteIfNonInline(
                        before.array(),
                        before.arrayOffset() + offset,
                        size,
                        nonInlineStorageContext,
                        serializationContext.memoryTracker(),
                        serializationContext.storeCursors(),
                        serializationContext.reusedBuffer());
                changed.add(key);
            }
        });
        after.position(valueBuffer.position());
    }

    /**
     * Merges the stored block with the changes like merge does, but emits each surviving property
     * to the consumer as (key, null, bytes) instead of writing a block. Unmodified values are
     * copied out of before; updated and added ones are freshly encoded.
     */
    public void moveToHuge(
            BlockByteBuffer before,
            NonInlineStorageContext context,
            HugePropertyCommandDataConsumer commandDataConsumer,
            IntConsumer unchanged,
            IntConsumer changed,
            MemoryTracker memoryTracker,
            boolean lenient,
            CursorContext cursorContext,
            IdSequenceProvider idSequenceProvider,
            GraphUpdates.VersionCustomizations versionCustomizations,
            StoreCursors storeCursors,
            TrackedReusableBlockByteBuffer reusedBuffer) {
        merger(collectKeySizeOffsets(before), changes, lenient, new MergeVisitor() {
            @Override
            public void unmodified(int key, int size, int offset, int deltaKey) {
                commandDataConsumer.accept(key, null, beforeValueArray(offset, size));
                unchanged.accept(key);
            }

            // Copies a value out of before so that the emitted array does not share before's
            // backing storage.
            private byte[] beforeValueArray(int offset, int size) {
                int from = before.arrayOffset() + offset;
                return Arrays.copyOfRange(before.array(), from, from + size);
            }

            @Override
            public void updated(MutableProperties.Property property, int beforeSize, int beforeOffset, int deltaKey) {
                // The old value's non-inline record is freed first, and the new value is then
                // encoded, possibly into a new record.
                deleteIfNonInline(
                        before.array(),
                        before.arrayOffset() + beforeOffset,
                        beforeSize,
                        context,
                        memoryTracker,
                        storeCursors,
                        reusedBuffer);

                int key = property.key();
                commandDataConsumer.accept(
                        key,
                        null,
                        encodeValueAsArray(
                                property,
                                context,
                                memoryTracker,
                                cursorContext,
                                idSequenceProvider,
                                versionCustomizations));
                changed.accept(key);
            }

            @Override
            public void added(Property property, int deltaKey) {
                int key = property.key();
                commandDataConsumer.accept(
                        key,
                        null,
                        encodeValueAsArray(
                                property,
                                context,
                                memoryTracker,
                                cursorContext,
                                idSequenceProvider,
                                versionCustomizations));
                changed.accept(key);
            }

            // Removed keys emit nothing to the consumer; the key is only reported as changed after
            // its non-inline record is freed.
            @Override
            public void removed(int key, int size, int offset) {
                // Removed
                deleteIfNonInline(
                        before.array(),
                        before.arrayOffset() + offset,
                        size,
                        context,
                        memoryTracker,
                        storeCursors,
                        reusedBuffer);
                changed.accept(key);
            }
        });
    }

    /**
     * Returns the value's block encoding as a standalone array. A decoded value goes through
     * writePropertyValuePotentiallyBig, so the result is either an inline value or a pointer to a
     * newly stored record. A removal throws IllegalStateException, because callers handle
     * deletions before calling this.
     */
    private byte[] encodeValueAsArray(
            Property property,
            NonInlineStorageContext context,
            MemoryTracker memoryTracker,
            CursorContext cursorContext,
            IdSequenceProvider idSequenceProvider,
            GraphUpdates.VersionCustomizations versionCustomizations) {
        // The scratch buffer is charged to a scoped tracker that is released on close. The
        // returned array outlives that scope, so it is charged to the outer tracker instead.
        try (MemoryTracker scopedMemoryTracker = memoryTracker.getScopedMemoryTracker()) {
            BlockByteBuffer buffer = switch (property) {
                case DecodedProperty prop -> {
                    scopedMemoryTracker.allocateHeap(PESSIMISTIC_SINGLE_INLINED_VALUE_BUFFER_SIZE);
                    var inlineBuffer = BlockByteBuffer.allocate(PESSIMISTIC_SINGLE_INLINED_VALUE_BUFFER_SIZE);
                    writePropertyValuePotentiallyBig(
                            prop.value,
                            context,
                            new PropertyValueFormat(ownerId, ownerType, versionCustomizations),
                            inlineBuffer,
                            ownerId,
                            ownerType,
                            scopedMemoryTracker,
                            cursorContext,
                            idSequenceProvider);
                    // Flipping limits the scratch buffer to the bytes written, so only those bytes
                    // are copied out.
                    yield inlineBuffer.flip();
                }
                case EncodedProperty prop -> prop.buffer;
                case DeletedProperty ignored -> throw new IllegalStateException("Cannot write a deleted property");
            };
            int offset = buffer.arrayOffset();
            memoryTracker.allocateHeap(buffer.remaining());
            // The copy covers position to limit, so an encoded property's bytes are copied without
            // moving its buffer.
            return Arrays.copyOfRange(buffer.array(), offset + buffer.position(), offset + buffer.limit());
        }
    }

    /**
     * Applies the changes to an entity held in the huge store. It reads all existing keys, then
     * the stored values of just the changed keys. Two cursors walk those ascending arrays
     * alongside the sorted changes, emitting update, removal or add commands and classifying every
     * key.
     */
    void mergeHuge(
            long entityId,
            EntityType entityType,
            HugePropertyCommandDataConsumer commandDataConsumer,
            MutableIntList unchangedProperties,
            MutableIntList changedProperties,
            MutableIntList changedIdenticalProperties,
            boolean lenient,
            GraphUpdates.SerializationContext serializationContext,
            NonInlineStorageContext nonInlineStorageContext) {
        var hugeStore = serializationContext.stores().hugeEntityStore;
        var memoryTracker = serializationContext.memoryTracker();
        var storeCursors = serializationContext.storeCursors();
        var cursorContext = serializationContext.cursorContext();
        var idSequenceProvider = serializationContext.idSequenceProvider();
        var versionCustomizations =
                serializationContext.serialization().versionCustomizations();
        var reusableBlockByteBuffer = new TrackedReusableBlockByteBuffer(memoryTracker);
        // Reading with ALL_PROPERTY_KEYS is used only for the key list, which drives the unchanged
        // bookkeeping.
        int[] existingKeys = hugeStore
                .readProperties(
                        entityId,
                        entityType,
                        PropertySelection.ALL_PROPERTY_KEYS,
                        storeCursors,
                        cursorContext,
                        true,
                        reusableBlockByteBuffer)
                .keys();
        // Changes are sorted, so this selection asks for keys in ascending order, and matchingIdx
        // can advance through the results in step with the loop.
        int[] addedOrUpdatedKeys = changes.stream().mapToInt(Property::key).toArray();
        var matchingValues = hugeStore.readProperties(
                entityId,
                entityType,
                PropertySelection.selection(addedOrUpdatedKeys),
                storeCursors,
                cursorContext,
                true,
                reusableBlockByteBuffer);

        // when this is done every key from existingKeys is in either unchanged or changed.
        // changed means it was either added, removed or updated with a concrete value,
        // unchanged means it was detected to be equal to what it was before.
        int existingIdx = 0, matchingIdx = 0;
        for (Property property : changes) {
            int key = property.key();
            // unchanged properties
            while (existingIdx < existingKeys.length && existingKeys[existingIdx] < key) {
                unchangedProperties.add(existingKeys[existingIdx++]);
            }

            // either add or update
            if (matchingIdx < matchingValues.keys().length && matchingValues.keys()[matchingIdx] == key) {
                // there was a read before value i.e. this is doing an update
                Value beforeValue = matchingValues.values()[matchingIdx];
                if (versionCustomizations.supportsIdenticalPropertyValueTracking()
                        && propertyValueUnchanged(beforeValue, property, memoryTracker)) {
                    unchangedProperties.add(key);
                    changedIdenticalProperties.add(key);

                    // skip past this key in existingKeys for the next outer iteration
                    if (existingIdx < existingKeys.length && existingKeys[existingIdx] == key) {
                        existingIdx++;
                    }
                    // skip past this key in out matching values for the next outer iteration
                    matchingIdx++;
                    continue;
                }

                // A stored pointer is freed whether the key is being updated or removed, since the
                // old record is no longer referenced either way.
                if (beforeValue instanceof PropertyValueFormat.ReadPointerValue pointer) {
                    nonInlineStorageContext.delete(pointer, memoryTracker);
                }

                // find the exact place to apply the command to _AND_ move that past so that outer logic still holds
                if (existingIdx < existingKeys.length && existingKeys[existingIdx] == key) {
                    // there's an update command to write
                    if (Property.isDeleted(property)) {
                        // A removal emits the stored bytes as the before side and null as the
                        // after side, so the consumer sees the key disappear.
                        commandDataConsumer.accept(key, matchingValues.rawValues()[matchingIdx].array(), null);
                    } else {
                        commandDataConsumer.accept(
                                key,
                                matchingValues.rawValues()[matchingIdx].array(),
                                encodeValueAsArray(
                                        property,
                                        nonInlineStorageContext,
                                        memoryTracker,
                                        cursorContext,
                                        idSequenceProvider,
                                        serializationContext
                                                .serialization()
                                                .versionCustomizations()));
                    }
                    existingIdx++;
                }
                matchingIdx++;
                changedProperties.add(key);
            } else {
                // there's no read before value, i.e. the caller wants to add this property
                boolean deleted = Property.isDeleted(property);
                // Removing a key that is not stored is tolerated only in lenient mode; it emits
                // nothing and the key is reported neither as changed nor as unchanged.
                assert lenient || !deleted : "Trying to remove a property with key:" + key + " that doesn't exist";
                if (!deleted) {
                    commandDataConsumer.accept(
                            key,
                            null,
                            encodeValueAsArray(
                                    property,
                                    nonInlineStorageContext,
                                    memoryTracker,
                                    cursorContext,
                                    idSequenceProvider,
                                    serializationContext
                                            .serialization()
                                            .versionCustomizations()));
                    changedProperties.add(key);
                }
            }
        }

        // trailing property keys on "before" that we know will be unchanged since we didn't see them changed
        while (existingIdx < existingKeys.length) {
            unchangedProperties.add(existingKeys[existingIdx++]);
        }
    }

    /**
     * Compares a stored block value with a pending change. A removal always counts as changed.
     * Decoded values must have the same value type and be equal, so equal values of different
     * types count as changed.
     */
    private static boolean propertyValueUnchanged(
            BlockByteBuffer before,
            int beforeOffset,
            int beforeSize,
            Property after,
            NonInlineStorageContext context,
            StoreCursors storeCursors,
            TrackedReusableBlockByteBuffer reusableBuffer,
            MemoryTracker memoryTracker) {
        // Compares the stored value with the transaction's value. Pointer values are read and decoded
        // before comparison, plain values are compared byte by byte, and a pointer compared to a
        // non-pointer is considered changed.
        var beforePos = before.position();
        // Reads move before's position, and it is restored in the finally block below.
        try {
            return switch (after) {
                case DecodedProperty decodedProperty -> {
                    Value beforeValue = PropertyValueFormat.ensureEagerlyRead(
                            PropertyValueFormat.read(
                                    before.position(beforeOffset),
                                    context.bigPropertyValueStore(),
                                    context.vectorStores(),
                                    storeCursors,
                                    reusableBuffer),
                            memoryTracker);
                    yield beforeValue.isSameValueTypeAs(decodedProperty.value())
                            && beforeValue.equals(decodedProperty.value());
                }
                case EncodedProperty encodedProperty -> {
                    boolean beforeIsPointer = PropertyValueFormat.isPointerValue(before.position(beforeOffset));
                    boolean afterIsPointer = PropertyValueFormat.isPointerValue(encodedProperty.buffer);
                    if (beforeIsPointer || afterIsPointer) {
                        if (beforeIsPointer && afterIsPointer) {
                            var afterPos = encodedProperty.buffer.position();
                            try {
                                Value beforeValue = PropertyValueFormat.ensureEagerlyRead(
                                        PropertyValueFormat.read(
                                                before.position(beforeOffset),
                                                context.bigPropertyValueStore(),
                                                context.vectorStores(),
                                                storeCursors,
                                                reusableBuffer),
                                        memoryTracker);
                                Value afterValue = PropertyValueFormat.ensureEagerlyRead(
                                        PropertyValueFormat.read(
                                                encodedProperty.buffer,
                                                context.bigPropertyValueStore(),
                                                context.vectorStores(),
                                                storeCursors,
                                                reusableBuffer),
                                        memoryTracker);
                                yield beforeValue.isSameValueTypeAs(afterValue) && beforeValue.equals(afterValue);
                            } finally {
                                // Decoding the encoded buffer moves its position; restoring it
                                // keeps the property writable afterwards.
                                encodedProperty.buffer.position(afterPos);
                            }
                        }
                        // one is pointer, the other is not -> changed
                        yield false;
                    }
                    // neither is pointer value, both are value buffers
                    yield Arrays.equals(
                            before.array(),
                            before.arrayOffset() + beforeOffset,
                            before.arrayOffset() + beforeOffset + beforeSize,
                            encodedProperty.buffer.array(),
                            encodedProperty.buffer.arrayOffset(),
                            encodedProperty.buffer.arrayOffset() + encodedProperty.buffer.limit());
                }
                case DeletedProperty deletedProperty -> false;
            };
        } finally {
            before.position(beforePos);
        }
    }

    /**
     * Only a decoded change can be compared with the stored value. Encoded changes and removals
     * are always treated as changed.
     */
    private static boolean propertyValueUnchanged(Value before, Property after, MemoryTracker memoryTracker) {
        if (after instanceof DecodedProperty dp) {
            before = PropertyValueFormat.ensureEagerlyRead(before, memoryTracker);
            return before.isSameValueTypeAs(dp.value()) && before.equals(dp.value());
        } else {
            return false;
        }
    }

    /**
     * Callbacks from merger in ascending key order. deltaKey is the distance to the previous key
     * that stays in the output. removed carries none because it produces no entry, and size and
     * offset locate the stored value bytes.
     */
    interface MergeVisitor {
        void unmodified(int key, int size, int offset, int deltaKey);

        void updated(Property property, int beforeSize, int beforeOffset, int deltaKey);

        void added(Property property, int deltaKey);

        void removed(int key, int size, int offset);
    }

    /**
     * Walks the stored triples and the sorted updates together, in the manner of a merge step.
     * prevKey advances only for keys that stay, so deltas skip removed keys. With stored keys 2, 5
     * and 9, a removal of 5 and an add of 7, the calls are unmodified(2, delta 2), removed(5),
     * added(7, delta 5) and unmodified(9, delta 2).
     */
    static void merger(int[] existingTriples, List<Property> listOfUpdates, boolean lenient, MergeVisitor visitor) {
        Property updatedProperty = null;
        Iterator<Property> updates = listOfUpdates.iterator();
        int key;
        int numExisting = existingTriples.length / 3;
        int prevKey = 0;
        for (int i = 0; i < numExisting; i++) {
            final int baseTriplesIndex = i * 3;
            key = existingTriples[baseTriplesIndex];
            int size = existingTriples[(baseTriplesIndex) + 1];
            int offset = existingTriples[(baseTriplesIndex) + 2];

            // The same pending update is carried across stored keys until it is consumed, which is
            // why it is fetched only when null.
            if (updatedProperty == null && updates.hasNext()) {
                updatedProperty = updates.next();
            }
            while (updatedProperty != null && updatedProperty.key() < key) {
                // Added
                prevKey = mergeNewProperty(updatedProperty, lenient, visitor, prevKey);
                updatedProperty = updates.hasNext() ? updates.next() : null;
            }

            if (updatedProperty != null && updatedProperty.key() == key) {
                // Changed
                if (!Property.isDeleted(updatedProperty)) {
                    visitor.updated(updatedProperty, size, offset, key - prevKey);
                    prevKey = key;
                } else {
                    visitor.removed(key, size, offset);
                }
                updatedProperty = null;
            } else {
                // Unmodified
                visitor.unmodified(key, size, offset, key - prevKey);
                prevKey = key;
            }
        }

        // Updates beyond the last stored key can only be additions; removals of absent keys are
        // dropped.
        if (updatedProperty == null && updates.hasNext()) {
            updatedProperty = updates.next();
        }
        while (updatedProperty != null) {
            // Added
            prevKey = mergeNewProperty(updatedProperty, lenient, visitor, prevKey);
            updatedProperty = updates.hasNext() ? updates.next() : null;
        }
    }

    /**
     * A removal of a key that is not stored produces no callback and leaves the previous key
     * unchanged; it is asserted against unless lenient.
     */
    private static int mergeNewProperty(
            Property property, boolean lenient, MergeVisitor visitor, int previousKeyInBlock) {
        boolean deleted = Property.isDeleted(property);
        int key = property.key();
        assert lenient || !deleted : "Trying to remove a property with key:" + key + " that doesn't exist";
        if (!deleted) {
            visitor.added(property, key - previousKeyInBlock);
            previousKeyInBlock = key;
        }
        return previousKeyInBlock;
    }

    /**
     * Used only by insert's assertion on the slow path.
     */
    private static boolean isSorted(List<Property> properties) {
        Property previous = null;
        for (Property current : properties) {
            if (previous != null && previous.key() > current.key()) {
                return false;
            }
            previous = current;
        }
        return true;
    }

    private static boolean contains(List<Property> properties, int propertyKey) {
        for (Property property : properties) {
            if (property.key() == propertyKey) {
                return true;
            }
        }
        return false;
    }

    /**
     * Keeps changes sorted and unique. Keys above maxKey are appended. Any other key is inserted
     * before the first key greater than or equal to it, found by a linear scan. Queuing the same
     * key twice, for example addOrUpdate and then remove, is rejected by the assertion.
     */
    private void insert(Property property) {
        int key = property.key();
        assert !contains(changes, key);
        if (key > maxKey) {
            changes.add(property);
            maxKey = key;
        } else {
            // Go to insertion point and insert there (which we know will be in the middle of the block of changes)
            int size = changes.size();
            for (int i = 0; i < size; i++) {
                if (changes.get(i).key() >= key) {
                    changes.add(i, property);
                    return;
                }
            }
            changes.add(property);
            assert isSorted(changes);
        }
    }

    public void addOrUpdate(int key, Value value) {
        insert(new DecodedProperty(key, value));
    }

    void remove(int key) {
        insert(new DeletedProperty(key));
    }

    /**
     * An undefined StorageProperty becomes a removal of that key.
     */
    public void process(StorageProperty property) {
        if (property.isDefined()) {
            addOrUpdate(property.propertyKeyId(), property.value());
        } else {
            remove(property.propertyKeyId());
        }
    }

    /**
     * Keeps the low numBits bits; cutOff(100, 6) is 36.
     */
    private static long cutOff(long value, int numBits) {
        return value & ((1L << numBits) - 1L);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + changes.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        MutableProperties other = (MutableProperties) obj;
        return changes.equals(other.changes);
    }

    @Override
    public String toString() {
        return changes.toString();
    }

    /**
     * Cursor over a block's properties. Call next and continue only on true, then read key and
     * valueBuffer for that property. reset rewinds to before the first property.
     */
    public abstract static class PropertiesIterator {
        public abstract boolean next();

        public abstract int key();

        public abstract BlockByteBuffer valueBuffer();

        /**
         * The encoded NO_VALUE marker is surfaced as a removal, and every other value as its
         * encoded bytes.
         */
        public Property property() {
            int key = key();
            BlockByteBuffer valueBuffer = valueBuffer();
            return PropertyValueFormat.isNoValue(valueBuffer)
                    ? new DeletedProperty(key)
                    : new EncodedProperty(key, valueBuffer);
        }

        public abstract void reset();
    }

    /**
     * Iterates over the triples collected once at construction, so later changes to the buffer's
     * content are not reflected in the keys, sizes or offsets.
     */
    public static class ByteBufferPropertiesIterator extends PropertiesIterator {
        private final BlockByteBuffer buffer;
        private final int[] keySizeOffsetTriplets;
        /**
         * i points at the offset slot of the current triple; the first next moves it from -1 to 2,
         * so the key is at i - 2 and the size at i - 1.
         */
        private int i = -1;

        ByteBufferPropertiesIterator(BlockByteBuffer buffer) {
            this.buffer = buffer;
            this.keySizeOffsetTriplets = collectKeySizeOffsets(buffer);
        }

        @Override
        public void reset() {
            this.i = -1;
        }

        @Override
        public boolean next() {
            int nextHighIndex = i + 3;
            if (nextHighIndex < keySizeOffsetTriplets.length) {
                i = nextHighIndex;
                return true;
            }
            return false;
        }

        @Override
        public int key() {
            assert i > -1 : "called w/o call to next";
            return keySizeOffsetTriplets[i - 2];
        }

        @Override
        public BlockByteBuffer valueBuffer() {
            assert i > -1 : "called w/o call to next";
            int size = keySizeOffsetTriplets[i - 1];
            int offset = keySizeOffsetTriplets[i];
            // Returns a view over just this value's bytes, located by the collected offset and
            // size.
            return buffer.slice(offset, size);
        }
    }

    /**
     * Built over a null buffer, so its triple array is empty and next always returns false;
     * sharing one instance is therefore harmless.
     */
    static final PropertiesIterator NO_PROPERTIES = new ByteBufferPropertiesIterator(null);
    /**
     * 2047 is the largest delta whose entry still fits 16 bits with a 5-bit size, and 63 is the
     * largest count that fits the header's 6 count bits.
     */
    static final int SMALL_KEY_DELTA_THRESHOLD = 2047;
    static final int SMALL_LENGTH_THRESHOLD = 63;
    /**
     * Scratch capacity for encoding one decoded value in encodeValueAsArray.
     */
    private static final int PESSIMISTIC_SINGLE_INLINED_VALUE_BUFFER_SIZE = 256;

    /**
     * Iterates over huge-entity properties using one side of each entry chosen by valueSelector,
     * and skips entries for which the selector yields null. reset creates a fresh iterator over
     * the list, and the constructor calls it so next works right away.
     */
    static class HugeEntityPropertiesIterator extends PropertiesIterator {
        private final List<X1XdCommand.HugeEntityProperty> propertiesSupplier;
        private final Function<X1XdCommand.HugeEntityProperty, byte[]> valueSelector;
        private Iterator<X1XdCommand.HugeEntityProperty> properties;
        private X1XdCommand.HugeEntityProperty current;

        public HugeEntityPropertiesIterator(
                List<X1XdCommand.HugeEntityProperty> propertiesSupplier,
                Function<X1XdCommand.HugeEntityProperty, byte[]> valueSelector) {
            this.propertiesSupplier = propertiesSupplier;
            this.valueSelector = valueSelector;
            reset();
        }

        @Override
        public boolean next() {
            while (properties.hasNext()) {
                current = properties.next();
                if (valueSelector.apply(current) != null) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public int key() {
            assert current != null;
            return current.key();
        }

        @Override
        public BlockByteBuffer valueBuffer() {
            assert current != null;
            // Each call wraps the selected array again, so the returned buffer starts at position
            // 0.
            return BlockByteBuffer.wrap(valueSelector.apply(current));
        }

        @Override
        public void reset() {
            this.properties = propertiesSupplier.iterator();
        }
    }

    /**
     * Receives key classifications from extractPropertyChanges. Each method returns whether the
     * walk should continue.
     */
    abstract static class PropertyChanges {
        // key only exists after
        abstract boolean added(int key);

        // key only existed before
        abstract boolean removed(int key);

        // key exists both before and after
        abstract boolean changed(int key);

        // key only exists after, but is listed as unchanged
        abstract boolean unchanged(int key);
    }

    /**
     * Additions are queued before removals. A key present in both trips insert's duplicate
     * assertion.
     */
    static void updateEntityProperties(
            Iterable<StorageProperty> added, IntIterable removed, MutableProperties properties) {
        for (StorageProperty property : added) {
            assert property.value() != Values.NO_VALUE : "Null values not supported on entities";
            properties.addOrUpdate(property.propertyKeyId(), property.value());
        }
        IntIterator iter = removed.intIterator();
        while (iter.hasNext()) {
            properties.remove(iter.next());
        }
    }

    /**
     * Queues already-built changes, which may be encoded or removals, through insert, so order and
     * uniqueness still hold.
     */
    static void updateEntityProperties(Iterable<Property> modifications, MutableProperties properties) {
        modifications.forEach(properties::insert);
    }

    /**
     * Walks two ascending iterators in step, using Integer.MAX_VALUE as the key of an exhausted
     * side, and stops as soon as a callback returns false. A key only in after is reported as
     * unchanged when it is the next entry of unchanged, which must therefore be ascending. Keys
     * present on both sides are always reported as changed.
     */
    static void extractPropertyChanges(
            PropertiesIterator before, PropertiesIterator after, int[] unchanged, PropertyChanges changes) {
        boolean hasBeforeProperty = before.next();
        boolean hasAfterProperty = after.next();
        int prevBeforeKey = -1;
        int prevAfterKey = -1;

        int unchangedIndex = 0;
        boolean doContinue = true;
        while (doContinue && (hasBeforeProperty || hasAfterProperty)) {
            int beforeKey = hasBeforeProperty ? before.key() : Integer.MAX_VALUE;
            int afterKey = hasAfterProperty ? after.key() : Integer.MAX_VALUE;
            assert !hasBeforeProperty || prevBeforeKey == -1 || prevBeforeKey <= beforeKey;
            assert !hasAfterProperty || prevAfterKey == -1 || prevAfterKey <= afterKey;
            prevBeforeKey = beforeKey;
            prevAfterKey = afterKey;

            // A before key smaller than the current after key has no counterpart in after. For
            // example, before {1, 4} and after {4, 6} give removed(1), changed(4), added(6).
            if (beforeKey < afterKey) { // Removed
                doContinue = changes.removed(beforeKey);
                hasBeforeProperty = before.next();
            } else if (beforeKey > afterKey) { // Added
                if (unchanged != null
                        && unchangedIndex < unchanged.length
                        && unchanged[unchangedIndex] == afterKey) {
                    doContinue = changes.unchanged(afterKey);
                    unchangedIndex++;
                } else {
                    doContinue = changes.added(afterKey);
                }
                hasAfterProperty = after.next();
            } else { // Changed/unchanged
                assert hasBeforeProperty;
                assert hasAfterProperty;
                doContinue = changes.changed(afterKey);
                hasBeforeProperty = before.next();
                hasAfterProperty = after.next();
            }
        }
    }

    @FunctionalInterface
    public interface HugePropertyCommandDataConsumer {
        /**
         * Accepts a property key and optional to and from byte arrays
         *
         * @param key            property key
         * @param serializedFrom serialized property value before change, or null , if there was no such property
         * @param serializedTo   serialized property value after change, or null, if there is no such property
         */
        void accept(int key, byte[] serializedFrom, byte[] serializedTo);
    }
}
