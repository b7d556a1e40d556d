/*
 * Holds one node's change for a transaction: before and after X1 bytes, before and after XD
 * dynamic records (or an XD id that stays unchanged), huge entity properties, and big and vector
 * value records created or deleted with it. Callers fill it through setX1, setXD or setXDUnchanged
 * and the record adders. setXD also works out which XD ids are freed. Lists are created only on
 * first add and charged to the command's memory tracker. Locking and the toString helpers then
 * read this shared state. Values are decoded through local readers that look in the command's own
 * records before any store.
 */
package org.neo4j.internal.blockformat;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.eclipse.collections.api.factory.primitive.LongObjectMaps;
import org.eclipse.collections.api.map.primitive.MutableLongObjectMap;
import org.neo4j.collection.trackable.HeapTrackingArrayList;
import org.neo4j.collection.trackable.HeapTrackingCollections;
import org.neo4j.common.EntityType;
import org.neo4j.graphdb.Vector;
import org.neo4j.lock.LockService;
import org.neo4j.lock.LockType;
import org.neo4j.memory.EmptyMemoryTracker;
import org.neo4j.memory.MemoryTracker;
import org.neo4j.storageengine.api.cursor.StoreCursors;
import org.neo4j.string.Mask;
import org.neo4j.values.storable.VectorValue;

/**
 * Concrete subclasses supply the serialization and the rest of the command; this base keeps the
 * node's X1/XD state and the non-inline value records that go with it.
 */
public abstract class X1XdCommand extends BlockCommand {
    final long nodeId;
    public final Mode mode;
    final MemoryTracker memoryTracker;

    /**
     * After and before X1 bytes; the after value is null when the mode is DELETE, as setX1
     * asserts.
     */
    byte[] x1;
    byte[] x1Before;
    /**
     * After-image XD record; stays null when the XD is deleted or left unchanged.
     */
    DynamicRecord xd;
    DynamicRecord xdBefore;
    /**
     * -1 means "not set" for both ids; deletedXdSize is only meaningful when deletedXdId is not
     * -1.
     */
    long unchangedXdId = -1L;
    long deletedXdId = -1L;
    int deletedXdSize;
    /**
     * True only when the ids in xd must be treated as newly taken; the locking method reads it to
     * pick which XD id range to lock.
     */
    boolean xdCreated;
    /**
     * These lists stay null until their first add, so equality treats a command with no such
     * records differently from one holding an empty list.
     */
    HeapTrackingArrayList<HugeEntityProperty> hugeEntityProperties;
    HeapTrackingArrayList<BigPropertyValueRecord> createdBigValueRecords;
    HeapTrackingArrayList<BigPropertyValueRecord> deletedBigValueRecords;
    HeapTrackingArrayList<VectorPropertyValueRecord> createdVectorValueRecords;
    HeapTrackingArrayList<VectorPropertyValueRecord> deletedVectorValueRecords;

    X1XdCommand(BlockCommandSerialization serialization, long nodeId, Mode mode, MemoryTracker memoryTracker) {
        super(serialization);
        this.nodeId = nodeId;
        this.mode = mode;
        this.memoryTracker = memoryTracker;
    }

    public DynamicRecord xd() {
        return xd;
    }

    public byte[] x1() {
        return x1;
    }

    /**
     * Gives the after record's id if there is one, else the unchanged id, which is -1 when neither
     * was set.
     */
    long xdId() {
        return xd != null ? xd.id : unchangedXdId;
    }

    public long nodeId() {
        return nodeId;
    }

    /**
     * Stores both arrays as given; the only check is the assertion that a DELETE carries no after
     * value.
     */
    public void setX1(byte[] before, byte[] after) {
        assert mode != Mode.DELETE || after == null;
        this.x1 = after;
        this.x1Before = before;
    }

