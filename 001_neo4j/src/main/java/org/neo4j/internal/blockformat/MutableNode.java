/*
 * Turns the label and property changes collected for one node into a NodeCommand that describes
 * the node's records before and after the change. An instance is built in one of three fixed
 * states by the static factories. It receives at most one call each to updateLabels and
 * updateProperties, and then serialize dispatches on the state to delete, create or update. Those
 * paths read the stored X1 record and any XD record, and decide whether labels and properties stay
 * inline or go to the huge entity store. They lay inline bytes out across X1 and XD through
 * buildX1 and buildXd, and can attach index data built by buildIndexData. Stores, trackers and
 * reusable scratch buffers all come from the shared SerializationContext.
 */
package org.neo4j.internal.blockformat;

import java.util.Iterator;

import org.apache.commons.lang3.ArrayUtils;
import org.eclipse.collections.api.IntIterable;
import org.eclipse.collections.api.factory.primitive.IntSets;
import org.eclipse.collections.api.iterator.IntIterator;
import org.eclipse.collections.api.list.primitive.MutableIntList;
import org.eclipse.collections.api.set.primitive.IntSet;
import org.eclipse.collections.api.set.primitive.MutableIntSet;
import org.eclipse.collections.impl.factory.primitive.IntLists;
import org.neo4j.collection.PrimitiveArrays;
import org.neo4j.collection.trackable.HeapTrackingCollections;
import org.neo4j.collection.trackable.HeapTrackingIntHashSet;
import org.neo4j.common.EntityType;
import org.neo4j.internal.blockformat.huge.HugeEntityStore;
import org.neo4j.internal.id.IdSequenceProvider;
import org.neo4j.internal.schema.IndexDescriptor;
import org.neo4j.internal.schema.SchemaCache;
import org.neo4j.io.pagecache.context.CursorContext;
import org.neo4j.memory.MemoryTracker;
import org.neo4j.storageengine.api.PropertySelection;
import org.neo4j.storageengine.api.StorageProperty;
import org.neo4j.storageengine.api.cursor.StoreCursors;

/**
 * A mutated node accumulates label and property changes and can then {@link #serialize serialize the node}
 * into a {@link NodeCommand}. Choices about in-line vs. out-of-line storage differ between Create, Update,
 * and Delete mutations.
 */
public class MutableNode {

    /**
     * Pending property changes only. It is null until updateProperties runs and is reset to null
     * by resetInSameState; delete asserts that it is still null.
     */
    private MutableProperties properties;
    /**
     * Added and removed labels are held by reference exactly as passed to updateLabels. Null, like
     * an empty set, means no change of that kind.
     */
    private IntSet addedLabels;
    private IntSet removedLabels;
    /**
     * Fixed at construction, so an instance always serializes as the same kind of mutation.
     */
    private final MutationState state;
    /**
     * Only the update(boolean) factory can set this. It skips the distinctLabelChanges assertion
     * in update and is passed on to the property merge and huge-move routines.
     */
    private final boolean lenient;

    /**
     * The kinds of mutation a node can carry. Because state is final, an instance never moves
     * between them.
     */
    private enum MutationState {
        DELETED,
        UPDATED,
        CREATED
    }

    /**
     * Package-private; other callers go through the factories, which all pass lenient false except
     * update(boolean).
     */
    MutableNode(MutationState state, boolean lenient) {
        this.state = state;
        this.lenient = lenient;
    }

    public static MutableNode create() {
        return new MutableNode(MutationState.CREATED, false);
    }

    public static MutableNode update() {
        return new MutableNode(MutationState.UPDATED, false);
    }

    public static MutableNode update(boolean lenient) {
        return new MutableNode(MutationState.UPDATED, lenient);
    }

    public static MutableNode delete() {
        return new MutableNode(MutationState.DELETED, false);
    }

    /**
     * Drops the collected changes but keeps state and lenient. The same instance can then collect
     * a new round of changes, and updateLabels and updateProperties may each be called once again.
     */
    public void resetInSameState() {
        this.properties = null;
        this.addedLabels = null;
        this.removedLabels = null;
    }

    /**
     * The sets are stored by reference, so changes the caller makes to them before serialize are
     * seen then. Either argument may be null.
     */
    public void updateLabels(IntSet added, IntSet removed) {
        assert this.addedLabels == null && this.removedLabels == null : "Should only be called once";
        this.addedLabels = added;
        this.removedLabels = removed;
    }

    /**
     * Starts from an empty property set for the node and applies the additions and removals to it.
     * The node's stored properties are only combined with these changes during serialize.
     */
    public void updateProperties(long nodeId, Iterable<StorageProperty> added, IntIterable removed) {
        assert this.properties == null : "Should only be called once";
        this.properties = MutableProperties.empty(nodeId, EntityType.NODE);
        MutableProperties.updateEntityProperties(added, removed, this.properties);
    }

    /**
     * A null buffer means the node has no inline labels and yields an empty array. Otherwise every
     * remaining byte of the buffer is decoded as the label list.
     */
    private int[] deserializeLabels(BlockByteBuffer buffer) {
        if (buffer == null) {
            return ArrayUtils.EMPTY_INT_ARRAY;
        }
        LabelsFormat.Reader reader = new LabelsFormat.Reader();
        return reader.labels(buffer, buffer.remaining());
    }

    /**
     * Charges the command's shallow size to the tracker before constructing it, so the command
     * object is accounted for together with everything it allocates later.
     */
    private static NodeCommand allocateNodeCommand(
            BlockCommandSerialization serialization,
            long nodeId,
            BlockCommand.Mode mode,
            MemoryTracker memoryTracker) {
        memoryTracker.allocateHeap(NodeCommand.SHALLOW_SIZE);
        return new NodeCommand(serialization, nodeId, mode, memoryTracker);
    }

