/*
 * Turns one node's pending relationship changes into a RelationshipsCommand for the storage layer.
 * serialize picks create, update or delete from the tracked state. Each path sorts the changes,
 * reads the node's stored record where needed, and runs merge: a single ordered pass that joins
 * the sorted changes with the node's existing sparse relationship bytes and drives either an
 * Updater (which writes the new sparse bytes, dense changes, index data and degree deltas) or a
 * Layouter (which only measures). When the sparse data or tombstones do not fit, more types are
 * added to a dense-type bloom filter and the pass is repeated. putIntoRecords then puts the final
 * bytes inline in the x1 record or in a dynamic xd record.
 */
package org.neo4j.internal.blockformat;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.Comparator;
import java.util.Objects;

import org.apache.commons.lang3.ArrayUtils;
import org.eclipse.collections.api.IntIterable;
import org.eclipse.collections.api.factory.primitive.IntLists;
import org.eclipse.collections.api.factory.primitive.LongLists;
import org.eclipse.collections.api.list.primitive.LongList;
import org.eclipse.collections.api.list.primitive.MutableIntList;
import org.eclipse.collections.api.list.primitive.MutableLongList;
import org.eclipse.collections.api.set.primitive.IntSet;
import org.eclipse.collections.api.tuple.primitive.IntIntPair;
import org.eclipse.collections.impl.list.mutable.FastList;
import org.eclipse.collections.impl.list.mutable.primitive.LongArrayList;
import org.eclipse.collections.impl.map.mutable.primitive.IntIntHashMap;
import org.neo4j.collection.trackable.HeapTrackingArrayList;
import org.neo4j.collection.trackable.HeapTrackingCollections;
import org.neo4j.collection.trackable.HeapTrackingIntArrayList;
import org.neo4j.collection.trackable.HeapTrackingLongArrayList;
import org.neo4j.common.EntityType;
import org.neo4j.graphdb.Direction;
import org.neo4j.graphdb.NotFoundException;
import org.neo4j.internal.blockformat.dense.DenseRelationshipCursor;
import org.neo4j.internal.blockformat.huge.HugeEntityStore;
import org.neo4j.internal.id.IdSequenceProvider;
import org.neo4j.internal.kernel.api.exceptions.ConstraintViolationTransactionFailureException;
import org.neo4j.internal.kernel.api.exceptions.DeletedNodeStillHasRelationshipsException;
import org.neo4j.internal.schema.IndexDescriptor;
import org.neo4j.internal.schema.SchemaCache;
import org.neo4j.io.pagecache.context.CursorContext;
import org.neo4j.memory.HeapEstimator;
import org.neo4j.memory.MemoryTracker;
import org.neo4j.storageengine.api.PropertySelection;
import org.neo4j.storageengine.api.RelationshipDirection;
import org.neo4j.storageengine.api.StorageProperty;
import org.neo4j.storageengine.api.cursor.StoreCursors;
import org.neo4j.storageengine.util.EagerDegrees;

/**
 * Holds the pending relationship changes of one node in a transaction, plus the mode they will be
 * written in. Changes are added through track and trackDeletedInThisBatch. Nothing is written
 * until serialize runs. The Updater and the scratch buffers come from the SerializationContext and
 * are shared, so one serialize call must finish before another uses the same context.
 */
public class MutableRelationships {
    /**
     * Upper bound on relationships of one type kept in the sparse area. Updater marks the pass as
     * overflowed once the writer's count for the current type goes above it. Layouter moves every
     * type whose count is above it to dense. For example, a type with 256 relationships is always
     * moved.
     */
    public static final int MAX_SPARSE_RELS_PER_TYPE = 255;
    /**
     * Shared zero-length buffer used by update when the node has no sparse bytes. Its position and
     * limit are both 0, so the reader is initialised with a size of 0 and the merge just replays
     * the changes.
     */
    private static final BlockByteBuffer EMPTY_BUFFER = BlockByteBuffer.allocate(0);

    /**
     * Chooses which of create, update or delete serialize runs. The factories set it, and only
     * deleted() changes it afterwards.
     */
    private MutationState state;
    /**
     * Passed into every updater.begin call and from there into property merging. When it is set,
     * MutableProperties.merge may tolerate inconsistent property input.
     */
    private final boolean lenient;
    /**
     * Passed through updater.begin into property handling. When it is set, shared non-inline and
     * huge property data is only touched while serializing the outgoing side (see
     * affectsSharedDataWithOtherSide).
     */
    private final boolean singleSided;
    /**
     * Created lazily by track; null means no relationship changes. It is sorted in place before
     * each merge, and update() removes from it the changes it has already applied to existing
     * dense types.
     */
    private FastList<Relationship> modifiedRelationships;
    /**
     * Tombstones of relationships deleted in this batch, each built from the relationship type and
     * the local id decoded from the relationship id. It is filtered against dense types before
     * being written.
     */
    private MutableLongList deletedRelationshipTombstones;

    /**
     * Package-private; callers outside the package use the static factories, which pick the
     * mutation state.
     */
    MutableRelationships(MutationState state, boolean lenient, boolean singleSided) {
        this.state = state;
        this.lenient = lenient;
        this.singleSided = singleSided;
    }

    public static MutableRelationships create() {
        return new MutableRelationships(MutationState.CREATED, false, false);
    }

    public static MutableRelationships update() {
        return new MutableRelationships(MutationState.UPDATED, false, false);
    }

    public static MutableRelationships update(boolean lenient, boolean singleSided) {
        return new MutableRelationships(MutationState.UPDATED, lenient, singleSided);
    }

    public static MutableRelationships delete() {
        return new MutableRelationships(MutationState.DELETED, false, false);
    }

    public static MutableRelationships delete(boolean singleSided) {
        return new MutableRelationships(MutationState.DELETED, false, singleSided);
    }

    /**
     * Drops all tracked changes and batch tombstones. Keeps the mutation state and the lenient and
     * singleSided flags, so the same instance can collect a new set of changes in the same mode.
     */
    public void resetInSameState() {
        modifiedRelationships = null;
        deletedRelationshipTombstones = null;
    }

    /**
     * Returns 0 while nothing has been tracked, because the list is created only on the first
     * track call.
     */
    public int modifiedRelationshipsCount() {
        return modifiedRelationships == null ? 0 : modifiedRelationships.size();
    }

    /**
     * Switches to DELETED, so serialize will run delete(). That path throws if any sparse or dense
     * relationship is still left on the node once the tracked changes are applied.
     */
    public void deleted() {
        state = MutationState.DELETED;
    }

    /**
     * Appends without checking for duplicates or order. sortRelationships orders the list before
     * any merge pass uses it.
     */
    public void track(Relationship relationship) {
        if (modifiedRelationships == null) {
            modifiedRelationships = new FastList<>();
        }
        modifiedRelationships.add(relationship);
    }

    /**
     * The id is decoded with the local scheme to get the type and local id that form the
     * tombstone. The list is created on first use, like modifiedRelationships.
     */
    void trackDeletedInThisBatch(long relationshipId) {
        if (deletedRelationshipTombstones == null) {
            deletedRelationshipTombstones = new LongArrayList();
        }
        var scheme = RelationshipId.LocalScheme.decode(relationshipId);
        deletedRelationshipTombstones.add(
                Tombstones.tombstone(scheme.type(relationshipId), scheme.localId(relationshipId)));
    }

    /**
     * Finds the relationship property tokens to include in property index.
     *
     * @param schemaCache   schema cache to read indexes from
     * @param type          relationship type to find indexed properties for
     * @param memoryTracker heap allocations will be tracked by memory tracker
     * @return null if there is no index, property filter to apply to the property list if there is an index on the relationship type, empty set if there is an index but no
     *         property filter so just include all properties.
     */
    static IntSet getPropertyFilterForIndexes(SchemaCache schemaCache, int type, MemoryTracker memoryTracker) {
        var descriptors = schemaCache.indexesForRelationshipType(type);
        // Asking hasNext first lets the no-index case return null without allocating a
        // memory-tracked set.
        boolean hasNext = descriptors.hasNext();
        if (!hasNext) {
            return null;
        }
        // Unions the property ids of every index on the type. For example, indexes on keys {1,2}
        // and {2,5} give {1,2,5}. The set is heap-tracked through memoryTracker.
        var propertyFilter = HeapTrackingCollections.newIntSet(memoryTracker);
        while (hasNext) {
            IndexDescriptor descriptor = descriptors.next();
            int[] keys = descriptor.schema().getPropertyIds();
            for (int key : keys) {
                propertyFilter.add(key);
            }
            hasNext = descriptors.hasNext();
        }
        return propertyFilter;
    }

    public boolean isEmpty() {
        // Looks only at modifiedRelationships. Tombstones recorded by trackDeletedInThisBatch do
        // not make the instance non-empty.
        return modifiedRelationships == null;
    }

    private static RelationshipsCommand allocateRelationshipCommand(
            BlockCommandSerialization serialization, long nodeId, BlockCommand.Mode mode, MemoryTracker memoryTracker) {
        // The command object's shallow size is charged to the tracker before it is constructed.
        // The command is then given the same tracker for its own later allocations.
        memoryTracker.allocateHeap(RelationshipsCommand.SHALLOW_SIZE);
        return new RelationshipsCommand(serialization, nodeId, mode, memoryTracker);
    }

    public RelationshipsCommand delete(long nodeId, GraphUpdates.SerializationContext ctx)
            throws DeletedNodeStillHasRelationshipsException {
        // Deletes the node's whole relationship data. It reads the stored x1 and xd records, puts
        // copies of them into the command as before-images with null after-images, and replays the
        // tracked changes against the stored sparse relationships. It fails unless every sparse
        // and dense relationship ends up deleted.
        var memoryTracker = ctx.memoryTracker();
        var serialization = ctx.serialization();
        var commitSerializationBuffers = ctx.commitSerializationBuffers();
        var stores = ctx.stores();
        var storeCursors = ctx.storeCursors();
        var beforeReader = ctx.nodeRelsReader();
        var updater = ctx.updater();
        var multiversion = ctx.multiversion();
        var cursorContext = ctx.cursorContext();
        // Must run before merge: it turns each relationship to this node's point of view and sorts
        // the list into the order of the sparse format. merge relies on both streams sharing that
        // order.
        sortRelationships(nodeId);
        var command = allocateRelationshipCommand(serialization, nodeId, BlockCommand.Mode.DELETE, memoryTracker);
        var x1 = commitSerializationBuffers.relationshipsX1();
        // read existing relationship data
        stores.x1Store.relationships.read(storeCursors, x1, nodeId);
        // The node's relationship record must be in use. Deleting relationships of a node that
        // does not exist fails here, before any other work.
        x1.throwIfNotInUse();
        beforeReader.initialize(x1);
        // The sparse bytes are taken only after the dynamic record has been made available. The
        // returned buffer may be null when the node has no sparse relationships, in which case no
        // reader is created and merge sees only the changes.
        beforeReader.ensureXdLoadedInto(
                stores.dynamicRelationshipStore, storeCursors, commitSerializationBuffers.relationshipDynamicRecord());
        var sparseBuffer = beforeReader.getSparseTypesBufferFromLoaded();
        var typesFilter = beforeReader.getDenseTypesFilter();
        var scratchProps = commitSerializationBuffers.propertiesBuffer();
        var scratchRelationships = commitSerializationBuffers.relationshipsBuffer();
        SparseRelationshipsFormat.Reader sparseReader = null;
        if (sparseBuffer != null) {
            sparseReader = new SparseRelationshipsFormat.Reader();
            // The reader covers exactly the bytes between the buffer's current position and its
            // limit.
            sparseReader.initialize(sparseBuffer, nodeId, sparseBuffer.limit() - sparseBuffer.position());
        }
        if (beforeReader.xd != null) {
            // The xd before-image is set only when the node has a dynamic record. Its after-image
            // is null.
            command.setXD(DynamicRecord.copy(beforeReader.xd, multiversion, memoryTracker), null);
        }

        // The x1 before-image is always set on delete, with a null after-image.
        command.setX1(X1Record.maybeCopyX1Data(beforeReader.x1.data(), multiversion, memoryTracker), null);
        // merge any changes to the relationships and write them out
        updater.begin(
                typesFilter,
                scratchProps,
                scratchRelationships,
                typesFilter,
                command,
                lenient,
                singleSided,
                ctx);
        merge(modifiedRelationships, sparseReader, updater);
        // end(0) returns false only on overflow. A non-zero scratch position means some stored
        // sparse relationship was copied forward instead of deleted. Either case means the node
        // still has relationships.
        if (!updater.end(0) || scratchRelationships.position() > 0) {
            throw DeletedNodeStillHasRelationshipsException.nodeStillHasRelationships(nodeId);
        }

        // sanity check that the node doesn't still have dense relationships
        if (typesFilter != null) {
            // Dense relationships are not in the sparse bytes, so the stored degrees plus this
            // pass's deltas must reach zero. For example, 3 stored outgoing plus -3 passes, while
            // -2 leaves 1 and throws. A null delta (no dense change at all) is treated as all
            // zeros.
            var denseDegreesDeletes = updater.getDegreeDeltas();
            denseDegreesDeletes = denseDegreesDeletes == null ? new EagerDegrees() : denseDegreesDeletes;
            var existingDenseDegrees = new EagerDegrees();
            stores.relationshipDegreesStore.degrees(nodeId, existingDenseDegrees, cursorContext);
            if (existingDenseDegrees.incomingDegree() + denseDegreesDeletes.incomingDegree() != 0
                    || existingDenseDegrees.outgoingDegree() + denseDegreesDeletes.outgoingDegree() != 0) {
                throw DeletedNodeStillHasRelationshipsException.nodeStillHasRelationships(nodeId);
            }
            // Tells consumers of the command that dense relationship data is involved for this
            // node.
            command.denseEdge = true;
        }
        return command;
    }

