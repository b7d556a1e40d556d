/*
 * Bundles the store for big property values and the holder of vector stores with the sinks that
 * collect created and deleted records of both kinds. Value-writing code asks storeForValue for the
 * store that fits a value, lets that store allocate, and hands the result to create, which routes
 * it to the matching creation sink. Deletions flow the other way: delete takes a read pointer and
 * queues the record ids it reaches, following a big value into the vectors it lists. The factories
 * fill the side a caller does not use with the NO_CREATIONS or NO_DELETIONS constants, and all
 * fields are final, so the sinks are fixed for the life of the context.
 */
package org.neo4j.internal.blockformat;

import org.neo4j.common.EntityType;
import org.neo4j.internal.id.IdSequenceProvider;
import org.neo4j.internal.id.IdType;
import org.neo4j.io.pagecache.context.CursorContext;
import org.neo4j.memory.HeapEstimator;
import org.neo4j.memory.MemoryTracker;
import org.neo4j.string.Mask;
import org.neo4j.values.storable.Value;
import org.neo4j.values.storable.VectorValue;

/**
 * Wrapper of {@link BigPropertyValueStore} and the vector stores, together with their
 * {@link BigPropertyValueRecord.BigPropertyValueCreations}/{@link BigPropertyValueRecord.BigPropertyValueDeletions}
 * and vector creations/deletions.
 *
 * EMPTY has no stores and records no creations or deletions.
 */
public final class NonInlineStorageContext {
    /**
     * Heap estimate of one instance alone, excluding the stores and sinks it points to.
     */
    static final long SHALLOW_SIZE = HeapEstimator.shallowSizeOfInstance(NonInlineStorageContext.class);

    /**
     * Shared instance built through noMutations, so its sinks are the NO_CREATIONS and
     * NO_DELETIONS constants of both kinds.
     */
    static final NonInlineStorageContext EMPTY = noMutations(null, null);

    private final BigPropertyValueStore bigPropertyValueStore;
    private final BigPropertyValueRecord.BigPropertyValueCreations bigPropertyValueCreations;
    private final BigPropertyValueRecord.BigPropertyValueDeletions bigPropertyValueDeletions;

    private final VectorStoreHolder vectorStores;
    private final VectorPropertyValueRecord.VectorValueCreations  vectorValueCreations;
    private final VectorPropertyValueRecord.VectorValueDeletions  vectorValueDeletions;

    private NonInlineStorageContext(
            BigPropertyValueStore bigPropertyValueStore,
            BigPropertyValueRecord.BigPropertyValueCreations bigPropertyValueCreations,
            BigPropertyValueRecord.BigPropertyValueDeletions bigPropertyValueDeletions,

            VectorStoreHolder vectorStores,
            VectorPropertyValueRecord.VectorValueCreations vectorValueCreations,
            VectorPropertyValueRecord.VectorValueDeletions vectorValueDeletions) {
        this.bigPropertyValueStore = bigPropertyValueStore;
        this.bigPropertyValueCreations = bigPropertyValueCreations;
        this.bigPropertyValueDeletions = bigPropertyValueDeletions;

        this.vectorStores = vectorStores;
        this.vectorValueCreations = vectorValueCreations;
        this.vectorValueDeletions = vectorValueDeletions;
    }

    public static NonInlineStorageContext creations (
            BigPropertyValueStore bigPropertyValueStore,
            BigPropertyValueRecord.BigPropertyValueCreations bigPropertyValueCreations,

            VectorStoreHolder vectorStores,
            VectorPropertyValueRecord.VectorValueCreations  vectorValueCreations) {
        // Both deletion sinks are set to NO_DELETIONS, so delete calls on this context reach a
        // sink rather than a null field.
        return mutations(
                bigPropertyValueStore,
                bigPropertyValueCreations,
                BigPropertyValueRecord.BigPropertyValueDeletions.NO_DELETIONS,

                vectorStores,
                vectorValueCreations,
                VectorPropertyValueRecord.VectorValueDeletions.NO_DELETIONS);
    }

    /**
     * Mirror of creations: both creation sinks are NO_CREATIONS, so create calls reach a sink
     * rather than a null field.
     */
    public static NonInlineStorageContext deletions (
            BigPropertyValueStore bigPropertyValueStore,
            BigPropertyValueRecord.BigPropertyValueDeletions bigPropertyValueDeletions,
            VectorStoreHolder vectorStores,
            VectorPropertyValueRecord.VectorValueDeletions  vectorValueDeletions) {
        return mutations(
                bigPropertyValueStore,
                BigPropertyValueRecord.BigPropertyValueCreations.NO_CREATIONS,
                bigPropertyValueDeletions,
                vectorStores,
                VectorPropertyValueRecord.VectorValueCreations.NO_CREATIONS,
                vectorValueDeletions);
    }

    /**
     * Passes every argument through unchanged, so whatever the caller supplies, including null,
     * becomes the sink.
     */
    public static NonInlineStorageContext mutations (
            BigPropertyValueStore bigPropertyValueStore,
            BigPropertyValueRecord.BigPropertyValueCreations bigPropertyValueCreations,
            BigPropertyValueRecord.BigPropertyValueDeletions bigPropertyValueDeletions,

            VectorStoreHolder vectorStores,
            VectorPropertyValueRecord.VectorValueCreations  vectorValueCreations,
            VectorPropertyValueRecord.VectorValueDeletions  vectorValueDeletions) {
        return new NonInlineStorageContext(
                bigPropertyValueStore,
                bigPropertyValueCreations,
                bigPropertyValueDeletions,
                vectorStores,
                vectorValueCreations,
                vectorValueDeletions);
    }