    // Deleting a node: no changes are looked at. All labels and properties of the node are removed,
    // non-inline values are marked for deletion and the X1 and XD records are cleared.
    private NodeCommand delete(long nodeId, GraphUpdates.SerializationContext ctx) {
        var memoryTracker = ctx.memoryTracker();
        var serialization = ctx.serialization();
        var commitSerializationBuffers = ctx.commitSerializationBuffers();
        var stores = ctx.stores();
        var storeCursors = ctx.storeCursors();
        var multiversion = ctx.multiversion();
        var cursorContext = ctx.cursorContext();

        // Read node record to track previous values
        X1Record x1Record = commitSerializationBuffers.nodeX1();
        // Reads into the reusable X1 buffer from the context. A record not in use throws before
        // any command is allocated, so deleting an absent node produces no partial command.
        stores.x1Store.node.read(storeCursors, x1Record, nodeId);
        x1Record.throwIfNotInUse();
        NodeFormat.Reader before = new NodeFormat.Reader(x1Record);

        NodeCommand command = allocateNodeCommand(serialization, nodeId, BlockCommand.Mode.DELETE, memoryTracker);
        // Before and after huge flags are set equal because a delete does not move data between
        // inline and huge storage. The flags only tell which stores hold what has to be removed.
        command.hadHugeProperties = before.hasHugeProperties;
        command.hasHugeProperties = before.hasHugeProperties;
        command.hadHugeLabels = before.hasHugeLabels;
        command.hasHugeLabels = before.hasHugeLabels;

        // Load the xd record too, so that its contents can be read and removed
        before.ensureXdLoadedInto(stores.dynamicNodeStore, storeCursors, commitSerializationBuffers.nodeDynamicRecord());

        // Big value records in the chain are visited and registered as deleted on the command
        BigPropertyValueRecord.BigPropertyValueDeletions bigValueDeletions = (firstRecordId, tracker) ->
                stores.bigPropertyValueStore.visitRecordChain(
                        storeCursors, firstRecordId, true, (record, nextId) -> command.deletedBigValueRecord(record), tracker);

        // Vector values are read and registered as deleted on the command
        VectorPropertyValueRecord.VectorValueDeletions vectorValueDeletions = (vectorId, tracker) ->
                command.deletedVectorValueRecord(stores.vectorStores
                        .readerFor(vectorId.idType())
                        .readWithoutOwnerCheck(vectorId.id(), tracker, storeCursors));

        // This context routes every big value and vector reference met while removing properties
        // to the two lambdas above, so the records they release end up registered on the command.
        var context = NonInlineStorageContext.deletions(
                stores.bigPropertyValueStore,
                bigValueDeletions,
                stores.vectorStores,
                vectorValueDeletions);

        // A deleted node must carry no pending changes. These checks only run with assertions
        // enabled.
        assert this.properties == null : "Properties should not have been modified on deleted node";
        assert this.addedLabels == null : "Labels should not have been added on deleted node";
        assert this.removedLabels == null : "Labels should not have been removed from deleted node";

        // Read huge or small labels
        int[] labels = command.hasHugeLabels
                ? stores.hugeEntityStore.readNodeLabels(nodeId, cursorContext)
                : deserializeLabels(before.labelsBuffer());
        // Only huge labels need explicit removal entries; inline labels go away with the X1 and XD
        // records.
        if (command.hasHugeLabels) {
            command.removeHugeLabels(labels);
        }

        // Read properties
        MutableIntList changedProperties = IntLists.mutable.empty();
        // Inline properties are removed through the deletion context, so values stored outside the
        // record are released via the lambdas above.
        if (!before.hasHugeProperties) {
            MutableProperties.removeAll(
                    nodeId,
                    EntityType.NODE,
                    before.propertiesBuffer(),
                    changedProperties,
                    context,
                    storeCursors,
                    memoryTracker,
                    true,
                    ctx.reusedBuffer());
        } else {
            // Huge properties are extracted and added to the delete command
            HugeEntityStore.HugeProperties hugeProperties = stores.hugeEntityStore.readProperties(
                    nodeId,
                    EntityType.NODE,
                    PropertySelection.ALL_PROPERTIES,
                    storeCursors,
                    cursorContext,
                    true,
                    ctx.reusedBuffer());
            // Each huge property is put on the command as raw bytes with a null third argument.
            // Values that are pointers into big value or vector storage are also released through
            // the deletion context.
            for (int i = 0; i < hugeProperties.keys().length; i++) {
                command.addHugeNodeProperty(
                        hugeProperties.keys()[i], hugeProperties.rawValues()[i].array(), null);
                if (hugeProperties.values()[i] instanceof PropertyValueFormat.ReadPointerValue pointer) {
                    context.delete(pointer, memoryTracker);
                }
            }
        }

        // Index data is only attached when index commands are not used. Every existing label is
        // passed as changed and none as unchanged, so when the node has labels their bytes from
        // before the delete are copied into the index data.
        if (!ctx.useIndexCommands()) {
            command.setIndexData(buildIndexData(
                    stores.schemaCache,
                    commitSerializationBuffers.nodeMaxBuffer(),
                    before.propertiesBuffer(),
                    before.labelsBuffer(),
                    ArrayUtils.EMPTY_INT_ARRAY,
                    labels,
                    IntLists.mutable.empty(),
                    false,
                    command.hasHugeLabels,
                    command.hadHugeProperties,
                    command.hasHugeProperties,
                    memoryTracker));
        }

        // Before records are kept, after records are removed
        command.setX1(X1Record.maybeCopyX1Data(before.x1.data(), multiversion, memoryTracker), null);
        command.setXD(DynamicRecord.copy(before.xd, multiversion, memoryTracker), null);

        return command;
    }