    /**
     * Internal method only for use with {@link GraphUpdates}.
     */
    public RelationshipsCommand create(long nodeId, GraphUpdates.SerializationContext ctx) {
        // Serializes a node that has no stored relationship record yet. merge runs with no reader,
        // so every change is a creation (or a deletion in the same batch). Types are moved to
        // dense until the sparse bytes and tombstones fit, and the result is always written to
        // fresh records.
        var commitSerializationBuffers = ctx.commitSerializationBuffers();
        var stores = ctx.stores();
        var updater = ctx.updater();
        var memoryTracker = ctx.memoryTracker();
        var serialization = ctx.serialization();
        var cursorContext = ctx.cursorContext();

        sortRelationships(nodeId);
        var command = allocateRelationshipCommand(serialization, nodeId, BlockCommand.Mode.CREATE, memoryTracker);
        var scratchRelationships = commitSerializationBuffers.relationshipsBuffer();
        var scratchProps = commitSerializationBuffers.propertiesBuffer();
        RelationshipTypeBloomFilter typesFilter = null;
        // There is no dense filter yet, so every batch tombstone is a candidate. writeTombstones
        // drops those whose types are later moved to dense.
        LongList tombstones = sparseDeletedRelationshipTombstones(null);
        var tombstonesBuffer = commitSerializationBuffers.nodeMaxBuffer();
        // retry the layout, moving types to dense, until everything fits
        while (true) {
            // Each attempt rewrites the sparse area from the start, so any bytes from a failed
            // attempt must be discarded.
            scratchRelationships.clear();
            // The original filter is null, so every dense type is new here. Creations of dense
            // types become dense creates with degree deltas.
            updater.begin(null, scratchProps, scratchRelationships, typesFilter, command, lenient, singleSided, ctx);
            merge(modifiedRelationships, null, updater);
            // Both checks must pass: the tombstones must fit their target buffer, and end must
            // find room for the tombstone bytes after the sparse data. The && skips end when the
            // tombstones already failed.
            if (writeTombstones(ctx.tombstones(), null, 0, tombstones, typesFilter, tombstonesBuffer)
                    && updater.end(tombstonesBuffer.limit())) {
                command.denseEdge = typesFilter != null;
                break;
            }
            // didn't fit => start using a dense types filter and move types to dense
            if (typesFilter == null) {
                // The first failure creates an empty filter of the configured size. Later failures
                // keep adding types to the same filter.
                typesFilter =
                        RelationshipTypeBloomFilter.empty(stores.recordSizes.relationshipTypeBloomFilterNumLongs);
            }
            // A second, measuring pass over the same sorted changes collects per-type sizes of the
            // still-sparse types. It relies on the merged properties the Updater pass has just
            // computed.
            var layouter = new Layouter(typesFilter);
            merge(modifiedRelationships, null, layouter);
            // moveToDense returns false only when no sparse relationship was counted. In that case
            // the space must be taken by tombstones, so the type owning the most tombstones is
            // moved instead. Every retry therefore adds at least one type.
            if (!layouter.moveToDense(typesFilter)) {
                moveTypeWithMostTombstonesToDense(ctx.tombstones(), null, 0, tombstones, typesFilter);
            }
        }

        // Flips the buffer so the bytes just written become the readable range for putIntoRecords.
        scratchRelationships.flip();
        // There is no before-reader, and versionChanged and anyActualChange are both true, so the
        // x1 record is always written for a new node.
        putIntoRecords(
                nodeId,
                null,
                true,
                command,
                typesFilter,
                scratchRelationships,
                tombstonesBuffer,
                commitSerializationBuffers.relationshipSmallBuffer(),
                commitSerializationBuffers.relationshipMaxBuffer(),
                stores,
                cursorContext,
                memoryTracker,
                ctx.idSequenceProvider(),
                ctx.multiversion(),
                true);
        return command;
    }

    /**
     * Internal method only for use with {@link GraphUpdates}.
     */
    public RelationshipsCommand update(long nodeId, GraphUpdates.SerializationContext ctx) {
        // Applies changes to a node that already has relationship data, in two phases. First,
        // changes to types that are already dense are applied directly. Then the remaining changes
        // are merged with the stored sparse bytes, retrying with more dense types until everything
        // fits. A node whose remaining changes and batch tombstones are all dense returns after
        // phase one, without rewriting its records.
        var commitSerializationBuffers = ctx.commitSerializationBuffers();
        var stores = ctx.stores();
        var storeCursors = ctx.storeCursors();
        var beforeReader = ctx.nodeRelsReader();
        var updater = ctx.updater();
        // At least one of the two collections must exist; serialize should only reach update when
        // something was tracked.
        assert modifiedRelationships != null || deletedRelationshipTombstones != null;
        sortRelationships(nodeId);
        var command = allocateRelationshipCommand(
                ctx.serialization(), nodeId, BlockCommand.Mode.UPDATE, ctx.memoryTracker());
        // read existing relationship data
        var x1 = commitSerializationBuffers.relationshipsX1();
        stores.x1Store.relationships.read(storeCursors, x1, nodeId);
        x1.throwIfNotInUse();
        beforeReader.initialize(x1);
        // Null when the stored node has no dense types. It stays the fixed reference for wasDense
        // and movedToDense, while the working filter below may grow.
        var originalTypesFilter = beforeReader.getDenseTypesFilter();
        var scratchProps = commitSerializationBuffers.propertiesBuffer();
        var scratchRelationships = commitSerializationBuffers.relationshipsBuffer();
        // Tombstones of types that are already dense are dropped. Deletions of those types are
        // recorded as dense deletes with degree deltas instead of tombstones.
        var tombstonesDeletedInThisBatch = sparseDeletedRelationshipTombstones(originalTypesFilter);
        // 1. update dense elements if any dense rels and changed
        if (originalTypesFilter != null && modifiedRelationships != null) {
            // The changes are not merged here: each change whose type may be dense is applied on
            // its own.
            updater.begin(
                    originalTypesFilter,
                    scratchProps,
                    scratchRelationships,
                    originalTypesFilter,
                    command,
                    lenient,
                    singleSided,
                    ctx);
            // Applied changes are removed from the list, so the sparse merge below never sees them
            // again. Because the filter is a bloom filter, a sparse type that happens to match is
            // also handled as dense here.
            modifiedRelationships.removeIf((Relationship rel) -> {
                if (originalTypesFilter.mayHaveType(rel.type)) {
                    updater.onChanged(rel, null);
                    return true;
                }
                return false;
            });
            // The sparse writer was not touched in this phase, so end only moves the collected
            // dense relationships into the command. Its result is not used.
            updater.end(0);
        }
        // 2. update sparse elements if any modifications
        if ((modifiedRelationships == null || modifiedRelationships.isEmpty())
                && tombstonesDeletedInThisBatch.isEmpty()) {
            // Only dense changes happened, so the x1 and xd records stay as they are.
            return command;
        }
        beforeReader.ensureXdLoadedInto(
                stores.dynamicRelationshipStore, storeCursors, commitSerializationBuffers.relationshipDynamicRecord());
        var sparseRelsBuffer = beforeReader.getSparseTypesBufferFromLoaded();
        sparseRelsBuffer = sparseRelsBuffer != null ? sparseRelsBuffer : EMPTY_BUFFER;
        // The start position is remembered because every pass reads through the buffer. It is
        // restored before each merge and before the Layouter pass.
        int sparseBufferPos = sparseRelsBuffer.position();
        int sparseRelsSize = sparseRelsBuffer.limit() - sparseBufferPos;

        var sparseReader = new SparseRelationshipsFormat.Reader();
        var multiversion = ctx.multiversion();
        var tombstonesBuffer = commitSerializationBuffers.nodeMaxBuffer();
        var existingTombstonesBuffer = beforeReader.getTombstonesBuffer();
        // Same for the stored tombstones: writeTombstones and moveTypeWithMostTombstonesToDense
        // both move the buffer back to this position before reading it.
        int existingTombstonesBufferPos = existingTombstonesBuffer != null ? existingTombstonesBuffer.position() : 0;
        RelationshipTypeBloomFilter typesFilter = originalTypesFilter;
        while (true) {
            sparseRelsBuffer.position(sparseBufferPos);
            sparseReader.initialize(sparseRelsBuffer, nodeId, sparseRelsSize);
            scratchRelationships.clear();
            // The original filter stays fixed, while typesFilter grows between attempts. A type in
            // the working filter but not in the original one is moved to dense: its stored sparse
            // relationships become dense creates.
            updater.begin(
                    originalTypesFilter,
                    scratchProps,
                    scratchRelationships,
                    typesFilter,
                    command,
                    lenient,
                    singleSided,
                    ctx);
            merge(modifiedRelationships, sparseReader, updater);
            // Recomputed on every pass, because onDeleted sets writeTombstone again each time and
            // a type moved to dense stops producing tombstones.
            var addedTombstones = newTombstones(modifiedRelationships, tombstonesDeletedInThisBatch);
            if (writeTombstones(
                            ctx.tombstones(),
                            existingTombstonesBuffer,
                            existingTombstonesBufferPos,
                            addedTombstones,
                            typesFilter,
                            tombstonesBuffer)
                    && updater.end(tombstonesBuffer.limit())) {
                // all modifications fit into the layout
                command.denseEdge = typesFilter != null && originalTypesFilter == null;
                break;
            }
            // Copies instead of adding to the stored filter, so originalTypesFilter keeps the
            // stored state that movedToDense checks against.
            typesFilter = typesFilter == null
                    ? RelationshipTypeBloomFilter.empty(stores.recordSizes.relationshipTypeBloomFilterNumLongs)
                    : typesFilter.copy();
            // relationships changed their layout => we need to re-lay things out in the scratchRelationships buffer
            sparseRelsBuffer.position(sparseBufferPos);
            sparseReader.initialize(sparseRelsBuffer, nodeId, sparseRelsSize);
            var layouter = new Layouter(typesFilter);
            merge(modifiedRelationships, sparseReader, layouter);
            if (!layouter.moveToDense(typesFilter)) {
                moveTypeWithMostTombstonesToDense(
                        ctx.tombstones(), existingTombstonesBuffer, existingTombstonesBufferPos, addedTombstones, typesFilter);
            }
        }

        scratchRelationships.flip();

        // happy case - put scratch bytes into the right records
        var multiClaim = ctx.version() != beforeReader.x1.version();
        putIntoRecords(
                nodeId,
                beforeReader,
                multiClaim,
                command,
                typesFilter,
                scratchRelationships,
                tombstonesBuffer,
                commitSerializationBuffers.relationshipSmallBuffer(),
                commitSerializationBuffers.relationshipMaxBuffer(),
                stores,
                ctx.cursorContext(),
                ctx.memoryTracker(),
                ctx.idSequenceProvider(),
                multiversion,
                updater.anyActualChange || !tombstonesDeletedInThisBatch.isEmpty());

        return command;
    }