    /**
     * Derives the freed XD range from the before and after records. Before id 100 size 3 with
     * after id 200 gives deletedXdId 100, size 3, and xdCreated true. Before id 100 size 4 with
     * after id 100 size 2 frees ids 102..103 and clears xdCreated. A null before marks the after
     * record as created. Growing or keeping the same size in place frees nothing and clears
     * xdCreated.
     */
    public void setXD(DynamicRecord before, DynamicRecord after) {
        assert after == null || mode == Mode.CREATE || mode == Mode.UPDATE : "Not allowed to set 'after' on delete";
        assert before == null || mode == Mode.UPDATE || mode == Mode.DELETE;
        // Called once per command and never after setXDUnchanged, because both write the same XD
        // state.
        assert this.xd == null && this.deletedXdId == -1 : "Should only be called once";
        assert this.unchangedXdId == -1;
        this.xd = after;
        this.xdBefore = before;
        this.xdCreated = after != null;
        if (before != null) {
            if (after == null || before.id != after.id) {
                deletedXdId = before.id;
                // The freed size has to fit in an unsigned byte, checked here only by assertion.
                assert (before.idSize & 0xff) == before.idSize;
                deletedXdSize = before.idSize;
            } else if (after.idSize < before.idSize) {
                // Same record shrunk: the trailing ids are freed
                int size = before.idSize - after.idSize;
                assert ((size & 0xff)) == size;
                this.deletedXdSize = size;
                this.deletedXdId = before.id + after.idSize;
                this.xdCreated = false;
            } else {
                this.xdCreated = false;
            }
        }
    }

    /**
     * Records an XD that keeps its id; xdId() returns it because xd stays null, and clearing
     * xdCreated keeps the locking method from locking its ids.
     */
    public void setXDUnchanged(long xdId) {
        assert xdId != -1;
        assert this.xd == null;
        this.unchangedXdId = xdId;
        this.xdCreated = false; // Don't lock etc. for unchanged dynamic records (since they are unchanged anyway)
    }

    /**
     * Lazily creates the tracked list; entries are kept in call order, and duplicates are not
     * merged.
     */
    protected void addHugeEntityProperty(long entityId, int key, byte[] beforeValue, byte[] afterValue) {
        HugeEntityProperty property = new HugeEntityProperty(entityId, key, beforeValue, afterValue);
        if (hugeEntityProperties == null) {
            hugeEntityProperties = HeapTrackingCollections.newArrayList(memoryTracker);
        }
        hugeEntityProperties.add(property);
    }

    public List<HugeEntityProperty> hugeEntityProperties() {
        return hugeEntityProperties;
    }

    public List<BigPropertyValueRecord> createdBigValueRecords() {
        return createdBigValueRecords;
    }

    void createdBigValueRecord(BigPropertyValueRecord record) {
        if (createdBigValueRecords == null) {
            createdBigValueRecords = HeapTrackingCollections.newArrayList(memoryTracker);
        }
        createdBigValueRecords.add(record);
    }

    void deletedBigValueRecord(BigPropertyValueRecord record) {
        if (deletedBigValueRecords == null) {
            deletedBigValueRecords = HeapTrackingCollections.newArrayList(memoryTracker);
        }
        deletedBigValueRecords.add(record);
    }

    void createdVectorValueRecord(VectorPropertyValueRecord record) {
        if (createdVectorValueRecords == null) {
            createdVectorValueRecords = HeapTrackingCollections.newArrayList(memoryTracker);
        }
        createdVectorValueRecords.add(record);
    }

    void deletedVectorValueRecord(VectorPropertyValueRecord record) {
        if (deletedVectorValueRecords == null) {
            deletedVectorValueRecords = HeapTrackingCollections.newArrayList(memoryTracker);
        }
        deletedVectorValueRecords.add(record);
    }

    /**
     * Full equality: everything equalsDisregardingFutureParts checks plus the before images and the
     * vector record lists.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        X1XdCommand that = (X1XdCommand) o;
        return x1XdEqualsWithoutFutureParts(that)
                && Arrays.equals(this.x1Before, that.x1Before)
                && Objects.equals(xdBefore, that.xdBefore)
                && Objects.equals(createdVectorValueRecords, that.createdVectorValueRecords)
                && Objects.equals(deletedVectorValueRecords, that.deletedVectorValueRecords);
    }

    /**
     * Looser equality that ignores x1Before, xdBefore and both vector record lists.
     */
    @Override
    public boolean equalsDisregardingFutureParts(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        X1XdCommand that = (X1XdCommand) o;
        return x1XdEqualsWithoutFutureParts(that);
    }