    // In creation, all data is 'after' data, without any before records.
    // If labels and properties fit in X1 without an XD record, only X1 is written.
    // Otherwise an XD record is allocated and labels or properties are placed in X1 or XD depending on their sizes.
    private NodeCommand create(long nodeId, GraphUpdates.SerializationContext ctx) {
        var memoryTracker = ctx.memoryTracker();
        var serialization = ctx.serialization();
        var commitSerializationBuffers = ctx.commitSerializationBuffers();
        var stores = ctx.stores();
        var cursorContext = ctx.cursorContext();
        var idSequenceProvider = ctx.idSequenceProvider();

        NodeCommand command = allocateNodeCommand(serialization, nodeId, BlockCommand.Mode.CREATE, memoryTracker);

        // Create labels command
        int[] labels = ArrayUtils.EMPTY_INT_ARRAY;
        if (addedLabels != null) {
            // Sorting gives LabelsFormat.write and the huge label entry one fixed order,
            // regardless of the set's iteration order.
            labels = addedLabels.toSortedArray();
        }
        BlockByteBuffer labelsBuffer = commitSerializationBuffers.nodeLabelsBuffer();
        // With no labels nothing is written, and the node is laid out from its properties alone.
        if (labels.length > 0) {
            writeLabelsIntoBuffer(command, labels, labelsBuffer);

            if (command.hasHugeLabels) {
                // Labels are huge, throwing away the buffer we allocated for them
                labelsBuffer.clear();
                command.addHugeLabels(labels);
            }
        }
        labelsBuffer.flip(); // regardless of being huge or not, labels buffer is ready to be used
        // When labels went huge the buffer was cleared before the flip, so labelsSize is 0 and no
        // label bytes reach X1 or XD.
        int labelsSize = labelsBuffer.limit();

        // Create properties command
        BlockByteBuffer propertiesBuffer = commitSerializationBuffers.propertiesBuffer();
        int propertiesSize = 0;
        // Without property changes propertiesSize stays 0 and the node is written with labels
        // only.
        if (this.properties != null) {
            // Memory tracked for writing the properties inline is released when this scope is left
            try (var scopedMemoryTracker = memoryTracker.getScopedMemoryTracker()) {
                // Charged to the scoped tracker, so this amount is released when the
                // try-with-resources block ends.
                scopedMemoryTracker.allocateHeap(NonInlineStorageContext.SHALLOW_SIZE);

                // Created big value and vector records are registered on the command
                var context = NonInlineStorageContext.creations(
                        stores.bigPropertyValueStore,
                        command::createdBigValueRecord,
                        stores.vectorStores,
                        command::createdVectorValueRecord);

                // Going over the combined limit is turned into the same BufferFullException as a
                // full buffer, so both cases share the huge path below. For example, 100 label
                // bytes plus 4000 property bytes against a limit of 4050 makes 4100, so the
                // properties go huge while the labels stay inline.
                try {
                    this.properties.create(
                            propertiesBuffer,
                            context,
                            scopedMemoryTracker,
                            cursorContext,
                            idSequenceProvider,
                            serialization.versionCustomizations());
                    propertiesBuffer.flip();
                    int candidatePropertiesSize = propertiesBuffer.limit();

                    if (labelsSize + candidatePropertiesSize > commitSerializationBuffers.xdNodeMaxEffectiveSize()) {
                        throw new BufferFullException("Total size of labels and properties is too large");
                    }
                    // propertiesSize is only set after both checks pass. On the huge path it stays
                    // 0, so no property bytes are placed in X1 or XD.
                    propertiesSize = candidatePropertiesSize;
                } catch (BufferFullException ignore) {
                    // Properties are huge, throwing away the created buffer
                    command.hasHugeProperties = true;
                    // records created for the inline attempt are dropped
                    command.clearBigValueAndVectorRecords();
                    // All properties go to huge storage through addHugeNodeProperty. The before
                    // buffer is null and both key callbacks do nothing, since a new node has no
                    // earlier properties. The outer memoryTracker is passed, not the scoped one,
                    // so these allocations outlive the try block.
                    this.properties.moveToHuge(
                            null,
                            context,
                            command::addHugeNodeProperty,
                            key -> {},
                            key -> {},
                            memoryTracker,
                            false,
                            cursorContext,
                            idSequenceProvider,
                            serialization.versionCustomizations(),
                            ctx.storeCursors(),
                            ctx.reusedBuffer());
                }
            }
        }

        // A created node with labels gets an empty IndexData with no before labels or values,
        // since nothing existed before.
        if (labels.length > 0 && !ctx.useIndexCommands()) {
            command.setIndexData(new NodeCommand.IndexData());
        }

        int totalSize = labelsSize + propertiesSize;
        assert totalSize <= commitSerializationBuffers.xdNodeMaxEffectiveSize();

        // For example, with 60 bytes of X1 space when there is no XD, 20 label bytes plus 30
        // property bytes (50) fit and only X1 is written. 20 plus 50 (70) do not, and the else
        // branch splits the data.
        if (totalSize <= stores.recordSizes.x1NodeDataSizeWithoutXd) {
            // Everything fits in X1
            byte[] x1 = buildX1(
                    labelsBuffer, labelsSize, propertiesBuffer, propertiesSize,
                    command.hasHugeProperties, command.hasHugeLabels, memoryTracker);
            command.setX1(null, x1); // no before data, no xd
        } else {
            // At least part of the data must be in the XD record
            int x1NodeDataSizeWithXd = stores.recordSizes.x1NodeDataSizeWithXd;

            // See if labels fit in X1 next to the xd pointer.
            boolean labelsFitsInX1 = labelsSize <= x1NodeDataSizeWithXd;
            // If labels didn't fit in X1, see if properties fit in X1 next to the xd pointer.
            boolean propertiesFitsInX1 = !labelsFitsInX1 && propertiesSize <= x1NodeDataSizeWithXd;

            // Separate the overall size into sizes present in X1 vs. XD, based on the deductions above.
            int labelsSizeInXd = labelsFitsInX1 ? 0 : labelsSize;
            // At most one part stays in X1, and labels are tried first. With 40 bytes next to the
            // XD pointer, labels 30 and properties 200 put labels in X1 and properties in XD.
            // Labels 300 and properties 30 put properties in X1 and labels in XD. Both over 40
            // puts both in XD.
            int labelsSizeInX1 = labelsFitsInX1 ? labelsSize : 0;
            int propertiesSizeInX1 = propertiesFitsInX1 ? propertiesSize : 0;
            int propertiesSizeInXd = propertiesFitsInX1 ? 0 : propertiesSize;

            // Each buffer goes whole to exactly one record. A part given size 0 here is skipped by
            // buildXd and written by buildX1 below instead.
            DynamicRecord xdRecord = buildXd(
                    nodeId,
                    labelsBuffer,
                    labelsSizeInXd,
                    propertiesBuffer,
                    propertiesSizeInXd,
                    null, // no before data, hence no previous xd record
                    stores,
                    cursorContext,
                    memoryTracker,
                    idSequenceProvider);
            command.setXD(null, xdRecord); // no before data, let xd get created

            byte[] x1 = buildX1(
                    labelsBuffer, labelsSizeInX1, propertiesBuffer, propertiesSizeInX1,
                    command.hasHugeProperties, command.hasHugeLabels, memoryTracker);
            command.setX1(null, x1); // no before data
        }

        return command;
    }