    private LongList sparseDeletedRelationshipTombstones(RelationshipTypeBloomFilter denseTypes) {
        // Returns a shared empty immutable list when there were no deletions. Callers copy before
        // adding to it (see newTombstones).
        if (deletedRelationshipTombstones == null) {
            return LongLists.immutable.empty();
        }
        // Without a dense filter, the live list itself is returned. With one, only tombstones
        // whose type is definitely not dense are kept.
        return denseTypes == null
                ? deletedRelationshipTombstones
                : deletedRelationshipTombstones.select(tombstone ->
                        !denseTypes.mayHaveType(Tombstones.type(tombstone)));
    }

    private static boolean writeTombstones(
            Tombstones tombstones,
            BlockByteBuffer existing,
            int existingPos,
            LongList added,
            RelationshipTypeBloomFilter denseTypes,
            BlockByteBuffer target) {
        // The target is always cleared first, so its limit afterwards gives the tombstone size
        // that end and putIntoRecords use.
        target.clear();
        if (existing == null && added.isEmpty()) {
            // With nothing to write, an empty flipped buffer (limit 0) counts as success without
            // asking the Tombstones writer.
            target.flip();
            return true;
        }
        if (existing != null) {
            // Earlier attempts may have read through the stored tombstones, so reading restarts
            // from the remembered position.
            existing.position(existingPos);
        }
        // The caller treats a false result as not enough room, and moves another type to dense.
        return tombstones.write(existing, added, denseTypes, target);
    }

    private static void moveTypeWithMostTombstonesToDense(
            Tombstones tombstones,
            BlockByteBuffer existing,
            int existingPos,
            LongList added,
            RelationshipTypeBloomFilter denseTypes) {
        // Moves back to the remembered start, because the stored tombstones may already have been
        // read by writeTombstones in this attempt.
        if (existing != null) {
            existing.position(existingPos);
        }
        // Collects the tombstones that still need sparse space under the current dense filter. If
        // there are none, moving another type cannot help, so it fails.
        var reserving = tombstones.reserving(existing, added, denseTypes);
        if (reserving.isEmpty()) {
            throw new IllegalStateException("No relationships or tombstones to move to dense");
        }
        var counts = new IntIntHashMap();
        // Counts tombstones per type and picks the type with the highest count. For example,
        // tombstones of types 3, 3 and 7 move type 3 to dense.
        reserving.forEach(tombstone -> counts.addToValue(Tombstones.type(tombstone), 1));
        var maxTombstones =
                counts.keyValuesView().maxBy(IntIntPair::getTwo).getOne();
        denseTypes.add(maxTombstones);
    }

    private static MutableLongList newTombstones(
            FastList<Relationship> changes, LongList deletedInThisBatch) {
        // Starts from a copy of the batch deletions, so adding the per-change tombstones below
        // never changes the list passed in.
        MutableLongList tombstones = LongArrayList.newList(deletedInThisBatch);
        if (changes != null) {
            for (Relationship change : changes) {
                // Only deletions that onDeleted flagged in this pass get a tombstone, keyed by
                // type and the local id decoded from the relationship id.
                if (change.writeTombstone) {
                    int localId = RelationshipId.LocalScheme.decode(change.relationshipId)
                            .localId(change.relationshipId);
                    tombstones.add(Tombstones.tombstone(change.type, localId));
                }
            }
        }
        return tombstones;
    }

    private static void merge(
            FastList<Relationship> changes, SparseRelationshipsFormat.Reader sparseReader, DeltaVisitor visitor) {
        // Joins two streams that are both sorted by type, direction, other node and id: the
        // tracked changes, and the stored sparse relationships read group by group. A change that
        // sorts at or before the current stored relationship is applied first; a comparison of 0
        // means it replaces that relationship, and both streams advance. Per-type flags let the
        // visitor learn when a type gains its first outgoing relationship or loses its last one.
        var nextExisting = sparseReader != null && sparseReader.nextGroup();
        var nextChange = changes != null;
        boolean hasExisting = false;
        int changeIndex = -1;
        Relationship change = null;
        int prevExistingType = -1;
        boolean relationshipsWrittenForThisType = false;
        boolean outgoingRelationshipsWrittenForThisType = false;
        boolean relationshipsChangedForThisType = false;
        boolean hadExistingOutgoingRelationshipsForThisType = false;
        boolean relationshipsCreatedForThisType = false;
        int currentlyWrittenType = -1;
        while (nextChange || nextExisting) {
            boolean applyChange = false;
            if (nextExisting) {
                // Moves within the current group first. At the end of a group, its type is kept in
                // prevExistingType and the reader moves to the first relationship of the next
                // group.
                hasExisting = sparseReader.nextRelationship();
                if (!hasExisting) {
                    prevExistingType = sparseReader.currentType();
                    hasExisting = sparseReader.nextGroup() && sparseReader.nextRelationship();
                }

                nextExisting = false;
            }
            if (nextChange) {
                changeIndex++;
                change = changeIndex < changes.size() ? changes.get(changeIndex) : null;
                nextChange = false;
            }
            if (hasExisting && change != null) {
                int comparison = change.compareTo(
                        sparseReader.currentType(), sparseReader.currentDirection(), sparseReader.currentOtherNodeId(),
                        sparseReader.currentRelationshipId());
                // Applies the change when it sorts at or before the stored relationship. The
                // stored stream advances only on a comparison of 0 or above, so a matching change
                // consumes the relationship it replaces.
                applyChange = comparison <= 0;
                // A delete that sorts strictly before a stored relationship of the same type has
                // no match, because the stored group is sorted and would have contained it.
                if (change.state == MutationState.DELETED
                        && change.type == sparseReader.currentType()
                        && comparison < 0) {
                    throw new NotFoundException(
                            "Tried to delete " + change.relationshipId + " but it did not exist on the node.");
                }
                nextExisting = comparison >= 0;
            } else if (change != null) {
                applyChange = true;
                // The stored stream is used up. A delete for the type of the last stored group, or
                // of a group already created in this pass, cannot match anything.
                if (change.state == MutationState.DELETED && prevExistingType == change.type) {
                    throw new NotFoundException(
                            "Tried to delete " + change.relationshipId + " but it did not exist on the node.");
                }
            } else if (!hasExisting) {
                // Both streams are used up and both advance flags are false, so this ends the
                // loop.
                continue;
            }
            int typeToWrite = applyChange ? change.type : sparseReader.currentType();
            // systematically correct currently written type and any type related state
            if (currentlyWrittenType != typeToWrite) {
                // On a change of type, the previous type is reported as having lost its last
                // outgoing relationship when three things hold: it used to have outgoing
                // relationships, something of that type changed, and no outgoing relationship of
                // that type was written.
                if (currentlyWrittenType != -1
                        && !outgoingRelationshipsWrittenForThisType
                        // relationships for the current type have been changed
                        && relationshipsChangedForThisType
                        // there used to be outgoing relationships of the current type
                        && hadExistingOutgoingRelationshipsForThisType) {
                    visitor.onDeletedLastOutgoingOfType(currentlyWrittenType);
                }
                currentlyWrittenType = typeToWrite;
                outgoingRelationshipsWrittenForThisType = false;
                relationshipsWrittenForThisType = false;
                relationshipsChangedForThisType = false;
                relationshipsCreatedForThisType = false;
                // Outgoing sorts first within a type, so when the reader is positioned on this
                // type's first stored relationship, that relationship alone shows whether the
                // stored group had any outgoing relationship.
                hadExistingOutgoingRelationshipsForThisType = hasExisting
                        && sparseReader.currentType() == typeToWrite
                        && sparseReader.currentDirection().matches(Direction.OUTGOING);
            }
            if (applyChange) {
                visitor.onChanged(change, sparseReader);
                if (change.state == MutationState.CREATED) {
                    // When this creation starts a type that was not stored, the type is recorded,
                    // so that a later delete of the same type after the stored stream ends counts
                    // as not found.
                    var groupAlreadyExists =
                            (hasExisting && sparseReader.currentType() == change.type) || prevExistingType == change.type;
                    if (!groupAlreadyExists) {
                        prevExistingType = change.type;
                    }
                    // no previous outgoing relationships
                    if (!hadExistingOutgoingRelationshipsForThisType
                            && !relationshipsCreatedForThisType
                            && change.direction().matches(Direction.OUTGOING)) {
                        visitor.onCreatedFirstOutgoingOfType(change.type);
                    }
                    relationshipsCreatedForThisType = true;
                }
                // Only the first non-deleted relationship written for a type decides the outgoing
                // flag. Outgoing sorts first, so if that one is not outgoing, no later one of the
                // type is.
                if (!relationshipsWrittenForThisType && change.state != MutationState.DELETED) {
                    relationshipsWrittenForThisType = true;
                    outgoingRelationshipsWrittenForThisType |= change.direction().matches(Direction.OUTGOING);
                }
                relationshipsChangedForThisType = true;
                // applied the change
                change = null;
                nextChange = true;
            } else {
                // No change has touched this type, and the pending change (if any) belongs to a
                // later type. Since changes are sorted, the rest of the group is unchanged and can
                // be handed over whole. That leaves the reader at the group end, where the next
                // advance moves to the next group.
                if (!relationshipsChangedForThisType && (change == null || change.type != sparseReader.currentType())) {
                    visitor.onExistingUnchangedGroup(sparseReader);
                } else {
                    visitor.onExisting(sparseReader);
                    if (!relationshipsWrittenForThisType) {
                        outgoingRelationshipsWrittenForThisType |=
                                sparseReader.currentDirection().matches(Direction.OUTGOING);
                    }
                }
                relationshipsWrittenForThisType = true;
                // handled existing relationship
                nextExisting = true;
            }
        }
        // The last type is never followed by a type change, so the same last-outgoing check runs
        // once more after the loop.
        if (currentlyWrittenType != -1
                && !outgoingRelationshipsWrittenForThisType
                // relationships for the current type have been changed
                && relationshipsChangedForThisType
                // there used to be outgoing relationships of the current type
                && hadExistingOutgoingRelationshipsForThisType) {
            visitor.onDeletedLastOutgoingOfType(currentlyWrittenType);
        }
    }

    private void sortRelationships(long nodeId) {
        // Each relationship is first turned to this node's point of view. compareTo uses direction
        // and other node id, which change with the swap, so sorting must come after it.
        if (modifiedRelationships != null) {
            for (Relationship r : modifiedRelationships) {
                r.beginSerializationFor(nodeId);
            }
            Collections.sort(modifiedRelationships);
        }
    }

    /**
     * Internal method only for use with {@link GraphUpdates}.
     */
    public RelationshipsCommand serialize(long nodeId, GraphUpdates.SerializationContext ctx)
            throws ConstraintViolationTransactionFailureException {
        // The switch covers all three states, so every tracked node yields exactly one command of
        // the matching mode.
        return switch (state) {
            case DELETED -> delete(nodeId, ctx);
            case UPDATED -> update(nodeId, ctx);
            case CREATED -> create(nodeId, ctx);
        };
    }