    private boolean x1XdEqualsWithoutFutureParts(X1XdCommand that) {
        return nodeId == that.nodeId
                && mode == that.mode
                && Arrays.equals(this.x1, that.x1)
                && Objects.equals(xd, that.xd)
                && unchangedXdId == that.unchangedXdId
                && deletedXdId == that.deletedXdId
                && deletedXdSize == that.deletedXdSize
                && xdCreated == that.xdCreated
                && Objects.equals(hugeEntityProperties, that.hugeEntityProperties)
                && Objects.equals(createdBigValueRecords, that.createdBigValueRecords)
                && Objects.equals(deletedBigValueRecords, that.deletedBigValueRecords);
    }

    /**
     * Hashes the X1 content and the vector lists but not the before images; every hashed field is
     * compared by equals, so equal commands hash alike. Commands equal only under
     * equalsDisregardingFutureParts can still hash differently.
     */
    @Override
    public int hashCode() {
        return Objects.hash(
                nodeId,
                mode,
                Arrays.hashCode(x1),
                xd,
                unchangedXdId,
                deletedXdId,
                deletedXdSize,
                xdCreated,
                hugeEntityProperties,
                createdBigValueRecords,
                deletedBigValueRecords,
                createdVectorValueRecords,
                deletedVectorValueRecords);
    }

    /**
     * X1 bytes pass through the mask; XD records are appended as they are.
     */
    void appendX1XdToStringIfPresent(StringBuilder result, Mask mask) {
        if (x1 != null) {
            result.append("\n  X1: ").append(mask.filter(Arrays.toString(x1)));
        }
        if (x1Before != null) {
            result.append("\n  X1Before: ").append(mask.filter(Arrays.toString(x1Before)));
        }
        appendXDIfPresent(result);
    }

    void appendXDIfPresent(StringBuilder result) {
        if (xd != null) {
            // A leading "+" marks an XD whose ids count as created.
            result.append("\n  XD: ").append(xdCreated ? "+" : "").append(xd);
        }
        if (xdBefore != null) {
            result.append("\n  XDBefore: ").append(xdBefore);
        }
        if (unchangedXdId != -1) {
            result.append("\n  Unchanged XD ").append(unchangedXdId);
        }
        if (deletedXdId != -1) {
            result.append("\n  Delete XD ")
                    .append(deletedXdId)
                    .append(":")
                    .append(deletedXdSize);
        }
    }

    /**
     * Both readers are built without a backing store. Pointers to values not held in this
     * command's own records therefore print as placeholders and are not read from disk.
     */
    void appendHugeEntityPropertiesToString(StringBuilder result, Mask mask) {
        var bigValueReader = localBigValueReader();
        var vectorValueReaders = localVectorValueReaders();
        if (hugeEntityProperties != null) {
            for (var property : hugeEntityProperties) {
                result.append(String.format(
                        "%n  hugeEntityProperty: %d before:%s after:%s",
                        property.key(),
                        property.beforeValue != null
                                ? valueOf(
                                        BlockByteBuffer.wrap(property.beforeValue),
                                        bigValueReader,
                                        vectorValueReaders,
                                        mask)
                                : "null",
                        property.afterValue != null
                                ? valueOf(
                                        BlockByteBuffer.wrap(property.afterValue),
                                        bigValueReader,
                                        vectorValueReaders,
                                        mask)
                                : "null"));
            }
        }
    }

    /**
     * Created records print with "+", deleted ones with "-", big values before vectors.
     */
    void appendNonInlineValuesToString(StringBuilder builder, Mask mask) {
        appendNonInlineRecordsToStringIfPresent(createdBigValueRecords, "+", builder, mask);
        appendNonInlineRecordsToStringIfPresent(deletedBigValueRecords, "-", builder, mask);
        appendNonInlineRecordsToStringIfPresent(createdVectorValueRecords, "+", builder, mask);
        appendNonInlineRecordsToStringIfPresent(deletedVectorValueRecords, "-", builder, mask);
    }

    private static void appendNonInlineRecordsToStringIfPresent(
            Iterable<? extends NonInlineStorageContext.NonInlineValueRecord> nonInlineValueRecords,
            String type,
            StringBuilder result,
            Mask mask) {
        if (nonInlineValueRecords != null) {
            for (NonInlineStorageContext.NonInlineValueRecord record : nonInlineValueRecords) {
                result.append("%n  %s%s".formatted(type, record.toString(mask)));
            }
        }
    }