    /**
     * Sets hasHugeLabels when the labels overflow the scratch buffer or serialize to more than
     * 2047 bytes. Otherwise the buffer position marks the end of the serialized labels, ready for
     * the caller's flip. On the huge path the buffer may hold partial bytes, which callers clear.
     */
    private static void writeLabelsIntoBuffer(NodeCommand command, int[] labels, BlockByteBuffer labelsBuffer) {
        try {
            LabelsFormat.write(labels, labelsBuffer);

            // Above does serialize without overflowing, but the labels may still be too large
            // to be kept in the node records.
            int position = labelsBuffer.position();
            // For example, a position of 2047 keeps the labels inline, while 2048 marks them huge.
            if (position > 2047) {
                // Labels are effectively huge
                command.hasHugeLabels = true;
            }
        } catch (BufferFullException ignored) {
            // Labels are huge
            command.hasHugeLabels = true;
        }
    }

    // Updating a node:
    // 1) Read the node record and its xd record, and see if labels and properties were small or huge
    // 2) Read the labels before the change
    // 3) Reconcile added and removed labels with the labels already there, and serialize the labels after the change
    // 4) Merge the property changes with the properties already there, tracking unchanged and changed properties
    // 5) Lay out labels and properties in X1 and XD, rebuilding only the records that need it
    // 6) Build the data needed for index updates
    private NodeCommand update(long nodeId, GraphUpdates.SerializationContext ctx) {
        var memoryTracker = ctx.memoryTracker();
        var serialization = ctx.serialization();
        var commitSerializationBuffers = ctx.commitSerializationBuffers();
        var stores = ctx.stores();
        var storeCursors = ctx.storeCursors();
        var multiversion = ctx.multiversion();
        var cursorContext = ctx.cursorContext();
        var idSequenceProvider = ctx.idSequenceProvider();

        // Read node record to track previous values
        X1Record x1Record = commitSerializationBuffers.nodeX1();
        stores.x1Store.node.read(storeCursors, x1Record, nodeId);
        // A node record that is not in use throws here, before the XD record is loaded or a
        // command is allocated.
        x1Record.throwIfNotInUse();
        NodeFormat.Reader before = new NodeFormat.Reader(x1Record);

        // Load the xd record too, so that complete contents can be built if necessary.
        before.ensureXdLoadedInto(stores.dynamicNodeStore, storeCursors, commitSerializationBuffers.nodeDynamicRecord());

        NodeCommand command = allocateNodeCommand(serialization, nodeId, BlockCommand.Mode.UPDATE, memoryTracker);
        // The flags start from the stored state. hasHugeLabels can later be set by
        // writeLabelsIntoBuffer, and hasHugeProperties when merged properties no longer fit
        // inline.
        command.hadHugeProperties = before.hasHugeProperties;
        command.hasHugeProperties = before.hasHugeProperties;
        command.hadHugeLabels = before.hasHugeLabels;
        command.hasHugeLabels = before.hasHugeLabels;

        // Big value records of replaced or removed values are visited and registered as deleted on the command
        BigPropertyValueRecord.BigPropertyValueDeletions bigValueDeletions = (firstRecordId, tracker) ->
                stores.bigPropertyValueStore.visitRecordChain(
                        storeCursors, firstRecordId, true, (record, nextId) -> command.deletedBigValueRecord(record), tracker);

        // Replaced or removed vector values are read and registered as deleted on the command
        VectorPropertyValueRecord.VectorValueDeletions vectorValueDeletions = (vectorId, tracker) ->
                command.deletedVectorValueRecord(stores.vectorStores
                        .readerFor(vectorId.idType())
                        .readWithoutOwnerCheck(vectorId.id(), memoryTracker, storeCursors));

        int[] labelsBefore = command.hasHugeLabels
                ? stores.hugeEntityStore.readNodeLabels(nodeId, cursorContext)
                : deserializeLabels(before.labelsBuffer());

        // The existing labels buffer is kept unless the labels change
        BlockByteBuffer labelsBuffer = before.labelsBuffer();

        int[] changedLabels = ArrayUtils.EMPTY_INT_ARRAY;
        // Evaluated only with assertions on and when not lenient. distinctLabelChanges always
        // returns true and fails through its own assertions.
        assert lenient || distinctLabelChanges(nodeId, labelsBefore);

        // Only non-empty sets mark labels dirty; null and empty sets count as no label change.
        boolean labelsDirty = (addedLabels != null && !addedLabels.isEmpty())
                || (removedLabels != null && !removedLabels.isEmpty());
        int[] unchangedLabels; // also needed for indexing in both cases
        if (labelsDirty) {
            IntSet removals = removedLabels != null ? removedLabels : IntSets.immutable.empty();
            int numAdded = addedLabels != null ? addedLabels.size() : 0;
            int numRemoved = removals.size();
            // Capacities are estimates clamped to at least 1, since removals can outnumber the
            // labels before and would otherwise give a size of 0 or less.
            MutableIntList unchangedLabelsList =
                    IntLists.mutable.withInitialCapacity(Math.max(1, labelsBefore.length - numRemoved));
            MutableIntList changedLabelsList = IntLists.mutable.withInitialCapacity(numAdded + numRemoved);
            MutableIntSet afterSet =
                    IntSets.mutable.withInitialCapacity(Math.max(1, labelsBefore.length - numRemoved + numAdded));

            // Step 1) Build labelsAfter and unchangedLabels, and include removed labels in changedLabels
            for (int x : labelsBefore) {
                // A stored label that is being removed counts as changed. Every other stored label
                // is kept in afterSet and counted as unchanged.
                if (removals.contains(x)) {
                    changedLabelsList.add(x);
                } else {
                    afterSet.add(x);
                    unchangedLabelsList.add(x);
                }
            }
            // Step 2) Include new labels in labelsAfter and changedLabels (if they're new)
            if (addedLabels != null) {
                IntIterator iter = addedLabels.intIterator();
                while (iter.hasNext()) {
                    int x = iter.next();
                    // A label in both sets is ignored, so removal wins over addition. afterSet.add
                    // returns false for a label already present, so re-adding a stored label is no
                    // change. For example, before {1,2}, added {2,3} and removed {1} give after
                    // {2,3}, changed {1,3} and unchanged {2}.
                    if (!removals.contains(x) && afterSet.add(x)) {
                        changedLabelsList.add(x);
                    }
                }
            }
            // Sorting and then deduplicating gives a strictly ascending array. Removals of labels
            // not on the node never enter the list, so changes with no effect leave it empty.
            changedLabels = PrimitiveArrays.deduplicate(changedLabelsList.toSortedArray());

            if (changedLabels.length == 0) {
                // Nothing actually changed
                labelsDirty = false;
                unchangedLabels = labelsBefore;
            } else {
                unchangedLabels = PrimitiveArrays.deduplicate(unchangedLabelsList.toSortedArray());
                command.setLabelsChanged();

                // The after labels are serialized into the commit scratch buffer, never into the
                // buffer read from the store.
                int[] after = afterSet.toSortedArray();
                BlockByteBuffer scratchLabels = commitSerializationBuffers.nodeLabelsBuffer();
                // The labels were inline before, so an empty after set writes nothing and the node
                // simply ends up with no inline labels.
                if (!command.hadHugeLabels) {
                    // Labels were small before
                    if (after.length > 0) {
                        writeLabelsIntoBuffer(command, after, scratchLabels);

                        if (command.hasHugeLabels) {
                            // Labels are huge, throwing away the buffer we allocated for them.
                            scratchLabels.clear();
                            // Push all labels in command, even the ones that were there before.
                            MutableIntSet allAddedLabels = IntSets.mutable.of(labelsBefore);
                            // Because the labels were inline before, the huge additions cover
                            // every label left after the change, not just the newly added ones.
                            allAddedLabels.addAll(addedLabels);
                            command.addHugeLabels(allAddedLabels
                                    .reject(removals::contains)
                                    .toSortedArray());
                            if (removedLabels != null) {
                                command.removeHugeLabels(allAddedLabels
                                        .select(removedLabels::contains)
                                        .toSortedArray());
                            }
                        }
                    }
                } else {
                    // Labels were huge before; only the actual additions and removals are recorded
                    MutableIntSet existingLabels = IntSets.mutable.of(labelsBefore);
                    // The labels were huge before, so additions already present or also removed,
                    // and removals not present, are filtered out. For example, before {1,2}, added
                    // {2,3} and removed {1,4} give add [3] and remove [1].
                    if (addedLabels != null) {
                        command.addHugeLabels(addedLabels
                                .reject(existingLabels::contains)
                                .reject(removals::contains)
                                .toSortedArray());
                    }
                    if (removedLabels != null) {
                        command.removeHugeLabels(removedLabels
                                .select(existingLabels::contains)
                                .toSortedArray());
                    }
                }
                // After the flip the scratch buffer holds the new inline labels, or nothing when
                // they went huge. It replaces the stored labels buffer from here on.
                scratchLabels.flip();
                labelsBuffer = scratchLabels;
            }
        } else {
            // Keep the preexisting labels as they are.
            unchangedLabels = labelsBefore;
        }
        // labelsBuffer is the stored labels buffer unless changed labels replaced it with the
        // scratch buffer. Only inline label bytes count here, so huge or absent labels contribute
        // 0.
        int labelsSize = labelsBuffer != null ? labelsBuffer.remaining() : 0;

        // Starts as the stored inline properties. It is replaced by the merged scratch buffer, or
        // set to null when the properties go huge.
        BlockByteBuffer propertiesBuffer = before.propertiesBuffer();
        MutableIntList unchangedProperties = IntLists.mutable.empty();
        MutableIntList changedProperties = IntLists.mutable.empty();
        MutableIntList changedIdenticalProperties = IntLists.mutable.empty();
        // Only non-empty pending changes count. A node with no property changes takes the else
        // branch, which lists the stored keys as unchanged.
        boolean propertiesDirty = properties != null && !properties.isEmpty();
        if (propertiesDirty) {
            // Created and deleted big value and vector records are registered on the command
            var context = NonInlineStorageContext.mutations(
                    stores.bigPropertyValueStore,
                    command::createdBigValueRecord,
                    bigValueDeletions,
                    stores.vectorStores,
                    command::createdVectorValueRecord,
                    vectorValueDeletions);

            if (!command.hasHugeProperties) {
                // Merged properties are written into the scratch buffer.
                // If they don't fit, the properties become huge.
                BlockByteBuffer scratchProps = commitSerializationBuffers.propertiesBuffer();
                // Scopes the memory used by the inline merge attempt so it can be released if the
                // properties turn out to be huge.
                var scopedMemoryTracker = memoryTracker.getScopedMemoryTracker();
                try {
                    serialization.versionCustomizations();
                    // Combines the stored inline properties with the pending changes into
                    // scratchProps and fills the three key lists it is given. Non-inline values
                    // are created or released through the mutation context.
                    this.properties.merge(
                            propertiesBuffer,
                            scratchProps,
                            unchangedProperties,
                            changedProperties,
                            changedIdenticalProperties,
                            lenient,
                            ctx,
                            context);
                    scratchProps.flip();
                    int candidatePropertiesSize = scratchProps.remaining();
                    // The same combined limit as in create applies. A merge that fits its buffer
                    // can still be too large next to the labels, and then takes the huge path.
                    if (labelsSize + candidatePropertiesSize
                            > commitSerializationBuffers.xdNodeMaxEffectiveSize()) {
                        throw new BufferFullException("Total size of labels and properties is too large");
                    }
                    propertiesBuffer = scratchProps;
                } catch (BufferFullException ignore) {
                    // Properties are huge, throwing away the buffer we allocated for them.
                    command.hasHugeProperties = true;
                    // Releases what the inline attempt charged to the scoped tracker; the huge
                    // write below uses the outer tracker.
                    scopedMemoryTracker.close();
                    // records created for the inline attempt are dropped
                    command.clearBigValueAndVectorRecords();
                    // The key lists are cleared because moveToHuge refills them through its
                    // callbacks, so entries from the failed inline attempt are not mixed in.
                    unchangedProperties.clear();
                    changedProperties.clear();
                    // Unlike create, the stored inline properties buffer is passed here instead of
                    // null, together with the key callbacks for unchanged and changed keys.
                    this.properties.moveToHuge(
                            propertiesBuffer,
                            context,
                            command::addHugeNodeProperty,
                            unchangedProperties::add,
                            changedProperties::add,
                            memoryTracker,
                            lenient,
                            cursorContext,
                            idSequenceProvider,
                            serialization.versionCustomizations(),
                            ctx.storeCursors(),
                            ctx.reusedBuffer());
                    // null gives a propertiesSize of 0 below, so no property bytes remain in X1 or
                    // XD.
                    propertiesBuffer = null;
                }
            } else {
                // Properties were huge before and stay huge
                this.properties.mergeHuge(
                        command.nodeId,
                        EntityType.NODE,
                        (command::addHugeNodeProperty),
                        unchangedProperties,
                        changedProperties,
                        changedIdenticalProperties,
                        lenient,
                        ctx,
                        context);
            }

            if (changedProperties.isEmpty()) { // happens if you set the same property over again
                propertiesDirty = false;
            } else {
                command.setPropertiesChanged();
            }
        } else {
            // Without property changes every stored key, inline and huge, is listed as unchanged
            // for the index data.
            MutableProperties.PropertiesIterator propertiesIterator =
                    MutableProperties.iterateProperties(before.propertiesBuffer());
            while (propertiesIterator.next()) {
                unchangedProperties.add(propertiesIterator.key());
            }
            if (before.hasHugeProperties) {
                // huge property keys are unchanged too, which index data needs to know
                var hugeProperties = stores.hugeEntityStore.readProperties(
                        nodeId, EntityType.NODE, PropertySelection.ALL_PROPERTY_KEYS, storeCursors, cursorContext, false, null);
                unchangedProperties.addAll(hugeProperties.keys());
            }
        }
        // Counts the bytes between position and limit; null gives 0 for huge or absent inline
        // properties.
        int propertiesSize = propertiesBuffer != null ? propertiesBuffer.limit() - propertiesBuffer.position() : 0;
        int totalSize = labelsSize + propertiesSize;
        assert totalSize <= commitSerializationBuffers.xdNodeMaxEffectiveSize();

        // Reconcile current x1/xd layout with the required sizes, and update the record layout accordingly
        boolean hasXLabelChanges = labelsDirty && !command.hadHugeLabels;
        boolean hasXPropertyChanges = propertiesDirty && !command.hadHugeProperties;
        // A record written under another version is rebuilt even when no data changed.
        boolean updatedVersion = before.x1.version() != ctx.version();

        // used for index
        boolean labelsFitsInX1;
        boolean propertiesFitsInX1;

        // If no inline data changed and the version matches, neither X1 nor XD is set on the
        // command, and the stored records stay in place.
        if (totalSize <= stores.recordSizes.x1NodeDataSizeWithoutXd) {
            // Everything fits in X1
            if (hasXLabelChanges || hasXPropertyChanges || updatedVersion) {
                // X1 gets all data, any previous xd record is removed
                byte[] x1 = buildX1(
                        labelsBuffer, labelsSize, propertiesBuffer, propertiesSize,
                        command.hasHugeProperties, command.hasHugeLabels, memoryTracker);
                command.setX1(X1Record.maybeCopyX1Data(before.x1.data(), multiversion, memoryTracker), x1);
                command.setXD(DynamicRecord.copy(before.xd, multiversion, memoryTracker), null);
            }
            // Both flags are true so that the index logic below checks command.x1 for both parts.
            labelsFitsInX1 = true;
            propertiesFitsInX1 = true;
        } else {
            int x1NodeDataSizeWithXd = stores.recordSizes.x1NodeDataSizeWithXd;

            // See if labels fit in X1 next to the xd pointer
            labelsFitsInX1 = labelsSize <= x1NodeDataSizeWithXd;
            // If labels didn't fit in X1, see if properties fit in X1 next to the xd pointer
            propertiesFitsInX1 = !labelsFitsInX1 && propertiesSize <= x1NodeDataSizeWithXd;

            // The split rule is the same as in create: at most one part sits next to the XD
            // pointer, and labels are tried first.
            int labelsSizeInX1 = labelsFitsInX1 ? labelsSize : 0;
            int labelsSizeInXd = labelsFitsInX1 ? 0 : labelsSize;
            int propertiesSizeInX1 = propertiesFitsInX1 ? propertiesSize : 0;
            int propertiesSizeInXd = propertiesFitsInX1 ? 0 : propertiesSize;

            // A part moved between X1 and XD compared to the before state
            boolean anyPartMoved = (!command.hadHugeLabels && labelsFitsInX1 != before.labelsFitInX1())
                    || (!command.hadHugeProperties && propertiesFitsInX1 != before.propertiesFitInX1());

            // anyPartMoved ignores parts that were huge before, since they had no inline placement
            // to compare. XD is rebuilt when a part moved, when changed inline data lives in XD,
            // or on a version change. For example, if only properties changed and stay in XD while
            // labels stay in X1, XD is rebuilt and X1 only if the XD record id differs.
            boolean buildXd = anyPartMoved;
            buildXd |= hasXPropertyChanges && !propertiesFitsInX1;
            buildXd |= hasXLabelChanges && !labelsFitsInX1;
            buildXd |= updatedVersion;

            // X1 follows the same rule for changed inline data that lives in X1, and it can also
            // be forced once the new XD record is known.
            boolean buildX1 = anyPartMoved;
            buildX1 |= hasXPropertyChanges && propertiesFitsInX1;
            buildX1 |= hasXLabelChanges && labelsFitsInX1;
            buildX1 |= updatedVersion;

            // buildXd receives the previous XD record, and its returned id is compared with the
            // previous one to decide whether X1 must also be rebuilt.
            if (buildXd) {
                DynamicRecord xdRecord = buildXd(
                        nodeId,
                        labelsBuffer,
                        labelsSizeInXd,
                        propertiesBuffer,
                        propertiesSizeInXd,
                        before.xd,
                        stores,
                        cursorContext,
                        memoryTracker,
                        idSequenceProvider);

                // A new or different xd record requires X1 to be rebuilt
                buildX1 |= before.xd == null || before.xd.id != xdRecord.id;
                command.setXD(DynamicRecord.copy(before.xd, multiversion, memoryTracker), xdRecord);
            } else {
                // The xd record is left as it is
                command.setXDUnchanged(before.xd.id);
            }

            if (buildX1) {
                byte[] x1 = buildX1(
                        labelsBuffer, labelsSizeInX1, propertiesBuffer, propertiesSizeInX1,
                        command.hasHugeProperties, command.hasHugeLabels, memoryTracker);
                command.setX1(X1Record.maybeCopyX1Data(before.x1.data(), multiversion, memoryTracker), x1);
            }
        }

        if (!ctx.useIndexCommands()) {
            // True when the record holding the inline properties is rewritten on this command and
            // the properties are not huge. buildIndexData then reports the unchanged keys that
            // indexes use.
            boolean alreadyIncludedUnchangedProperties = false;
            if (propertiesFitsInX1) {
                if (command.x1 != null) {
                    alreadyIncludedUnchangedProperties = true;
                }
            } else {
                if (command.xd != null) {
                    alreadyIncludedUnchangedProperties = true;
                }
            }
            // Huge properties never count as included here; buildIndexData covers them through its
            // own hasHugeProperties argument.
            alreadyIncludedUnchangedProperties =
                    alreadyIncludedUnchangedProperties && !command.hasHugeProperties;

            // True when the record holding the labels is rewritten, or when labels are huge.
            // buildIndexData then skips copying the before labels if the labels themselves did not
            // change.
            boolean alreadyIncludedLabels = false;
            if (labelsFitsInX1) {
                if (command.x1 != null) {
                    alreadyIncludedLabels = true;
                }
            } else {
                if (command.xd != null) {
                    alreadyIncludedLabels = true;
                }
            }
            alreadyIncludedLabels = alreadyIncludedLabels || command.hasHugeLabels;

            command.setIndexData(buildIndexData(
                    stores.schemaCache,
                    commitSerializationBuffers.nodeMaxBuffer(),
                    before.propertiesBuffer(),
                    before.labelsBuffer(),
                    unchangedLabels,
                    changedLabels,
                    unchangedProperties,
                    alreadyIncludedUnchangedProperties,
                    alreadyIncludedLabels,
                    command.hadHugeProperties,
                    command.hasHugeProperties,
                    memoryTracker));
        }

        return command;
    }