    private static byte[] copyToArray(BlockByteBuffer in, MemoryTracker memoryTracker) {
        // Copies the bytes from position to limit and then restores the position, so the buffer
        // can still be read by others. For example, position 4 and limit 10 give a 6-byte array,
        // charged to the tracker first.
        int pos = in.position();
        int size = in.limit() - pos;
        memoryTracker.allocateHeap(size);
        var out = new byte[size];
        in.get(out);
        in.position(pos);
        return out;
    }

    private static void putIntoRecords(
            long nodeId,
            NodeRelsFormat.Reader beforeReader,
            boolean versionChanged,
            RelationshipsCommand command,
            RelationshipTypeBloomFilter filter,
            BlockByteBuffer relationshipsBuffer,
            BlockByteBuffer tombstonesBuffer,
            BlockByteBuffer scratchX1,
            BlockByteBuffer scratchXd,
            Stores stores,
            CursorContext cursorContext,
            MemoryTracker memoryTracker,
            IdSequenceProvider idSequenceProvider,
            boolean mulitversion,
            boolean anyActualChange) {
        // Decides where the new bytes go. They are inline in x1 when relationships plus tombstones
        // fit in the x1 budget minus the bloom filter; otherwise they go into a dynamic xd record.
        // x1 is rewritten only when something about it changed.
        boolean touchedX1 = versionChanged;
        int maxX1SizeNoXd = stores.recordSizes.x1RelationshipDataSizeWithoutXd;
        int filterSize = 0;
        if (filter != null) {
            // We're doing dense relationships. Required to write this bloom filter
            filterSize = stores.recordSizes.relationshipTypeBloomFilterSize;
            // The filter is serialized into x1, so a filter that changed forces x1 to be
            // rewritten.
            touchedX1 |= filter.isModified();
        }
        // Nothing to do: the version is unchanged, the filter is unchanged, and no change was
        // reported.
        if (!touchedX1 && !anyActualChange) {
            // We don't have to do anything
            return;
        }
        int relsSize = relationshipsBuffer.limit();
        // The buffers have been flipped by the callers, so their limits are byte counts. A null
        // tombstones buffer counts as 0 bytes.
        int tombstonesSize = tombstonesBuffer != null ? tombstonesBuffer.limit() : 0;
        // x1 can take the relationship data if everything fits
        boolean relsInX1 = relsSize + tombstonesSize <= (maxX1SizeNoXd - filterSize);
        // Inline data lives in x1, so x1 is always rewritten in that case.
        touchedX1 |= relsInX1;
        DynamicRecord newXdRecord = null;
        var previousXdRecord = beforeReader != null ? beforeReader.xd : null;
        if (!relsInX1) {
            // The xd layout is a header (relationship size and whether tombstones follow), then
            // the owner node id, then the relationship bytes, then any tombstones.
            NodeRelsFormat.writeRelationshipXDDataHeader(
                    scratchXd, NodeRelsFormat.buildRelationshipXDDataHeader(relsSize, tombstonesSize > 0));
            DynamicRecord.writeOwnerId(scratchXd, nodeId);
            scratchXd.put(relationshipsBuffer);
            if (tombstonesSize > 0) {
                scratchXd.put(tombstonesBuffer);
            }
            scratchXd.flip();
            int xdLength = scratchXd.limit();
            memoryTracker.allocateHeap(xdLength);
            // The scratch bytes are copied into an exact-size buffer charged to the tracker,
            // because the scratch buffer is reused later.
            var newXdBuffer = BlockByteBuffer.allocate(xdLength);
            newXdBuffer.put(scratchXd);
            newXdBuffer.flip();
            // The previous xd record is passed along with the new bytes, together with the id
            // sequence for xd relationship records.
            newXdRecord = stores.dynamicRelationshipStore.allocate(
                    newXdBuffer,
                    previousXdRecord,
                    cursorContext,
                    idSequenceProvider.getIdSequence(BlockStoreIdType.XD_RELATIONSHIP));
            // x1 is rewritten whenever there was no previous xd record or the allocated record has
            // a different id.
            touchedX1 |= previousXdRecord == null || previousXdRecord.id != newXdRecord.id;
        }

        if (touchedX1) {
            // The x1 layout is a header (inline size, or 0 when the data is in xd; whether a
            // filter follows; whether inline tombstones follow), then the inline relationships,
            // then the filter, then the inline tombstones.
            NodeRelsFormat.writeRelationshipX1DataHeader(
                    scratchX1,
                    relsInX1 ? relsSize : 0,
                    filter != null,
                    relsInX1 && tombstonesSize > 0);
            if (relsInX1) {
                scratchX1.put(relationshipsBuffer);
            }
            if (filter != null) {
                filter.serialize(scratchX1);
            }
            if (relsInX1 && tombstonesSize > 0) {
                scratchX1.put(tombstonesBuffer);
            }
            scratchX1.flip();
            memoryTracker.allocateHeap(scratchX1.limit());
            var newX1 = new byte[scratchX1.limit()];
            scratchX1.get(newX1);

            // For updates, the before-image is taken from the stored x1 data. For creates it is
            // null.
            command.setX1(
                    beforeReader != null
                            ? X1Record.maybeCopyX1Data(beforeReader.x1.data(), mulitversion, memoryTracker)
                            : null,
                    newX1);
        }

        // Always set. When the data is inline, newXdRecord stays null while any previous xd record
        // is still passed as the before-image.
        command.setXD(DynamicRecord.copy(previousXdRecord, mulitversion, memoryTracker), newXdRecord);
    }

    public static String relationshipDataToString(long nodeId, int type, Direction direction, long otherNodeId) {
        // Only INCOMING is treated as not outgoing, so any other Direction value is printed with
        // outgoing arrows.
        return relationshipDataToString(nodeId, type, direction != Direction.INCOMING, otherNodeId);
    }

    public static String relationshipDataToString(
            long nodeId, int type, RelationshipDirection direction, long otherNodeId) {
        // Whether the direction matches OUTGOING decides the arrow style.
        return relationshipDataToString(nodeId, type, direction.matches(Direction.OUTGOING) , otherNodeId);
    }

    public static String relationshipDataToString(
            long nodeId, int type, boolean outgoing, long otherNodeId) {
        // Puts the node id in front of the relationship text. For example, node 1, type 5,
        // outgoing, other node 9 gives "(1)-[5]->(9)".
        return String.format("(%d)%s", nodeId, relationshipDataToString(type, outgoing, otherNodeId));
    }

    static String relationshipDataToString(int type, boolean outgoing, long otherNodeId) {
        // Draws the arrow from this node's side: outgoing type 5 to node 9 gives "-[5]->(9)",
        // incoming gives "<-[5]-(9)".
        return String.format("%s[%d]%s(%d)", outgoing ? "-" : "<-", type, outgoing ? "->" : "-", otherNodeId);
    }

    static String relationshipDataToString(int type, boolean outgoing, long otherNodeId, long relationshipId) {
        // Same as above but with the relationship id after the type, for example "-[5,42]->(9)".
        return String.format(
                "%s[%d,%d]%s(%d)", outgoing ? "-" : "<-", type, relationshipId, outgoing ? "->" : "-", otherNodeId);
    }

    public static RelationshipDirection directionOf(boolean outgoing, long nodeId, long otherNodeId) {
        // A relationship whose two ends are the same node is always LOOP, whatever the outgoing
        // flag says.
        return nodeId == otherNodeId
                ? RelationshipDirection.LOOP
                : outgoing ? RelationshipDirection.OUTGOING : RelationshipDirection.INCOMING;
    }

    /**
     * Used both for the node-level mode that selects the serialize path and for each
     * Relationship's own change kind.
     */
    private enum MutationState {
        DELETED,
        UPDATED,
        CREATED;
    }

    /**
     * Visits relationship changes merged with the existing sparse relationships, either to lay them out
     * or to apply them.
     */
    private abstract sealed static class DeltaVisitor permits Layouter, Updater {
        abstract void onCreated(Relationship change);

        abstract void onUpdated(Relationship change, SparseRelationshipsFormat.Reader sparseReader);

        abstract void onDeleted(Relationship change, SparseRelationshipsFormat.Reader sparseReader);

        abstract void onExisting(SparseRelationshipsFormat.Reader sparseReader);

        // Default implementation that each implementation can override
        void onExistingUnchangedGroup(SparseRelationshipsFormat.Reader sparseReader) {
            // Needs the reader placed on the group's first relationship. It visits every
            // relationship of the group one by one and leaves the reader at the group end.
            do {
                onExisting(sparseReader);
            } while (sparseReader.nextRelationship());
        }

        /**
         * Called by merge at most once per type. Only Updater overrides it.
         */
        void onCreatedFirstOutgoingOfType(int type) {
            // no-op
        }

        /**
         * Called by merge when a changed type ends with no outgoing relationship written but had
         * one stored.
         */
        void onDeletedLastOutgoingOfType(int type) {
            // no-op
        }

        void onChanged(Relationship change, SparseRelationshipsFormat.Reader sparseReader) {
            // Routes each change by its own state. CREATED does not receive the reader, because no
            // stored relationship matches it.
            switch (change.state) {
                case DELETED -> onDeleted(change, sparseReader);
                case UPDATED -> onUpdated(change, sparseReader);
                case CREATED -> onCreated(change);
                default -> throw new IllegalArgumentException("Unknown state " + change.state);
            }
        }
    }

    /**
     * Tracks types and sizes of relationships and properties and moves types from sparse to dense when overflowing sparse capabilities
     */
    private static final class Layouter extends DeltaVisitor {
        /**
         * Types that are already dense; relationships of these types are not counted.
         */
        private final RelationshipTypeBloomFilter typesFilter;

        /**
         * Current type statistics collection for sizes and count for bookkeeping when moving to dense
         */
        private TypeStatistics current;

        /**
         * Statistics collected during layouting used when moving types to dense
         */
        private FastList<TypeStatistics> collected;

        /**
         * Counts the relationships of one type and the total bytes of their properties, for one
         * run of that type within a merge pass.
         */
        private static class TypeStatistics implements Comparable<TypeStatistics> {
            int type;
            int count;
            int size;

            void count(int propertiesSize) {
                this.count++;
                // Size adds up property byte lengths only; the per-relationship overhead is not
                // counted.
                this.size += propertiesSize;
            }

            @Override
            public String toString() {
                return String.format("Type %s, count: %d, size: %d", type, count, size);
            }

            @Override
            public int compareTo(TypeStatistics o) {
                // intentionally descending order
                int i = Integer.compare(o.size, this.size);
                if (i != 0) {
                    return i;
                }
                return Integer.compare(o.count, this.count);
            }
        }

        Layouter(RelationshipTypeBloomFilter typesFilter) {
            this.typesFilter = typesFilter;
            this.current = null;
        }

        private boolean isDense(int type) {
            // This is a bloom filter check, so a type that may be dense is left out of the
            // counting.
            return typesFilter != null && typesFilter.mayHaveType(type);
        }

        private TypeStatistics statisticsFor(int type) {
            // A new entry starts whenever the visited type changes. Since merge visits types in
            // sorted order, each sparse type gets one entry per pass.
            if (current == null || current.type != type) {
                this.current = new TypeStatistics();
                this.current.type = type;
                if (collected == null) {
                    collected = new FastList<>();
                }
                this.collected.add(current);
            }
            return current;
        }

        private void calculateStatistics(Relationship relationship) {
            if (isDense(relationship.type)) {
                return;
            }
            // Uses the merged property bytes, which the Updater pass just before this one has
            // already computed for every change it visited.
            var properties = relationship.getMergedProperties();
            statisticsFor(relationship.type).count(properties.length);
        }

        private void calculateStatistics(SparseRelationshipsFormat.Reader reader) {
            if (isDense(reader.currentType())) {
                return;
            }
            // Stored relationships count with their stored property size, read straight from the
            // reader.
            statisticsFor(reader.currentType()).count(reader.currentPropertiesSize());
        }