    public static NonInlineStorageContext noMutations (BigPropertyValueStore bigPropertyValueStore, VectorStoreHolder vectorStores) {
        return new NonInlineStorageContext(
                bigPropertyValueStore,
                BigPropertyValueRecord.BigPropertyValueCreations.NO_CREATIONS,
                BigPropertyValueRecord.BigPropertyValueDeletions.NO_DELETIONS,
                vectorStores,
                VectorPropertyValueRecord.VectorValueCreations.NO_CREATIONS,
                VectorPropertyValueRecord.VectorValueDeletions.NO_DELETIONS
        );
    }

    /**
     * Common allocation entry for both store kinds; sealed, so storeForValue can only hand back a
     * BigPropertyValueStore or a VectorStore, and allocate yields the NonInlineValueData that
     * create records.
     */
    sealed interface NonInlineValueStore permits BigPropertyValueStore, VectorStore {
        NonInlineValueData allocate(
                long reference,
                EntityType entityType,
                BlockByteBuffer buffer,
                IdSequenceProvider idSequenceProvider,
                CursorContext cursorContext,
                MemoryTracker memoryTracker);
    }

    /**
     * A VectorValue is sent to the store the holder returns for its coordinate type and dimension
     * count, so vectors with different shapes use different stores; every other value goes to the
     * single big value store.
     */
    NonInlineValueStore storeForValue (Value value) {
        return switch (value) {
            case VectorValue vv -> vectorStores.getOrCreateNew(vv.coordinateType(), vv.dimensions());
            default -> bigPropertyValueStore;
        };
    }

    /**
     * No default branch is needed because NonInlineValueData is sealed to these two types; adding
     * a permitted type stops this switch from compiling until a case is added.
     */
    void create (NonInlineValueData nonInlineValueData) {
        switch (nonInlineValueData) {
            case BigPropertyValueRecord.BigPropertyValueRecords bigPropertyValueRecords -> bigPropertyValueCreations.create(bigPropertyValueRecords);
            case VectorPropertyValueRecord vectorPropertyValueRecord -> vectorValueCreations.create(vectorPropertyValueRecord);
        }
    }

    /**
     * Overload for callers holding one record rather than the NonInlineValueData returned by
     * allocate.
     */
    public void create (BigPropertyValueRecord bigPropertyValueRecord) {
        bigPropertyValueCreations.create(bigPropertyValueRecord);
    }

    public void create (VectorPropertyValueRecord vectorPropertyValueRecord) {
        vectorValueCreations.create(vectorPropertyValueRecord);
    }

    /**
     * The switch has no default, so these three cases must cover every ReadPointerValue for it to
     * compile; a single vector pointer queues one id, a pointer array queues each of its ids.
     */
    void delete (PropertyValueFormat.ReadPointerValue pointerValue, MemoryTracker memoryTracker) {
        switch (pointerValue) {
            case PropertyValueFormat.BigPropertyReadPointerValue bigProperty -> delete(bigProperty, memoryTracker);
            case PropertyValueFormat.VectorReadPointerValue vectorId -> delete(vectorId.id(), memoryTracker);
            case PropertyValueFormat.VectorPointerArrayReadValue pointerArrayReadValue -> delete(pointerArrayReadValue, memoryTracker);
        }
    }

    /**
     * The big value's own record is always queued; for the one external type checked below, the
     * value is also read and its vector pointers deleted, which relies on value() returning a
     * VectorPointerArrayReadValue for that type, since the cast throws otherwise.
     */
    void delete (PropertyValueFormat.BigPropertyReadPointerValue pointerValue, MemoryTracker memoryTracker) {
        bigPropertyValueDeletions.delete(pointerValue.pointer(), memoryTracker);
        // a big value of this external type holds an array of vector pointers, whose vectors go too
        if (pointerValue.externalType == 25) {
            PropertyValueFormat.VectorPointerArrayReadValue vectorPointers = (PropertyValueFormat.VectorPointerArrayReadValue) pointerValue.value(memoryTracker);
            delete(vectorPointers, memoryTracker);
        }
    }

    /**
     * Queues a big value by raw id only and, unlike the pointer overload, never follows it into
     * any vectors.
     */
    void deleteBigValue(long id, MemoryTracker memoryTracker) {
        bigPropertyValueDeletions.delete(id, memoryTracker);
    }

    void delete (VectorPropertyValueRecord.VectorRecordId vectorRecordId, MemoryTracker memoryTracker) {
        vectorValueDeletions.delete(vectorRecordId, memoryTracker);
    }

    /**
     * Each vector id is queued on its own; an empty array queues nothing.
     */
    void delete (PropertyValueFormat.VectorPointerArrayReadValue vectorIds, MemoryTracker memoryTracker) {
        for (VectorPropertyValueRecord.VectorRecordId vp : vectorIds.vectorIds()) {
            delete(vp, memoryTracker);
        }
    }

    public BigPropertyValueStore bigPropertyValueStore() {
        return bigPropertyValueStore;
    }

    public VectorStoreHolder vectorStores() {
        return vectorStores;
    }

    /**
     * What allocate returns: an allocated value with its id, the IdType that id was drawn from,
     * and its format version byte.
     */
    sealed interface NonInlineValueData permits BigPropertyValueRecord.BigPropertyValueRecords, VectorPropertyValueRecord {
        long id();

        IdType idType();

        byte specificFormatVersion();
    }

    /**
     * A single stored record of either kind; toString takes a Mask so the record can print itself
     * with that mask applied.
     */
    sealed interface NonInlineValueRecord permits BigPropertyValueRecord, VectorPropertyValueRecord {
        long id();

        byte specificFormatVersion();

        String toString(Mask mask);
    }
}