    /**
     * Assertion helper for update. Added labels must all be absent from the node and removed
     * labels all present, otherwise an AssertionError names the node and its labels. It always
     * returns true so it can sit inside an assert.
     */
    private boolean distinctLabelChanges(long nodeId, int[] labelsBefore) {
        boolean hasAddedLabels = addedLabels != null && !addedLabels.isEmpty();
        boolean hasRemoved = removedLabels != null && !removedLabels.isEmpty();
        if (hasAddedLabels || hasRemoved) {
            MutableIntSet labelsBeforeSet = IntSets.mutable.of(labelsBefore);
            assert !hasAddedLabels
                            || addedLabels.allSatisfy(l -> !labelsBeforeSet.contains(l))
                    : ("addedLabels " + addedLabels + " contained label(s) already on node " + nodeId
                            + " (labelsBefore=" + labelsBeforeSet + ")");
            assert !hasRemoved || removedLabels.allSatisfy(labelsBeforeSet::contains)
                    : ("removedLabels " + removedLabels + " contained label(s) not on node " + nodeId
                            + " (labelsBefore=" + labelsBeforeSet + ")");
        }
        return true;
    }

    /**
     * Packs the given parts behind a two-byte header into a new array charged to the tracker. A
     * part is copied only when its size is above 0, so a size of 0 leaves that buffer for XD. For
     * example, 20 label bytes and 30 property bytes give a 52-byte array.
     */
    private byte[] buildX1(
            BlockByteBuffer labels,
            int labelsSize,
            BlockByteBuffer properties,
            int propertiesSize,
            boolean hasHugeProperties,
            boolean hasHugeLabels,
            MemoryTracker memoryTracker) {
        // Create the buffer for x1 data with its two byte header
        int x1Size = labelsSize + propertiesSize + 2;
        memoryTracker.allocateHeap(x1Size);
        byte[] x1 = new byte[x1Size];
        BlockByteBuffer x1Buffer = BlockByteBuffer.wrap(x1);
        // The last header argument is true whenever the labels buffer has content, even when
        // labelsSize is 0 because the labels were placed in XD.
        short x1Header = NodeFormat.buildNodeX1DataHeader(
                labelsSize,
                propertiesSize,
                hasHugeLabels,
                hasHugeProperties,
                labels != null && labels.limit() > 0);
        NodeFormat.writeNodeX1DataHeader(x1Buffer, x1Header);
        if (labelsSize > 0) {
            x1Buffer.put(labels);
        }
        if (propertiesSize > 0) {
            x1Buffer.put(properties);
        }
        return x1;
    }