        @Override
        void onCreated(Relationship change) {
            calculateStatistics(change);
        }

        @Override
        void onUpdated(Relationship change, SparseRelationshipsFormat.Reader sparseReader) {
            calculateStatistics(change);
        }

        @Override
        void onDeleted(Relationship change, SparseRelationshipsFormat.Reader sparseReader) {
            // no-op
        }

        @Override
        void onExisting(SparseRelationshipsFormat.Reader sparseReader) {
            calculateStatistics(sparseReader);
        }

        boolean moveToDense(RelationshipTypeBloomFilter filter) {
            // Nothing counted means no sparse relationship is left to move. The caller then moves
            // a type by tombstone count instead.
            if (collected == null) {
                return false;
            }
            boolean removed = false;
            // First moves every type that alone has more than MAX_SPARSE_RELS_PER_TYPE
            // relationships; those could never fit in the sparse area.
            for (TypeStatistics stats : collected) {
                if (stats.count > MAX_SPARSE_RELS_PER_TYPE) {
                    filter.add(stats.type);
                    removed = true;
                }
            }
            if (removed) {
                return true;
            }
            // Otherwise the list is sorted by size and then count, both descending, and only the
            // biggest type is moved to dense. A later retry may move more.
            collected.sortThis();
            // we have to move at least one
            var stats = collected.remove(0);
            filter.add(stats.type);
            return true;
        }
    }

    /**
     * Visits deltas relationships and writes their contents into sparse and dense areas.
     * From this visitor all relationship changes are created, both sparse and dense.
     */
    public static final class Updater extends DeltaVisitor implements AutoCloseable {
        /**
         * Reused across nodes and passes. begin must be called before each merge pass, because it
         * resets all per-pass state and points the sparse writer at the output buffer.
         */
        private final Stores stores;
        private boolean lenient;
        private boolean singleSided;
        private final SparseRelationshipsFormat.Writer writer;
        private final MemoryTracker memoryTracker;
        private GraphUpdates.SerializationContext serializationContext;
        private BlockByteBuffer propertiesScratch;
        /**
         * The types filter of the stored node, which wasDense and movedToDense check against. It
         * is null for a new node or a node without dense types.
         */
        private RelationshipTypeBloomFilter originalTypesFilter;
        /**
         * Stays set once any write fails or a type goes over the per-type limit. Later writes are
         * skipped, and end reports failure.
         */
        private boolean overflowed;
        /**
         * Dense changes collected during the current pass. end moves them into the command only
         * when the pass succeeds, so failed attempts leave the command's list as it was.
         */
        private final FastList<RelationshipsCommand.DenseRelationship> denseRelationships;
        /**
         * Heap charged for denseRelationships. begin releases it before the next pass, so failed
         * attempts do not keep their charge.
         */
        private long denseRelationshipsHeapMemorySize;
        private EagerDegrees denseDegreeDeltas;
        private RelationshipTypeBloomFilter typesFilter;
        private DenseRelationshipCursor denseCursor;
        private RelationshipsCommand command;
        private RelationshipsCommand.IndexData sparseIndexData;
        /**
         * Index of the last written sparse relationship, -1 before any. It keys the sparse index
         * data, so it must advance exactly once per written relationship.
         */
        private int writtenSparseIndex;
        private IntSet indexPropertyFilter;
        /**
         * The type the cached indexPropertyFilter belongs to. Because merge visits types in order,
         * the schema is looked up about once per type.
         */
        private int currentIndexType;
        private BlockByteBuffer targetBuffer;
        private boolean anyActualChange;

        public Updater(Stores stores, MemoryTracker memoryTracker) {
            this.stores = stores;
            this.writer = new SparseRelationshipsFormat.Writer();
            this.memoryTracker = memoryTracker;
            this.denseRelationships = new FastList<>();
        }

        private boolean isSparse(int type) {
            // The working filter is a bloom filter, so a type counts as sparse only when it is
            // definitely not in the filter.
            return typesFilter == null || !typesFilter.mayHaveType(type);
        }

        private boolean wasDense(int type) {
            return originalTypesFilter != null && originalTypesFilter.mayHaveType(type);
        }

        private boolean movedToDense(int type) {
            // Only meaningful after isSparse returned false: a dense type that was not dense in
            // the stored record has just been moved.
            return !wasDense(type);
        }

        private void tryWriteSparse(Relationship relationship) {
            // The || skips writing once the pass has overflowed. The count check after the write
            // catches a type growing past the limit.
            overflowed = overflowed
                    || !writer.write(
                            relationship.type,
                            relationship.direction(),
                            relationship.otherNodeId,
                            relationship.relationshipId,
                            relationship.getMergedProperties(),
                            relationship.propertiesOffloaded);
            overflowed = overflowed || writer.numRelsForCurrType > MAX_SPARSE_RELS_PER_TYPE;
        }

        private void tryWriteSparse(SparseRelationshipsFormat.Reader fromReader) {
            overflowed = overflowed || !writer.copy(fromReader);
            overflowed = overflowed || writer.numRelsForCurrType > MAX_SPARSE_RELS_PER_TYPE;
        }

        private int tryCopySparseGroup(SparseRelationshipsFormat.Reader fromReader) {
            // Copies the whole remaining group at once. The returned count is the writer's count
            // for the type, which equals the number copied because no relationship of that type
            // was written before in this pass.
            overflowed = overflowed || !writer.copyGroup(fromReader);
            overflowed = overflowed || writer.numRelsForCurrType > MAX_SPARSE_RELS_PER_TYPE;
            return writer.numRelsForCurrType;
        }

        private BlockByteBuffer getDenseProperties(Relationship relationship) {
            // The cursor is created on first use, reused for later lookups, and released by close.
            if (denseCursor == null) {
                denseCursor = stores.denseStore.allocateCursor(serializationContext.cursorContext(), memoryTracker);
            }
            var direction = relationship.outgoing ? Direction.OUTGOING : Direction.INCOMING;
            denseCursor.initializeSingle(
                    relationship.nodeId,
                    relationship.type,
                    direction,
                    relationship.otherNodeId,
                    relationship.relationshipId,
                    true);
            // The relationship must already exist in the dense store; an update or delete of a
            // missing dense relationship fails here.
            if (!denseCursor.next()) {
                throw new IllegalStateException("Relationship not found id:" + relationship.relationshipId);
            }
            return denseCursor.getPropertiesBuffer();
        }

