/*
 * Holds one non-inline vector property value: its id in a vector store, the owning entity, a
 * format version byte and the raw bytes. The compact constructor enforces the non-null rules,
 * buffer() hands out a slice over the full content, and VectorRecordId supplies a 64-bit hash for
 * the id. The two functional interfaces are callbacks for created and deleted vector values, and
 * each has a no-op constant.
 */
package org.neo4j.internal.blockformat;

import org.neo4j.common.EntityType;
import org.neo4j.hashing.HashFunction;
import org.neo4j.memory.HeapEstimator;
import org.neo4j.memory.MemoryTracker;
import org.neo4j.string.Mask;
import org.neo4j.util.Preconditions;

public record VectorPropertyValueRecord(
        VectorPropertyValueRecord.VectorRecordId vectorRecordId,
        long ownerId,
        EntityType ownerType,
        byte specificFormatVersion,
        BlockByteBuffer buffer)
        implements NonInlineStorageContext.NonInlineValueRecord, NonInlineStorageContext.NonInlineValueData {
    static final long SHALLOW_SIZE = HeapEstimator.shallowSizeOfInstance(VectorPropertyValueRecord.class);

    /**
     * An ownerId of -1 means the record has no owner, and only then may ownerType be null;
     * vectorRecordId and buffer must always be present.
     */
    public VectorPropertyValueRecord {
        Preconditions.requireNonNull(vectorRecordId, "vectorRecordId must not be null");
        if (ownerId != -1L) { // without an owner, ownerType may be null
            Preconditions.requireNonNull(ownerType, "ownerType must not be null if ownerId != BlockConstants.NULL");
        }
        Preconditions.requireNonNull(buffer, "buffer must not be null");
    }

    // Returns a slice over the whole buffer, up to its limit
    @Override
    public BlockByteBuffer buffer() {
        return buffer.slice(0, buffer.limit());
    }

    @Override
    public long id() {
        return vectorRecordId.id;
    }

    @Override
    public VectorStoreIdType idType() {
        return vectorRecordId.idType;
    }

    @Override
    public String toString() {
        return toString(Mask.NO);
    }

    @Override
    public String toString(Mask mask) {
        // Only the data bytes pass through the mask, so the id, owner and format version stay
        // visible when masking is on.
        return ("VectorPropertyValueRecord{%d, %s, owner:%s{%d}, specificFormatVersion:%s, data:%s}")
                .formatted(
                        id(),
                        idType(),
                        ownerType != null ? ownerType.name() : "<null>",
                        ownerId,
                        specificFormatVersion,
                        mask.filter(toString(buffer)));
    }

    /**
     * Shows at most 100 bytes from the current position: three remaining bytes give [a, b, c],
     * while 150 give the first 100 followed by ", ...". The position is then restored, so printing
     * does not consume the buffer.
     */
    private String toString(ReadBuffer buffer) {
        if (buffer == null) {
            return "<null>";
        }

        if (!buffer.hasRemaining()) {
            return "[]";
        }

        var elements = Math.min(100, buffer.remaining());
        var position = buffer.position();
        var sb = new StringBuilder();
        sb.append('[');
        for (var i = 0; i < elements - 1; i++) {
            sb.append(buffer.get()).append(", ");
        }
        sb.append(buffer.get());
        if (buffer.hasRemaining()) {
            sb.append(", ...");
        }
        sb.append(']');
        buffer.position(position);
        return sb.toString();
    }

    public record VectorRecordId(VectorStoreIdType idType, long id) {
        static final long SHALLOW_SIZE = HeapEstimator.shallowSizeOfInstance(VectorRecordId.class);

        private static final HashFunction HASH_FUNCTION = HashFunction.incrementalXXH64();

        public long hash() {
            // Mixes the coordinate type's ordinal, the dimension count and the id into a seeded
            // XXH64 state, so the hash depends on the enum order of the coordinate types.
            long intermediateHash = HASH_FUNCTION.initialise(-4982089500409860083L);
            intermediateHash = HASH_FUNCTION.update(intermediateHash, idType.coordinate().ordinal());
            intermediateHash = HASH_FUNCTION.update(intermediateHash, idType.dimensions());
            intermediateHash = HASH_FUNCTION.update(intermediateHash, id);
            return HASH_FUNCTION.finalise(intermediateHash);
        }

        @Override
        public int hashCode() {
            // Folds the 64-bit hash down to an int, so hashCode follows hash().
            return HASH_FUNCTION.toInt(hash());
        }
    }

    @FunctionalInterface
    public interface VectorValueCreations {
        VectorValueCreations NO_CREATIONS = r -> {};

        void create(VectorPropertyValueRecord record);
    }

    @FunctionalInterface
    public interface VectorValueDeletions {
        VectorValueDeletions NO_DELETIONS = (id, memoryTracker) -> {};

        void delete(VectorRecordId id, MemoryTracker memoryTracker);
    }
}