    /**
     * Builds the XD payload the same way behind a 9-byte prefix and hands it to the dynamic node
     * store with the previous record and the XD id sequence. update compares the returned record's
     * id with the previous one. For example, 30 label bytes and 200 property bytes give a 239-byte
     * payload.
     */
    private DynamicRecord buildXd(
            long nodeId,
            BlockByteBuffer labels,
            int labelsSize,
            BlockByteBuffer properties,
            int propertiesSize,
            DynamicRecord previousXdRecord,
            Stores stores,
            CursorContext cursorContext,
            MemoryTracker memoryTracker,
            IdSequenceProvider idSequenceProvider) {
        // xd data starts with the header and the owner id
        int xdSize = 9 + labelsSize + propertiesSize;
        memoryTracker.allocateHeap(xdSize);
        byte[] xd = new byte[xdSize];
        BlockByteBuffer xdBuffer = BlockByteBuffer.wrap(xd);
        int xdHeader = NodeFormat.buildNodeXDDataHeader(labelsSize, propertiesSize);
        NodeFormat.writeNodeXDDataHeader(xdBuffer, xdHeader);
        DynamicRecord.writeOwnerId(xdBuffer, nodeId);
        if (labelsSize > 0) {
            xdBuffer.put(labels);
        }
        if (propertiesSize > 0) {
            xdBuffer.put(properties);
        }
        // Flipping sets the limit to the bytes written, so allocate sees exactly the payload from
        // position 0.
        xdBuffer.flip();
        return stores.dynamicNodeStore.allocate(
                xdBuffer, previousXdRecord, cursorContext, idSequenceProvider.getIdSequence(BlockStoreIdType.XD_NODE));
    }