    /**
     * Takes the node lock first, then exclusive custom locks, of the given type, on each XD id.
     * The created range is locked when xdCreated is set, and then the freed range. Moving from id
     * 100 size 3 to id 200 size 2 therefore locks 200 and 201, then 100 to 102. Big and vector
     * records follow, created before deleted.
     */
    protected void lockX1XDAndNonInlineValues(LockService.Client lockService, int lockType) {
        lockService.acquireNodeLock(nodeId, LockType.EXCLUSIVE);
        if (xd != null && xdCreated) {
            for (int i = 0; i < xd.idSize; i++) {
                lockService.acquireCustomLock(lockType, xd.id + i, LockType.EXCLUSIVE);
            }
        }
        if (deletedXdId != -1) {
            for (int i = 0; i < deletedXdSize; i++) {
                lockService.acquireCustomLock(lockType, deletedXdId + i, LockType.EXCLUSIVE);
            }
        }
        lockBigValues(lockService, createdBigValueRecords);
        lockBigValues(lockService, deletedBigValueRecords);
        lockVectorValues(lockService, createdVectorValueRecords);
        lockVectorValues(lockService, deletedVectorValueRecords);
    }

    /**
     * Each big value record spans idSize consecutive ids from id(); record id 40 with idSize 3
     * locks 40, 41 and 42 under custom lock type 2.
     */
    protected void lockBigValues(
            LockService.Client lockService, List<BigPropertyValueRecord> bigValueRecords) {
        if (bigValueRecords == null || bigValueRecords.isEmpty()) {
            return;
        }
        for (var bigValueRecord : bigValueRecords) {
            int idSize = bigValueRecord.idSize();
            for (int i = 0; i < idSize; i++) {
                long id = bigValueRecord.id() + i;
                lockService.acquireCustomLock(2, id, LockType.EXCLUSIVE);
            }
        }
    }

    /**
     * For each vector record, takes a shared lock keyed by the hash of its id type, then an
     * exclusive lock keyed by the hash of its record id. Both keys are hashes, so different items
     * with the same hash share a lock.
     */
    protected void lockVectorValues(
            LockService.Client lockService, List<VectorPropertyValueRecord> vectorValueRecords) {
        if (vectorValueRecords == null || vectorValueRecords.isEmpty()) {
            return;
        }
        for (var vectorValueRecord : vectorValueRecords) {
            // Shared lock on the vector id type, exclusive lock on the specific vector record
            lockService.acquireCustomLock(
                    3,
                    vectorValueRecord.idType().hashCode(),
                    LockType.SHARED);
            lockService.acquireCustomLock(
                    4,
                    vectorValueRecord.vectorRecordId().hash(),
                    LockType.EXCLUSIVE);
        }
    }

    /**
     * Builds "key=value" pairs joined by commas in buffer order. Keys 1 and 5 give "1=a,5=b", and
     * an empty buffer gives "".
     */
    protected String logicalProperties(BlockByteBuffer propertiesBuffer, Mask mask) {
        final var result = new StringBuilder();
        var bigValueReader = localBigValueReader();
        var vectorValueReaders = localVectorValueReaders();
        var i = 0;

        var properties = MutableProperties.iterateProperties(propertiesBuffer);
        while (properties.next()) {
            int key = properties.key();

            var valueBuffer = properties.valueBuffer();
            var value = valueOf(valueBuffer, bigValueReader, vectorValueReaders, mask);

            if (i > 0) {
                result.append(",");
            }
            result.append(String.format("%d=%s", key, value));
            i++;
        }

        return result.toString();
    }