        private void trackDenseRelationship(
                int type,
                long otherNodeId,
                long compactRelationshipId,
                boolean outgoing,
                BlockCommand.Mode mode,
                boolean movedFromSparse,
                byte[] data,
                boolean propertiesOffloaded,
                byte[] beforeData,
                boolean beforePropertiesOffloaded,
                RelationshipsCommand.DenseRelationship.IndexData indexData) {
            var denseRelationship = new RelationshipsCommand.DenseRelationship(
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
            // Each dense change is charged to the tracker and added to a running total, so begin
            // can release it if the pass is retried.
            var heapMemorySize = denseRelationship.heapMemorySize(false);
            memoryTracker.allocateHeap(heapMemorySize);
            denseRelationshipsHeapMemorySize += heapMemorySize;
            denseRelationships.add(denseRelationship);
        }

        void createDense(
                int type,
                long otherNodeId,
                long relationshipId,
                boolean outgoing,
                boolean movedFromSparse,
                byte[] data,
                boolean propertiesOffloaded,
                RelationshipsCommand.DenseRelationship.IndexData indexData) {
            // Dense records use the compact form of the relationship id.
            var compactRelationshipId = RelationshipId.toCompact(relationshipId);
            trackDenseRelationship(
                    type,
                    otherNodeId,
                    compactRelationshipId,
                    outgoing,
                    BlockCommand.Mode.CREATE,
                    movedFromSparse,
                    data,
                    propertiesOffloaded,
                    null,
                    false,
                    indexData);
        }

        private void updateDense(Relationship updated, byte[] beforeData, boolean beforePropertiesOffloaded) {
            trackDenseRelationship(
                    updated.type,
                    updated.otherNodeId,
                    RelationshipId.toCompact(updated.relationshipId),
                    updated.outgoing,
                    BlockCommand.Mode.UPDATE,
                    false,
                    updated.getMergedProperties(),
                    updated.propertiesOffloaded,
                    beforeData,
                    beforePropertiesOffloaded,
                    denseIndexDataIfNeeded(updated));
        }

        private void deleteDense(Relationship deleted, byte[] beforeData, boolean beforePropertiesOffloaded) {
            trackDenseRelationship(
                    deleted.type,
                    deleted.otherNodeId,
                    RelationshipId.toCompact(deleted.relationshipId),
                    deleted.outgoing,
                    BlockCommand.Mode.DELETE,
                    false,
                    beforeData,
                    beforePropertiesOffloaded,
                    null,
                    false,
                    denseIndexDataIfNeeded(deleted));
        }

        private void changeExistingDense(Relationship relationship) {
            // Reads the stored dense properties only when needed: to capture a before-image in
            // multiversion mode, or to merge or remove properties that have not been handled yet.
            // An update produces a dense change only when its properties really changed.
            var deleted = relationship.state == MutationState.DELETED;
            var multiversion = serializationContext.multiversion();
            byte[] beforeData = null;
            boolean beforeOffloaded = false;
            if (multiversion || !relationship.isMerged()) {
                var properties = getDenseProperties(relationship);
                var offloaded = denseCursor.propertiesOffloaded();
                if (multiversion) {
                    beforeData = copyToArray(properties, memoryTracker);
                    beforeOffloaded = offloaded;
                }
                if (!relationship.isMerged()) {
                    if (deleted) {
                        removeProperties(relationship, properties, offloaded);
                    } else {
                        mergeProperties(relationship, properties, offloaded);
                    }
                }
            }
            if (deleted) {
                deleteDense(relationship, beforeData, beforeOffloaded);
            } else {
                if (relationship.propertiesChanged) {
                    updateDense(relationship, beforeData, beforeOffloaded);
                }
            }
        }

        EagerDegrees getDegreeDeltas() {
            // Null when this pass made no dense change. Callers must treat null as all zeros.
            return denseDegreeDeltas;
        }

        EagerDegrees ensureDegreeDeltas() {
            if (denseDegreeDeltas == null) {
                denseDegreeDeltas = new EagerDegrees();
            }
            return denseDegreeDeltas;
        }

        private RelationshipsCommand.DenseRelationship.IndexData denseIndexDataIfNeeded(Relationship relationship) {
            // Index data is attached only on the outgoing side, so each relationship is indexed
            // once and not once per end.
            return relationship.includeInIndex && relationship.outgoing
                    ? new RelationshipsCommand.DenseRelationship.IndexData(
                            relationship.propertiesForIndexing, relationship.unchangedPropertyKeys)
                    : null;
        }

        private IntSet getIndexPropertyFilter(int type) {
            // When index commands are used, no filter is returned, so property merging skips the
            // index check.
            if (serializationContext.useIndexCommands()) {
                return null;
            }
            // The cached filter belongs to one type and is dropped on a type change. A null result
            // (no index) is looked up again on the next call.
            if (type != currentIndexType) {
                indexPropertyFilter = null;
            }
            if (indexPropertyFilter == null) {
                indexPropertyFilter =
                        MutableRelationships.getPropertyFilterForIndexes(stores.schemaCache, type, memoryTracker);
                this.currentIndexType = type;
            }
            return indexPropertyFilter;
        }

        private void deleteBigProperty(long firstId, MemoryTracker memoryTracker) {
            // Visits every record of the big-value chain starting at firstId and records each one
            // as deleted in the command.
            stores.bigPropertyValueStore.visitRecordChain(
                    serializationContext.storeCursors(),
                    firstId,
                    true,
                    (record, nextId) -> command.deletedBigValueRecord(record),
                    memoryTracker);
        }

        private void deleteVectorProperty(
                VectorPropertyValueRecord.VectorRecordId vectorRecordId, MemoryTracker memoryTracker) {
            // Reads the stored vector record without an owner check and records it as deleted in
            // the command.
            var vector = stores.vectorStores
                    .readerFor(vectorRecordId.idType())
                    .readWithoutOwnerCheck(vectorRecordId.id(), memoryTracker, serializationContext.storeCursors());
            command.deletedVectorValueRecord(vector);
        }

        private void mergeProperties(
                Relationship relationship, BlockByteBuffer oldProperties, boolean propertiesWereOffloaded) {
            // Routes big-value and vector creations and deletions caused by the merge into the
            // current command.
            final var context = NonInlineStorageContext.mutations(
                    stores.bigPropertyValueStore,
                    (BigPropertyValueRecord record) -> command.createdBigValueRecord(record),
                    this::deleteBigProperty,
                    stores.vectorStores,
                    command::createdVectorValueRecord,
                    this::deleteVectorProperty);
            relationship.mergeProperties(
                    oldProperties,
                    propertiesWereOffloaded,
                    propertiesScratch,
                    getIndexPropertyFilter(relationship.type),
                    lenient,
                    singleSided,
                    command,
                    serializationContext,
                    context);
        }

        private void removeProperties(
                Relationship relationship, BlockByteBuffer currentProperties, boolean propertiesWereOffloaded) {
            // Only deletions are routed; removing all properties never creates non-inline values.
            var context = NonInlineStorageContext.deletions(
                    stores.bigPropertyValueStore,
                    this::deleteBigProperty,
                    stores.vectorStores,
                    this::deleteVectorProperty);
            relationship.removeAllProperties(
                    currentProperties,
                    propertiesWereOffloaded,
                    propertiesScratch,
                    getIndexPropertyFilter(relationship.type),
                    context,
                    stores.hugeEntityStore,
                    serializationContext.storeCursors(),
                    memoryTracker,
                    serializationContext.cursorContext(),
                    command,
                    singleSided,
                    serializationContext.reusedBuffer());
        }

        private RelationshipsCommand.IndexData ensureSparseIndexData() {
            if (sparseIndexData == null) {
                sparseIndexData = new RelationshipsCommand.IndexData();
            }
            return sparseIndexData;
        }

        void begin(
                RelationshipTypeBloomFilter originalTypesFilter,
                BlockByteBuffer propertiesScratch,
                BlockByteBuffer sparseRelationshipsOut,
                RelationshipTypeBloomFilter typesFilter,
                RelationshipsCommand command,
                boolean lenient,
                boolean singleSided,
                GraphUpdates.SerializationContext serializationContext) {
            // Must run before each merge pass. It points the Updater at this pass's buffers,
            // command and filters, and clears everything a failed earlier pass may have left.
            this.serializationContext = serializationContext;
            this.originalTypesFilter = originalTypesFilter;
            this.propertiesScratch = propertiesScratch;
            this.typesFilter = typesFilter;
            this.command = command;
            this.lenient = lenient;
            this.singleSided = singleSided;
            this.denseDegreeDeltas = null;

            this.denseRelationships.clear();
            if (denseRelationshipsHeapMemorySize > 0) {
                // Releases the heap charged for the previous pass's dense list, so retries do not
                // add up their charges.
                memoryTracker.releaseHeap(denseRelationshipsHeapMemorySize);
            }
            denseRelationshipsHeapMemorySize = 0;

            this.targetBuffer = sparseRelationshipsOut;
            writer.initialize(sparseRelationshipsOut);
            overflowed = false;

            // New per-type outgoing lists for each pass. The merge hooks refill them, so a failed
            // attempt's entries are dropped.
            this.command.createdSparseOutgoingTypes = HeapTrackingIntArrayList.newIntArrayList(command.memoryTracker);
            this.command.deletedSparseOutgoingTypes = HeapTrackingIntArrayList.newIntArrayList(command.memoryTracker);
            // Id maps from an earlier attempt are cleared but kept, so they are refilled instead
            // of reallocated.
            if (this.command.deletedSparseIdMaps != null) {
                this.command.deletedSparseIdMaps.clear();
            }
            if (this.command.createdSparseIdMaps != null) {
                this.command.createdSparseIdMaps.clear();
            }
            this.sparseIndexData = null;
            this.writtenSparseIndex = -1;
            this.currentIndexType = -1;
            this.indexPropertyFilter = null;
            this.anyActualChange = false;
        }

        @Override
        void onCreated(Relationship created) {
            // existing == null
            mergeProperties(created, null, created.propertiesOffloaded);
            if (isSparse(created.type)) {
                // Incremented before writing so that the index data below uses the position of
                // this relationship.
                writtenSparseIndex++;
                tryWriteSparse(created);
                // Mapped ids are recorded only on the outgoing side, so each mapping is added once
                // per relationship.
                if (created.outgoing && RelationshipId.isMapped(created.relationshipId)) {
                    if (this.command.createdSparseIdMaps == null) {
                        this.command.createdSparseIdMaps = HeapTrackingArrayList.newArrayList(command.memoryTracker);
                    }
                    this.command.createdSparseIdMaps.add(
                            new RelationshipsCommand.IdMap(created.relationshipId, created.otherNodeId, created.type));
                }
                if (created.includeInIndex && created.outgoing) {
                    this.ensureSparseIndexData()
                            .updated(
                                    writtenSparseIndex,
                                    created.propertiesForIndexing,
                                    created.unchangedPropertyKeys);
                }
            } else {
                createDense(
                        created.type,
                        created.otherNodeId,
                        created.relationshipId,
                        created.outgoing,
                        false,
                        created.getMergedProperties(),
                        created.propertiesOffloaded,
                        denseIndexDataIfNeeded(created));
                // A dense creation has no sparse bytes, so it shows up only as a dense create and
                // a +1 degree for its direction.
                ensureDegreeDeltas().add(created.type, created.direction(), 1);
            }
            this.anyActualChange = true;
        }

        @Override
        void onUpdated(Relationship updated, SparseRelationshipsFormat.Reader sparseReader) {
            // A sparse update merges the new properties with the stored ones from the reader, then
            // writes the result as the new sparse entry.
            if (isSparse(updated.type)) {
                mergeProperties(
                        updated, sparseReader.currentPropertiesBuffer(), sparseReader.currentPropertiesOffloaded());
                writtenSparseIndex++;
                tryWriteSparse(updated);
                if (updated.includeInIndex && updated.outgoing) {
                    this.ensureSparseIndexData()
                            .updated(writtenSparseIndex, updated.propertiesForIndexing, updated.unchangedPropertyKeys);
                }
            } else if (movedToDense(updated.type)) {
                // A Layouter-driven retry may visit the same change again. Once its properties are
                // merged, the stored bytes are not merged a second time.
                if (!updated.isMerged()) {
                    mergeProperties(
                            updated, sparseReader.currentPropertiesBuffer(), sparseReader.currentPropertiesOffloaded());
                }
                // The relationship is leaving the sparse area, so it becomes a dense create marked
                // as moved from sparse, and counts +1 in the degree.
                ensureDegreeDeltas().add(updated.type, updated.direction(), 1);
                createDense(
                        updated.type,
                        updated.otherNodeId,
                        updated.relationshipId,
                        updated.outgoing,
                        true,
                        updated.getMergedProperties(),
                        updated.propertiesOffloaded,
                        denseIndexDataIfNeeded(updated));
            } else {
                // already dense
                changeExistingDense(updated);
            }
            // An update counts as a real change only when its properties differ from the stored
            // ones.
            anyActualChange |= updated.propertiesChanged;
        }

        @Override
        void onDeleted(Relationship deleted, SparseRelationshipsFormat.Reader sparseReader) {
            boolean typeIsSparse = isSparse(deleted.type);
            boolean typeMovedToDense = !typeIsSparse && movedToDense(deleted.type);
            if (typeIsSparse || typeMovedToDense) {
                // The stored properties are removed for deletes of sparse types and of types
                // moving to dense. Nothing is written to the sparse writer, so the relationship
                // disappears from the new bytes.
                removeProperties(deleted, sparseReader.currentPropertiesBuffer(), sparseReader.currentPropertiesOffloaded());
                // For ids that are not mapped, a tombstone is written only on the side whose
                // direction matches the one decoded from the id. Deleting both ends therefore
                // leaves one tombstone.
                if (!RelationshipId.isMapped(deleted.relationshipId)) {
                    var scheme = RelationshipId.LocalScheme.decode(deleted.relationshipId);
                    deleted.writeTombstone = scheme.isOutgoing() == deleted.outgoing;
                } else if (deleted.outgoing) {
                    if (command.deletedSparseIdMaps == null) {
                        command.deletedSparseIdMaps = HeapTrackingArrayList.newArrayList(command.memoryTracker);
                    }
                    command.deletedSparseIdMaps.add(
                            new RelationshipsCommand.IdMap(deleted.relationshipId, deleted.otherNodeId, deleted.type));
                }
                if (deleted.includeInIndex && deleted.outgoing) {
                    this.ensureSparseIndexData()
                            .deleted(
                                    deleted.type,
                                    deleted.otherNodeId,
                                    RelationshipId.toCompact(deleted.relationshipId),
                                    deleted.propertiesForIndexing);
                }
            } else {
                // A type that was already dense keeps no sparse tombstone. Its removal is a dense
                // delete with a -1 degree.
                deleted.writeTombstone = false;
                changeExistingDense(deleted);
                ensureDegreeDeltas().add(deleted.type, deleted.direction(), -1);
            }
            anyActualChange = true;
        }

        @Override
        void onExisting(SparseRelationshipsFormat.Reader sparseReader) {
            var type = sparseReader.currentType();
            // The stored relationship is copied unchanged. The index advances after the write, so
            // it still points at the last written entry.
            if (isSparse(type)) {
                tryWriteSparse(sparseReader);
                writtenSparseIndex++;
            } else {
                onExistingDense(sparseReader);
            }
        }

        @Override
        void onExistingUnchangedGroup(SparseRelationshipsFormat.Reader sparseReader) {
            var type = sparseReader.currentType();
            if (isSparse(type)) {
                // The whole group is copied at once, and the index advances by the number of
                // relationships copied.
                var numCopied = tryCopySparseGroup(sparseReader);
                writtenSparseIndex += numCopied;
            } else {
                // A stored group whose type is no longer sparse must have been moved to dense in
                // this attempt. Each of its relationships is converted one by one.
                assert movedToDense(type);
                do {
                    // existing relationship moving to dense
                    onExistingDense(sparseReader);
                } while (sparseReader.nextRelationship());
            }
        }

        private void onExistingDense(SparseRelationshipsFormat.Reader sparseReader) {
            var type = sparseReader.currentType();
            assert movedToDense(type);
            // Stored properties are copied out of the reader's buffer. A relationship without a
            // properties buffer moves with an empty array.
            var propertiesBuffer = sparseReader.currentPropertiesBuffer();
            var properties =
                    propertiesBuffer != null ? copyToArray(propertiesBuffer, memoryTracker) : ArrayUtils.EMPTY_BYTE_ARRAY;
            createDense(
                    type,
                    sparseReader.currentOtherNodeId(),
                    sparseReader.currentRelationshipId(),
                    sparseReader.currentDirection() != RelationshipDirection.INCOMING,
                    true,
                    properties,
                    sparseReader.currentPropertiesOffloaded(),
                    null);
            // Every relationship moved from sparse adds +1 to the dense degree for its direction,
            // which matches the dense create above.
            ensureDegreeDeltas().add(type, sparseReader.currentDirection(), 1);
        }

        boolean end(int additionalSize) {
            // Fails early on overflow, without finishing the writer.
            if (overflowed) {
                return false;
            }
            writer.done();
            // After the writer finishes, the extra bytes the caller needs after the sparse data
            // (the tombstones) must still fit within the target's limit.
            if (targetBuffer.position() + additionalSize > targetBuffer.limit()) {
                return false;
            }
            // Only a successful pass hands its dense changes to the command. They are added to any
            // from an earlier phase and the whole list is kept sorted.
            if (!denseRelationships.isEmpty()) {
                if (this.command.denseRelationships == null) {
                    this.command.denseRelationships = HeapTrackingArrayList.newArrayList(command.memoryTracker);
                }
                this.command.denseRelationships.addAll(denseRelationships);
                command.denseRelationships.sort(Comparator.naturalOrder());
            }
            if (sparseIndexData != null) {
                command.setIndexData(sparseIndexData);
            }
            return true;
        }

        @Override
        public void close() throws IOException {
            // Releases the dense lookup cursor, if one was created. Clearing the field lets a
            // later lookup create a new cursor.
            if (denseCursor != null) {
                denseCursor.close();
                denseCursor = null;
            }
        }

        @Override
        public void onCreatedFirstOutgoingOfType(int type) {
            // Records a type that gained its first outgoing sparse relationship in this pass.
            this.command.createdSparseOutgoingTypes.add(type);
        }

        @Override
        public void onDeletedLastOutgoingOfType(int type) {
            // Records a type that lost its last outgoing sparse relationship in this pass.
            this.command.deletedSparseOutgoingTypes.add(type);
        }
    }