    /**
     * Dispatches on the state fixed at construction. The switch expression covers every enum
     * constant, so a new state would not compile here until it is handled.
     */
    public NodeCommand serialize(long nodeId, GraphUpdates.SerializationContext ctx) {
        return switch (state) {
            case DELETED -> delete(nodeId, ctx);
            case UPDATED -> update(nodeId, ctx);
            case CREATED -> create(nodeId, ctx);
        };
    }

    // Collects the property keys of all value indexes related to the node's labels, or null if there are none.
    private static MutableIntSet getPropertyFilterForIndexes(
            SchemaCache schemaCache, int[] unchangedLabels, int[] changedLabels, MemoryTracker memoryTracker) {
        // The union of unchanged and changed labels is used, so indexes on kept, added or removed
        // labels all count.
        Iterator<IndexDescriptor> descriptors = schemaCache
                .getValueIndexesRelatedTo(
                        PrimitiveArrays.union(unchangedLabels, changedLabels),
                        ArrayUtils.EMPTY_INT_ARRAY,
                        ArrayUtils.EMPTY_INT_ARRAY,
                        false,
                        EntityType.NODE)
                .iterator();

        // Returning null rather than an empty set lets buildIndexData skip all property work when
        // no value index applies.
        if (!descriptors.hasNext()) {
            return null;
        }
        // The key set is created through HeapTrackingCollections with the given tracker, so its
        // memory is accounted for.
        HeapTrackingIntHashSet propertyFilter = HeapTrackingCollections.newIntSet(memoryTracker);
        do {
            IndexDescriptor descriptor = descriptors.next();
            int[] keys = descriptor.schema().getPropertyIds();
            for (int key : keys) {
                propertyFilter.add(key);
            }
        } while (descriptors.hasNext());
        return propertyFilter;
    }