    /**
     * Reads the value with no context, then decodes pointer kinds through the readers. Vector
     * pointer arrays print only their ids. Any other value is rendered lazily through the mask.
     */
    private String valueOf(
            BlockByteBuffer valueBuffer,
            BigPropertyValueReader bigValueReader,
            VectorValueReaders vectorValueReaders,
            Mask mask) {
        var value = PropertyValueFormat.read(valueBuffer, null, null, null, null);
        return switch (value) {
            case PropertyValueFormat.VectorReadPointerValue vectorPointer ->
                readVectorPointer(vectorValueReaders, mask, vectorPointer);
            case PropertyValueFormat.BigPropertyReadPointerValue readPointer ->
                readBigValuePointer(bigValueReader, mask, readPointer);
            case PropertyValueFormat.VectorPointerArrayReadValue vectorPointerArray ->
                readVectorPointerArray(vectorPointerArray);
            default -> mask.lazyFilter(value::toString);
        };
    }

    private String readVectorPointerArray(PropertyValueFormat.VectorPointerArrayReadValue vectorPointerArray) {
        return String.format("VectorArray[%s]", Arrays.toString(vectorPointerArray.vectorIds()));
    }

    /**
     * Returns a placeholder with the pointer when no reader resolves it. Any exception while
     * decoding becomes a placeholder carrying the message, so building the string does not throw
     * here.
     */
    private String readBigValuePointer(
            BigPropertyValueReader bigValueReader,
            Mask mask,
            PropertyValueFormat.BigPropertyReadPointerValue readPointer) {
        try {
            var reader = getPointerValueReader(bigValueReader, readPointer);
            if (reader == null) {
                return "<external big value pointer " + readPointer.pointer() + ">";
            }

            var bigValue = PropertyValueFormat.read(reader, null, null, null, null);
            return mask.lazyFilter(bigValue::toString);
        } catch (Exception e) {
            return "<external big value pointer " + readPointer.pointer() + " decode failure: " + e.getMessage() + ">";
        }
    }

    /**
     * Same fallback pattern as big values. A decoded result that is not a VectorValue becomes
     * "Invalid pointer value", and an exception's message is embedded instead of propagating.
     */
    private String readVectorPointer(
            VectorValueReaders vectorValueReaders,
            Mask mask,
            PropertyValueFormat.VectorReadPointerValue vectorPointer) {
        try {
            var reader = getPointerValueReader(vectorValueReaders, vectorPointer);
            if (reader == null) {
                return noValueVectorPointerString(vectorPointer, null);
            }
            var value = PropertyValueFormat.readRawVector(vectorPointer.idType(), reader);
            if (value instanceof VectorValue vectorValue) {
                return "VectorPointer{%d, dimensions:%d, value:%s}"
                        .formatted(
                                vectorPointer.pointer(), vectorValue.dimensions(), mask.lazyFilter(vectorValue::toString));
            }
            return noValueVectorPointerString(vectorPointer, "Invalid pointer value");
        } catch (Exception e) {
            return noValueVectorPointerString(vectorPointer, e.getMessage());
        }
    }

    /**
     * With a null failure the suffix is empty; otherwise it appends " decode failure: " and the
     * message.
     */
    private static String noValueVectorPointerString(
            PropertyValueFormat.VectorReadPointerValue vectorPointer, String failure) {
        return "<external %d-d %s vector value pointer %d%s>"
                .formatted(
                        vectorPointer.idType().dimensions(),
                        vectorPointer.idType().coordinate(),
                        vectorPointer.pointer,
                        failure != null ? " decode failure: " + failure : "");
    }

    /**
     * Passes -1 and nulls for the owner and cursors; the local reader ignores them when it finds
     * the record among the command's own records.
     */
    private BlockReader getPointerValueReader(
            BigPropertyValueReader bigValueReader, PropertyValueFormat.BigPropertyReadPointerValue pointer)
            throws IOException {
        try (var tempBuffer = new TrackedReusableBlockByteBuffer(memoryTracker)) {
            return bigValueReader.read(tempBuffer, -1L, null, null, pointer.pointer());
        }
    }

    /**
     * Skips the owner check and uses the empty memory tracker. A missing record yields null, which
     * callers turn into a placeholder.
     */
    private BlockReader getPointerValueReader(
            VectorValueReaders vectorValueReaders, PropertyValueFormat.VectorReadPointerValue pointer) {
        var record = vectorValueReaders
                .readerFor(pointer.idType())
                .readWithoutOwnerCheck(pointer.pointer(), EmptyMemoryTracker.INSTANCE, null);
        return record != null ? record.buffer() : null;
    }