    /**
     * One relationship change as seen from the node being serialized. Its ends can be swapped for
     * the other node, and it caches its merged property bytes and index data. Those caches let
     * later merge passes, and the node at the other end, reuse work already done instead of
     * repeating it.
     */
    public static class Relationship implements Comparable<Relationship> {
        public static final long SHALLOW_SIZE = HeapEstimator.shallowSizeOfInstance(Relationship.class);
        private static final int DIRECTION_INDEX_OUTGOING = 0;
        private static final int DIRECTION_INDEX_LOOP = 1;
        private static final int DIRECTION_INDEX_INCOMING = 2;

        private final MutationState state;
        final long relationshipId;
        private long nodeId;
        long otherNodeId;
        final int type;
        private boolean outgoing;
        private MutableProperties properties;
        /**
         * Set by Updater.onDeleted for each pass and cleared when the ends are swapped, so only
         * the side currently being serialized decides whether a tombstone is written.
         */
        private boolean writeTombstone;
        /**
         * Null until the properties are merged or removed. Once set, later passes reuse it, which
         * is what isMerged reports.
         */
        private byte[] mergedProperties;
        private boolean propertiesChanged;
        /**
         * Set for creations given ready-made property bytes. The index check on them is still
         * pending and runs on the next mergeProperties call.
         */
        private boolean needsIndexingCheck;
        private boolean propertiesOffloaded;
        /**
         * The node this relationship was serialized for first, or -1 before any serialization.
         */
        long firstNodeId;
        boolean includeInIndex;
        byte[] propertiesForIndexing;
        int[] unchangedPropertyKeys;

        private Relationship(
                long relationshipId, long nodeId, long otherNodeId, int type, boolean outgoing, MutationState state) {
            this.relationshipId = relationshipId;
            this.nodeId = nodeId;
            this.otherNodeId = otherNodeId;
            this.type = type;
            this.outgoing = outgoing;
            this.state = state;
            // -1 marks that no serialization has started yet; beginSerializationFor replaces it on
            // the first call.
            this.firstNodeId = -1;
        }

        public static Relationship create(
                long relationshipId,
                long nodeId,
                long otherNodeId,
                int type,
                boolean outgoing,
                Iterable<StorageProperty> properties) {
            var rel = new Relationship(relationshipId, nodeId, otherNodeId, type, outgoing, MutationState.CREATED);
            // New relationships start from an empty property set to which the given properties are
            // added, with nothing removed.
            rel.updateProperties(properties, IntLists.immutable.empty());
            return rel;
        }

        public static Relationship create(
                long relationshipId,
                long nodeId,
                long otherNodeId,
                int type,
                boolean outgoing,
                byte[] mergedProperties,
                boolean propertiesOffloaded) {
            var rel = new Relationship(relationshipId, nodeId, otherNodeId, type, outgoing, MutationState.CREATED);
            // Ready-made bytes skip merging entirely, but the index check stays pending. Passing
            // null leaves the relationship to be merged normally.
            if (mergedProperties != null) {
                rel.mergedProperties = mergedProperties;
                rel.propertiesOffloaded = propertiesOffloaded;
                rel.needsIndexingCheck = true;
            }
            return rel;
        }

        public static Relationship update(
                long relationshipId, long nodeId, long otherNodeId, int type, boolean outgoing) {
            return new Relationship(relationshipId, nodeId, otherNodeId, type, outgoing, MutationState.UPDATED);
        }

        public static Relationship delete(
                long relationshipId, long nodeId, long otherNodeId, int type, boolean outgoing) {
            return new Relationship(relationshipId, nodeId, otherNodeId, type, outgoing, MutationState.DELETED);
        }

        public void updateProperties(Iterable<StorageProperty> added, IntIterable removed) {
            // Only one property update per relationship: a second call would replace the changes
            // set by the first.
            assert properties == null : "Should only be called once";
            properties = MutableProperties.empty(relationshipId, EntityType.RELATIONSHIP);
            MutableProperties.updateEntityProperties(added, removed, properties);
        }

        public void updateProperties(Iterable<MutableProperties.Property> modifications) {
            assert properties == null : "Should only be called once";
            properties = MutableProperties.empty(relationshipId, EntityType.RELATIONSHIP);
            MutableProperties.updateEntityProperties(modifications, properties);
        }

        public long id() {
            return relationshipId;
        }

        public long nodeId() {
            return nodeId;
        }

        public long otherNodeId() {
            return otherNodeId;
        }

        public int type() {
            return type;
        }

        /**
         * @return null, if there are no properties. Otherwise returns the properties that were previously merged with
         * any newly added properties. See {@link #updateProperties(Iterable, IntIterable)}.
         */
        public ByteBuffer mergedProperties() {
            // Wraps the cached array without copying, so writes through the returned buffer change
            // the cached bytes.
            return mergedProperties == null ? null : ByteBuffer.wrap(mergedProperties);
        }

        public RelationshipDirection direction() {
            return directionOf(outgoing, nodeId, otherNodeId);
        }

        public boolean propertiesOffloaded() {
            return propertiesOffloaded;
        }

        public Relationship toDeleted() {
            // Uses the current ends and direction, which may already have been swapped for the
            // other node.
            return delete(relationshipId, nodeId, otherNodeId, type, outgoing);
        }

        void beginSerializationFor(long id) {
            // Swaps the ends when serializing for the other node. For example, 1->2 outgoing,
            // serialized for node 2, becomes node 2, other node 1, incoming. Calling again for the
            // current node changes nothing, and the first node ever used is kept in firstNodeId.
            assert id == nodeId || id == otherNodeId;
            if (firstNodeId == -1) {
                firstNodeId = id;
            }
            if (id == nodeId) {
                return;
            }
            // serializing for the other node: swap the ends
            this.otherNodeId = nodeId;
            this.nodeId = id;
            this.outgoing = !outgoing;
            this.writeTombstone = false;
        }

        @Override
        public int compareTo(Relationship o) {
            // Orders by type, then direction (outgoing, loop, incoming), then other node id, then
            // relationship id. This must match the stored sparse order, because merge walks both
            // together.
            return compareTo(o.type, o.direction(), o.otherNodeId, o.relationshipId);
        }

        private int compareTo(int type, RelationshipDirection direction, long otherNodeId, long relationshipId) {
            int typeComparison = Integer.compare(this.type, type);
            if (typeComparison != 0) {
                return typeComparison;
            }
            int directionComparison =
                    Integer.compare(directionIndex(direction()), directionIndex(direction));
            if (directionComparison != 0) {
                return directionComparison;
            }

            int otherNodeComparison = Long.compare(this.otherNodeId, otherNodeId);
            if (otherNodeComparison != 0) {
                return otherNodeComparison;
            }

            return Long.compare(this.relationshipId, relationshipId);
        }

        private static int directionIndex(RelationshipDirection direction) {
            return switch (direction) {
                case OUTGOING -> DIRECTION_INDEX_OUTGOING;
                case INCOMING -> DIRECTION_INDEX_INCOMING;
                case LOOP -> DIRECTION_INDEX_LOOP;
            };
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            Relationship that = (Relationship) o;
            // Equality covers identity and ends only; state and properties are not compared, so a
            // create and a delete of the same relationship are equal.
            return relationshipId == that.relationshipId
                    && nodeId == that.nodeId
                    && otherNodeId == that.otherNodeId
                    && type == that.type
                    && outgoing == that.outgoing;
        }

        @Override
        public int hashCode() {
            return Objects.hash(relationshipId, nodeId, otherNodeId, type, outgoing);
        }

        @Override
        public String toString() {
            return relationshipDataToString(nodeId, type, outgoing, otherNodeId) + " ("
                    + RelationshipId.toString(relationshipId) + ") "
                    + (properties != null && !properties.isEmpty() ? " properties:" + properties : "");
        }