    /**
     * Collects what index maintenance needs from before the change: the label bytes when labels
     * changed, a filtered copy of the stored inline properties, and the unchanged keys that
     * indexes use. Returns null when no label changed and no value index relates to the node's
     * labels.
     */
    private static NodeCommand.IndexData buildIndexData(
            SchemaCache schemaCache,
            BlockByteBuffer propertiesScratch,
            BlockByteBuffer propertiesBefore,
            BlockByteBuffer labelsBefore,
            int[] unchangedLabels,
            int[] changedLabels,
            MutableIntList unchangedPropertiesList,
            boolean alreadyIncludedUnchangedProperties,
            boolean alreadyIncludedUnchangedLabels,
            boolean hadHugeProperties,
            boolean hasHugeProperties,
            MemoryTracker memoryTracker) {

        NodeCommand.IndexData indexData = null;
        // Properties of indexes related to the node's labels
        MutableIntSet beforePropertiesToInclude;

        // With changed labels the before label bytes are copied right away, even if no index
        // relates to them. A null buffer leaves labelsBefore unset.
        if (changedLabels.length > 0) {
            // Changed labels need the labels before the change in the index data.
            memoryTracker.allocateHeap(NodeCommand.IndexData.SHALLOW_SIZE);
            indexData = new NodeCommand.IndexData();
            if (labelsBefore != null) {
                int size = labelsBefore.remaining();
                memoryTracker.allocateHeap(size);
                indexData.labelsBefore = new byte[size];
                labelsBefore.get(indexData.labelsBefore);
            }
        }

        // The returned set is mutated below and ends up holding the keys whose before values must
        // be copied.
        beforePropertiesToInclude =
                getPropertyFilterForIndexes(schemaCache, unchangedLabels, changedLabels, memoryTracker);
        if (beforePropertiesToInclude == null) {
            // No value indexes relate to the node's labels, so no property data is needed.
            return indexData;
        }

        // The filter set is also a worklist: each unchanged key that an index uses is kept in the
        // list and removed from the set. Example: filter {5,7,9} and unchanged [5,6] give
        // unchanged [5] and filter {7,9}. If the branch does not run, unchanged stays empty and
        // the full filter is used.
        int[] unchangedProperties = ArrayUtils.EMPTY_INT_ARRAY;
        // Now filter out the unchanged properties no index cares about.
        if (alreadyIncludedUnchangedProperties || hasHugeProperties) {
            int i = 0;
            while (i < unchangedPropertiesList.size()) {
                int propertyKey = unchangedPropertiesList.get(i);
                if (beforePropertiesToInclude.remove(propertyKey)) {
                    i++;
                } else {
                    unchangedPropertiesList.removeAtIndex(i);
                }
            }
            unchangedProperties = unchangedPropertiesList.toArray();
        }

        // The labels did not change, so no IndexData exists yet even though an index relates to
        // the node.
        if (indexData == null) {
            // Not allocated yet, since the labels were unchanged.
            memoryTracker.allocateHeap(NodeCommand.IndexData.SHALLOW_SIZE);
            indexData = new NodeCommand.IndexData();
        }

        // Properties that were huge before have no inline bytes, so nothing is filtered into the
        // scratch buffer in that case.
        if (!hadHugeProperties) {
            MutableProperties.filter(propertiesBefore, beforePropertiesToInclude, propertiesScratch);
        }

        // Only a non-empty result is copied; otherwise valuesBefore stays unset.
        propertiesScratch.flip();
        if (propertiesScratch.remaining() > 0) {
            int size = propertiesScratch.remaining();
            memoryTracker.allocateHeap(size);
            indexData.valuesBefore = new byte[size];
            propertiesScratch.get(indexData.valuesBefore);
        }
        indexData.unchangedProperties = unchangedProperties;

        // When labels did not change and are neither carried by a rewritten record nor huge, the
        // before labels are copied so the index sees which labels the node keeps.
        if (indexData.labelsBefore == null && !alreadyIncludedUnchangedLabels) {
            int size = labelsBefore.remaining();
            memoryTracker.allocateHeap(size);
            indexData.labelsBefore = new byte[size];
            labelsBefore.get(indexData.labelsBefore);
        }
        return indexData;
    }
}