    /**
     * equals compares the byte arrays by content. compareTo orders by entity id, then key, and
     * ignores the values, so a compareTo of 0 does not imply equals.
     */
    public record HugeEntityProperty(long entityId, int key, byte[] beforeValue, byte[] afterValue)
            implements Comparable<HugeEntityProperty> {
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            HugeEntityProperty that = (HugeEntityProperty) o;

            if (entityId != that.entityId) return false;
            if (key != that.key) return false;
            if (!Arrays.equals(beforeValue, that.beforeValue)) return false;
            return Arrays.equals(afterValue, that.afterValue);
        }

        @Override
        public int hashCode() {
            int result = Objects.hash(entityId, key);
            result = 31 * result + Arrays.hashCode(beforeValue);
            result = 31 * result + Arrays.hashCode(afterValue);
            return result;
        }

        @Override
        public int compareTo(HugeEntityProperty o) {
            int entityIdComparison = Long.compare(entityId, o.entityId);
            return entityIdComparison != 0 ? entityIdComparison : Integer.compare(key, o.key);
        }
    }

    /**
     * With no store, ids not found among this command's big value records read as null.
     */
    public BigPropertyValueReader localBigValueReader() {
        return localBigValueReader(null);
    }

    public BigPropertyValueReader localBigValueReader(BigPropertyValueStore store) {
        return new LocalBigValueReader(store, createdBigValueRecords, deletedBigValueRecords);
    }

    /**
     * Serves big value reads from this command's created and deleted records before falling back
     * to an optional store.
     */
    private static class LocalBigValueReader implements BigPropertyValueReader {
        private final BigPropertyValueStore store;
        private final Iterable<BigPropertyValueRecord> createdBigValueRecords;
        private final Iterable<BigPropertyValueRecord> deletedBigValueRecords;
        private final MutableLongObjectMap<BigPropertyValueRecord> records = LongObjectMaps.mutable.empty();

        LocalBigValueReader(
                BigPropertyValueStore store,
                Iterable<BigPropertyValueRecord> createdBigValueRecords,
                Iterable<BigPropertyValueRecord> deletedBigValueRecords) {
            this.store = store;
            this.createdBigValueRecords = createdBigValueRecords;
            this.deletedBigValueRecords = deletedBigValueRecords;
        }

        /**
         * Rebuilds the id map on every call. Deleted records are put after created ones, so on a
         * shared id the deleted record wins. A local first record is chained through the same map,
         * and the store is asked only when the start id is not local.
         */
        @Override
        public BlockByteBuffer read(
                TrackedReusableBlockByteBuffer reusedBuffer,
                long expectedOwnerId,
                EntityType expectedOwnerType,
                StoreCursors storeCursors,
                long startId)
                throws IOException {
            collect(createdBigValueRecords);
            collect(deletedBigValueRecords);

            var firstRecord = records.get(startId);
            if (firstRecord != null) {
                return BigPropertyValueStore.read(firstRecord, records::get);
            }
            if (store == null) {
                return null;
            }
            return store.read(reusedBuffer, expectedOwnerId, expectedOwnerType, storeCursors, startId);
        }

        /**
         * Keys records by id; a later record with the same id replaces an earlier one.
         */
        private void collect(Iterable<BigPropertyValueRecord> records) {
            if (records == null) {
                return;
            }
            for (var record : records) {
                this.records.put(record.id(), record);
            }
        }

        /**
         * Validation is not supported on this local view.
         */
        @Override
        public boolean validate(
                long expectedOwnerId,
                EntityType expectedOwnerType,
                StoreCursors storeCursors,
                long startId,
                byte maskForFirstDataByte,
                byte valueForFirstDataByte) {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * With no wrapped readers, vectors absent from this command's records read as null.
     */
    public VectorValueReaders localVectorValueReaders() {
        return localVectorValueReaders(null);
    }

    public VectorValueReaders localVectorValueReaders(VectorValueReaders readers) {
        return new LocalVectorValueReaders(readers, createdVectorValueRecords, deletedVectorValueRecords);
    }

    /**
     * Keeps one local reader per id type, created on first request and reused afterwards.
     */
    private static class LocalVectorValueReaders implements VectorValueReaders {
        private final Map<VectorStoreIdType, VectorValueReaders.VectorValueReader> localReaders = new HashMap<>();
        private final VectorValueReaders readers;
        private final Iterable<VectorPropertyValueRecord> createdVectorValueRecords;
        private final Iterable<VectorPropertyValueRecord> deletedVectorValueRecords;

        private LocalVectorValueReaders(
                VectorValueReaders readers,
                Iterable<VectorPropertyValueRecord> createdVectorValueRecords,
                Iterable<VectorPropertyValueRecord> deletedVectorValueRecords) {
            this.readers = readers;
            this.createdVectorValueRecords = createdVectorValueRecords;
            this.deletedVectorValueRecords = deletedVectorValueRecords;
        }

        @Override
        public VectorValueReaders.VectorValueReader maybeReaderFor(Vector.CoordinateType coordinateType,
                int dimensions) {
            return maybeReaderFor(new VectorStoreIdType(coordinateType, dimensions));
        }

        @Override
        public VectorValueReaders.VectorValueReader maybeReaderFor(VectorStoreIdType idType) {
            return localReaders.computeIfAbsent(
                    idType,
                    key -> new LocalVectorValueReader(
                            key, readers, createdVectorValueRecords, deletedVectorValueRecords));
        }

        /**
         * Never returns null; both readerFor variants delegate to maybeReaderFor, which always
         * builds a local reader.
         */
        @Override
        public VectorValueReaders.VectorValueReader readerFor(Vector.CoordinateType coordinateType,
                int dimensions) {
            return maybeReaderFor(coordinateType, dimensions);
        }

        @Override
        public VectorValueReaders.VectorValueReader readerFor(VectorStoreIdType idType) {
            return maybeReaderFor(idType);
        }

        /**
         * Holds only records whose id type equals its own, and resolves the wrapped reader for
         * that type once, at construction.
         */
        private static class LocalVectorValueReader implements VectorValueReaders.VectorValueReader {
            private final VectorStoreIdType idType;
            private final VectorValueReaders.VectorValueReader reader;
            private final Iterable<VectorPropertyValueRecord> createdVectorValueRecords;
            private final Iterable<VectorPropertyValueRecord> deletedVectorValueRecords;
            private final MutableLongObjectMap<VectorPropertyValueRecord> records = LongObjectMaps.mutable.empty();

            private LocalVectorValueReader(
                    VectorStoreIdType idType,
                    VectorValueReaders readers,
                    Iterable<VectorPropertyValueRecord> createdVectorValueRecords,
                    Iterable<VectorPropertyValueRecord> deletedVectorValueRecords) {
                this.idType = idType;
                this.reader = readers != null ? readers.maybeReaderFor(idType) : null;
                this.createdVectorValueRecords = createdVectorValueRecords;
                this.deletedVectorValueRecords = deletedVectorValueRecords;
            }

            /**
             * Looks in the command's own records first, with deleted records replacing created
             * ones that share an id. It falls back to the wrapped reader, or returns null when
             * there is none.
             */
            @Override
            public VectorPropertyValueRecord read(
                    long id,
                    long expectedOwnerId,
                    EntityType expectedOwnerType,
                    MemoryTracker memoryTracker,
                    StoreCursors storeCursors)
                    throws IOException {
                collect(createdVectorValueRecords);
                collect(deletedVectorValueRecords);

                var record = records.get(id);
                if (record != null) {
                    return record;
                }
                if (reader == null) {
                    return null;
                }
                return reader.read(id, expectedOwnerId, expectedOwnerType, memoryTracker, storeCursors);
            }

            /**
             * Filters by id type so that ids from different vector stores do not collide in the
             * one map.
             */
            private void collect(Iterable<VectorPropertyValueRecord> records) {
                if (records == null) {
                    return;
                }
                for (var record : records) {
                    if (record.idType().equals(idType)) {
                        this.records.put(record.id(), record);
                    }
                }
            }

            /**
             * Validation is not supported on this local view.
             */
            @Override
            public boolean validate(
                    long id,
                    long expectedOwnerId,
                    EntityType expectedOwnerType,
                    StoreCursors storeCursors) {
                throw new UnsupportedOperationException();
            }
        }
    }
}