        void mergeProperties(
                BlockByteBuffer previousPropertiesBuffer,
                boolean propertiesWereOffloaded,
                BlockByteBuffer propertiesScratch,
                IntSet indexPropertyFilter,
                boolean lenient,
                boolean singleSided,
                RelationshipsCommand command,
                GraphUpdates.SerializationContext serializationContext,
                NonInlineStorageContext nonInlineStorageContext) {
            // Merges this relationship's pending property changes with the stored bytes, if any.
            // The result is cached in mergedProperties, with flags for whether anything changed
            // and what to index. A property set that no longer fits inline is offloaded to huge
            // storage, and any non-inline changes made on the way are undone first.
            var memoryTracker = serializationContext.memoryTracker();
            var versionCustomizations =
                    serializationContext.serialization().versionCustomizations();
            var hugeStore = serializationContext.stores().hugeEntityStore;
            var cursorContext = serializationContext.cursorContext();
            var cursors = serializationContext.storeCursors();
            var idSequenceProvider = serializationContext.idSequenceProvider();
            if (mergedProperties != null) {
                // already calculated
                if (needsIndexingCheck) {
                    // but need to check index
                    if (indexPropertyFilter != null) {
                        var properties = MutableProperties.iterateProperties(BlockByteBuffer.wrap(mergedProperties));
                        while (!includeInIndex && properties.next()) {
                            includeInIndex |= indexPropertyFilter.contains(properties.key());
                        }
                    }
                    needsIndexingCheck = false;
                }
                return;
            }
            // integrate properties, previousPropertiesBuffer is not null if the relationship is being modified
            this.propertiesOffloaded = propertiesWereOffloaded;
            // No pending changes: the stored bytes (or an empty array for a new relationship) are
            // kept as they are.
            if (properties == null || properties.isEmpty()) {
                mergedProperties = previousPropertiesBuffer != null
                        ? copyToArray(previousPropertiesBuffer, memoryTracker)
                        : ArrayUtils.EMPTY_BYTE_ARRAY;
            } else {
                var unchanged = IntLists.mutable.empty();
                var changed = IntLists.mutable.empty();
                var changedIdentical = IntLists.mutable.empty();
                var localBigValueCreations = HeapTrackingCollections.<BigPropertyValueRecord>newArrayList(memoryTracker);
                var localBigValueDeletions = HeapTrackingLongArrayList.newLongArrayList(memoryTracker);
                var localVectorValueCreations =
                        HeapTrackingCollections.<VectorPropertyValueRecord>newArrayList(memoryTracker);
                var localVectorValueDeletions =
                        HeapTrackingArrayList.<VectorPropertyValueRecord.VectorRecordId>newArrayList(memoryTracker);
                propertiesScratch.clear();
                boolean propertiesWillBeOffloaded = false;
                // the following flag tells us whether the data includes any data shared with the other half of
                // this relationship (the huge property data).
                var affectsDataSharedWithOtherSide = affectsSharedDataWithOtherSide(singleSided);
                var localContext = affectsDataSharedWithOtherSide
                        ? NonInlineStorageContext.mutations(
                                nonInlineStorageContext.bigPropertyValueStore(),
                                localBigValueCreations::add,
                                (id, tracker) -> localBigValueDeletions.add(id),
                                nonInlineStorageContext.vectorStores(),
                                localVectorValueCreations::add,
                                (vectorRecordId, tracker) -> localVectorValueDeletions.add(vectorRecordId))
                        : NonInlineStorageContext.noMutations(
                                nonInlineStorageContext.bigPropertyValueStore(), nonInlineStorageContext.vectorStores());
                if (!propertiesOffloaded) {
                    // try to update with default storage
                    MemoryTracker scopedMemoryTracker = memoryTracker.getScopedMemoryTracker();
                    try {
                        properties.merge(
                                previousPropertiesBuffer,
                                propertiesScratch,
                                unchanged,
                                changed,
                                changedIdentical,
                                lenient,
                                serializationContext,
                                localContext);
                        // offload when the merged properties exceed 511 bytes
                        if (propertiesScratch.position() > 511
                                && versionCustomizations.supportsRelationshipPropertiesDataOffload()) {
                            propertiesOffloaded = true;
                            propertiesWillBeOffloaded = true;
                        }
                    } catch (BufferFullException e) {
                        // Versions that cannot offload relationship properties keep the
                        // BufferFullException and fail the transaction.
                        if (!versionCustomizations.supportsRelationshipPropertiesDataOffload()) {
                            throw e;
                        }
                        propertiesOffloaded = true;
                        propertiesWillBeOffloaded = true;
                        scopedMemoryTracker.close();
                    }
                }
                if (propertiesOffloaded) {
                    if (propertiesWillBeOffloaded) {
                        // Since the properties are offloaded we need to clean up any "local" (not huge) state, very simply just undo all local state changes
                        propertiesScratch.clear().flip();
                        localBigValueCreations.clear();
                        localBigValueDeletions.clear();
                        localVectorValueCreations.clear();
                        localVectorValueDeletions.clear();
                        changed.clear();
                        unchanged.clear();
                        changedIdentical.clear();
                    }

                    // Only the side allowed to change shared data writes the huge store. It moves
                    // the properties there the first time, or merges into the huge store when they
                    // were already offloaded; both log each key's before and after into the
                    // command.
                    if (affectsDataSharedWithOtherSide) {
                        if (!propertiesWereOffloaded) {
                            properties.moveToHuge(
                                    previousPropertiesBuffer,
                                    localContext,
                                    (key, before, after) -> command.addHugeRelationshipProperty(
                                            relationshipId, key, before, after),
                                    unchanged::add,
                                    changed::add,
                                    memoryTracker,
                                    lenient,
                                    cursorContext,
                                    idSequenceProvider,
                                    serializationContext.serialization().versionCustomizations(),
                                    serializationContext.storeCursors(),
                                    serializationContext.reusedBuffer());
                            command.addCreatedHugeRelationship(relationshipId);
                        } else {
                            properties.mergeHuge(
                                    relationshipId,
                                    EntityType.RELATIONSHIP,
                                    (key, before, after) -> command.addHugeRelationshipProperty(
                                            relationshipId, key, before, after),
                                    unchanged,
                                    changed,
                                    changedIdentical,
                                    lenient,
                                    serializationContext,
                                    localContext);
                        }
                    }
                }
                propertiesScratch.flip();
                // When the properties are offloaded, nothing is left in the scratch, so the cached
                // inline bytes are an empty array.
                mergedProperties = copyToArray(propertiesScratch, memoryTracker);

                if (indexPropertyFilter != null) {
                    // The scratch buffer is reused to collect the property bytes that must go to
                    // the index.
                    propertiesScratch.clear();
                    // track index updates, using the scratch buffer for the indexed properties
                    checkIndexing(
                            indexPropertyFilter,
                            previousPropertiesBuffer,
                            unchanged,
                            changed,
                            propertiesScratch,
                            memoryTracker,
                            hugeStore,
                            propertiesWereOffloaded,
                            cursors,
                            cursorContext);
                }

                // The collected big-value and vector changes are applied to the real context only
                // now, after the offload decision, so discarded attempts never reach the command.
                if (!localBigValueCreations.isEmpty()) {
                    for (BigPropertyValueRecord bigValueCreation : localBigValueCreations) {
                        nonInlineStorageContext.create(bigValueCreation);
                    }
                }
                if (!localBigValueDeletions.isEmpty()) {
                    for (int i = 0; i < localBigValueDeletions.size(); i++) {
                        nonInlineStorageContext.deleteBigValue(localBigValueDeletions.get(i), memoryTracker);
                    }
                }
                if (!localVectorValueCreations.isEmpty()) {
                    for (VectorPropertyValueRecord vectorValueCreation : localVectorValueCreations) {
                        nonInlineStorageContext.create(vectorValueCreation);
                    }
                }
                if (!localVectorValueDeletions.isEmpty()) {
                    for (VectorPropertyValueRecord.VectorRecordId vectorValueDeletion : localVectorValueDeletions) {
                        nonInlineStorageContext.delete(vectorValueDeletion, memoryTracker);
                    }
                }
                // Any changed key counts as a real change. Updater uses this to skip dense updates
                // and to tell putIntoRecords whether anything changed.
                propertiesChanged = changed.notEmpty();
            }
        }

        private boolean affectsSharedDataWithOtherSide(boolean singleSided) {
            // True unless single-sided serialization is on the incoming side. For example,
            // singleSided with outgoing=false gives false, so shared big, vector and huge values
            // are left to the outgoing end.
            return !singleSided || outgoing;
        }

        void removeAllProperties(
                BlockByteBuffer loadedPropsBuffer,
                boolean propertiesWereOffloaded,
                BlockByteBuffer indexPropertiesScratch,
                IntSet indexPropertyFilter,
                NonInlineStorageContext context,
                HugeEntityStore hugeStore,
                StoreCursors storeCursors,
                MemoryTracker memoryTracker,
                CursorContext cursorContext,
                RelationshipsCommand command,
                boolean singleSided,
                TrackedReusableBlockByteBuffer reusedBuffer) {
            // Removing all properties, like merging, is done once; later passes reuse the empty
            // result.
            if (mergedProperties != null) {
                // already removed
                return;
            }
            this.propertiesOffloaded = propertiesWereOffloaded;
            var changed = IntLists.mutable.empty();
            var deleteDataSharedWithOtherSide = affectsSharedDataWithOtherSide(singleSided);

            // deletes the property chain/vector values of the old state that are referenced from loadedPropsBuffer
            MutableProperties.removeAll(
                    relationshipId,
                    EntityType.RELATIONSHIP,
                    loadedPropsBuffer,
                    changed,
                    context,
                    storeCursors,
                    memoryTracker,
                    deleteDataSharedWithOtherSide,
                    reusedBuffer);

            // Huge-stored properties are removed only by the side allowed to change shared data.
            // Each key's stored value is logged as a before-image with a null after, and pointer
            // values are deleted as well.
            if (propertiesWereOffloaded && deleteDataSharedWithOtherSide) {
                var hugeProperties = hugeStore.readProperties(
                        relationshipId,
                        EntityType.RELATIONSHIP,
                        PropertySelection.ALL_PROPERTIES,
                        storeCursors,
                        cursorContext,
                        true,
                        reusedBuffer);
                for (int i = 0; i < hugeProperties.keys().length; i++) {
                    command.addHugeRelationshipProperty(
                            relationshipId, hugeProperties.keys()[i], hugeProperties.rawValues()[i].array(), null);
                    if (hugeProperties.values()[i] instanceof PropertyValueFormat.ReadPointerValue readPointerValue) {
                        context.delete(readPointerValue, memoryTracker);
                    }
                }
                command.addDeletedHugeRelationship(relationshipId);
            }

            // A deleted relationship keeps no inline property bytes.
            mergedProperties = ArrayUtils.EMPTY_BYTE_ARRAY;

            if (indexPropertyFilter != null) {
                // All removed keys count as changed, and none as unchanged, so every indexed key
                // with a stored value goes into the index data.
                indexPropertiesScratch.clear();
                // track index updates, using the scratch buffer for the indexed properties
                checkIndexing(
                        indexPropertyFilter,
                        loadedPropsBuffer,
                        IntLists.mutable.empty(),
                        changed,
                        indexPropertiesScratch,
                        memoryTracker,
                        hugeStore,
                        propertiesWereOffloaded,
                        storeCursors,
                        cursorContext);
            }
        }

        private void checkIndexing(
                IntSet typePropertyFilter,
                BlockByteBuffer previousPropertiesBuffer,
                MutableIntList unchanged,
                MutableIntList changed,
                BlockByteBuffer indexPropertiesScratch,
                MemoryTracker memoryTracker,
                HugeEntityStore hugeStore,
                boolean propertiesWereOffloaded,
                StoreCursors storeCursors,
                CursorContext cursorContext) {
            // Decides whether the index must hear about this relationship, and collects the stored
            // values of indexed keys. The index command receives those values together with the
            // unchanged indexed keys.
            if (typePropertyFilter == null) {
                // index doesn't even apply
                return;
            }
            if (previousPropertiesBuffer == null && !propertiesWereOffloaded) {
                // fast route into just looking at the changed log
                assert unchanged == null || unchanged.isEmpty();
                // No stored properties at all: only the changed keys matter. For example, indexed
                // {1,2} with changed {2} includes the relationship, and no key counts as
                // unchanged.
                includeInIndex = changed.anySatisfy(typePropertyFilter::contains);
                unchangedPropertyKeys = ArrayUtils.EMPTY_INT_ARRAY;
            } else {
                // Keeps only the unchanged keys that are indexed, and indexes the remaining
                // indexed keys from the stored values. For example, indexed {1,2}, unchanged {2,7}
                // and changed {1} give unchangedPropertyKeys [2], a filter of {1}, and inclusion.
                unchanged.removeIf(i -> !typePropertyFilter.contains(i));
                memoryTracker.allocateHeap((long) unchanged.size() * Integer.BYTES);
                unchangedPropertyKeys = unchanged.toArray();
                var propertyFilter =
                        unchanged.isEmpty() ? typePropertyFilter : typePropertyFilter.reject(unchanged::contains);
                var existingPropsChanged = false;
                if (!propertyFilter.isEmpty()) {
                    // Offloaded properties are read from the huge store for just the filtered
                    // keys. Inline ones are filtered straight from the stored bytes.
                    if (propertiesWereOffloaded) {
                        var hugeProperties = hugeStore.readProperties(
                                relationshipId,
                                EntityType.RELATIONSHIP,
                                PropertySelection.onlyKeysSelection(propertyFilter.toArray()),
                                storeCursors,
                                cursorContext,
                                true,
                                null);
                        existingPropsChanged = MutableProperties.write(hugeProperties, indexPropertiesScratch);
                    } else {
                        existingPropsChanged =
                                MutableProperties.filter(previousPropertiesBuffer, propertyFilter, indexPropertiesScratch);
                    }
                }
                includeInIndex = existingPropsChanged || changed.anySatisfy(propertyFilter::contains);

                indexPropertiesScratch.flip();
                // propertiesForIndexing is set only when some bytes were collected; otherwise it
                // keeps its earlier value.
                if (indexPropertiesScratch.hasRemaining()) {
                    var size = indexPropertiesScratch.remaining();
                    memoryTracker.allocateHeap(size);
                    propertiesForIndexing = new byte[size];
                    indexPropertiesScratch.get(propertiesForIndexing);
                }
            }
        }

        boolean isMerged() {
            // True once the properties have been merged or removed, which lets later passes skip
            // reading stored data again.
            return mergedProperties != null;
        }

        byte[] getMergedProperties() {
            // Callers may only ask after mergeProperties or removeAllProperties has run; Layouter
            // relies on the Updater pass before it having done so.
            assert mergedProperties != null;
            return mergedProperties;
        }
    }
}
