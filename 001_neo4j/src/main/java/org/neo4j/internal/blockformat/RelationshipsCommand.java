/*
 * Holds one command describing the relationship changes of a single node. Sparse relationships
 * live in the x1/xd data inherited from X1XdCommand, dense ones in a list of DenseRelationship
 * entries, huge ones as lists of ids, and sparse index changes in an IndexData. Package code fills
 * the command through the add and set methods, which allocate their lists lazily against the
 * shared memory tracker. The command is then serialized through the given
 * BlockCommandSerialization, handed to a dispatcher through accept, or locked for parallel
 * recovery. Equality treats a null list and an empty list as the same, so a command whose list was
 * never allocated equals one holding an empty list.
 */
package org.neo4j.internal.blockformat;

import static java.lang.Math.min;
import static java.lang.String.format;
import static org.neo4j.internal.blockformat.MutableRelationships.directionOf;
import static org.neo4j.internal.blockformat.MutableRelationships.relationshipDataToString;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Objects;

import org.apache.commons.lang3.ArrayUtils;
import org.eclipse.collections.impl.list.mutable.FastList;
import org.neo4j.collection.trackable.HeapTrackingArrayList;
import org.neo4j.collection.trackable.HeapTrackingIntArrayList;
import org.neo4j.collection.trackable.HeapTrackingLongArrayList;
import org.neo4j.common.EntityType;
import org.neo4j.graphdb.Direction;
import org.neo4j.io.fs.WritableChannel;
import org.neo4j.lock.LockService;
import org.neo4j.lock.LockType;
import org.neo4j.memory.HeapEstimator;
import org.neo4j.memory.MemoryTracker;
import org.neo4j.storageengine.api.RelationshipDirection;
import org.neo4j.storageengine.api.TransactionApplicationMode;
import org.neo4j.string.Mask;

/**
 * Creates, updates, deletes sparse and dense relationships for the nodeId.
 */
public class RelationshipsCommand extends X1XdCommand {
    /**
     * Shallow heap size of one instance only; the lists and arrays it references are not included.
     */
    public static final long SHALLOW_SIZE = HeapEstimator.shallowSizeOfInstance(RelationshipsCommand.class);

    /**
     * Sparse index changes and deletes; stays null until setIndexData is called, and toString
     * prints it only when it is non-null.
     */
    public IndexData sparseIndexData;
    /**
     * Type lists that are only compared, hashed and carried here; in equals a null list and an
     * empty list count as equal.
     */
    HeapTrackingIntArrayList createdSparseOutgoingTypes;
    HeapTrackingIntArrayList deletedSparseOutgoingTypes;
    /**
     * IdMap entries printed by toString as deleted and created mapped relationship ids; null and
     * empty are equal in equals.
     */
    HeapTrackingArrayList<IdMap> deletedSparseIdMaps;
    HeapTrackingArrayList<IdMap> createdSparseIdMaps;
    /**
     * Huge relationship id lists, each null until its add method first runs, so null means that
     * nothing was recorded.
     */
    HeapTrackingLongArrayList createdHugeRelationships;
    HeapTrackingLongArrayList deletedHugeRelationships;
    /**
     * Dense relationship entries printed one per line by toString; with denseEdge they decide
     * hasDenseChanges.
     */
    public HeapTrackingArrayList<DenseRelationship> denseRelationships;

    /**
     * Shown as a trailing " D" in toString, and on its own makes hasDenseChanges true even when
     * the dense list is null or empty.
     */
    boolean denseEdge;

    /**
     * Links a relationship id to the other node and the type; the record's generated equals and
     * toString are used for comparison and printing.
     */
    public static record IdMap(long relationshipId, long otherNodeId, int type) {

    }

    public RelationshipsCommand(
            BlockCommandSerialization serialization, long nodeId, BlockCommand.Mode mode, MemoryTracker memoryTracker) {
        super(serialization, nodeId, mode, memoryTracker);
    }

    public boolean isDenseEdge() {
        return denseEdge;
    }

    /**
     * Stored through the inherited huge-entity property handling, so toString prints it in the
     * huge entity property section.
     */
    void addHugeRelationshipProperty(
            long relationshipId, int key, byte[] beforeValue, byte[] afterValue) {
        addHugeEntityProperty(relationshipId, key, beforeValue, afterValue);
    }

    /**
     * Allocates the list on first use against the command's memory tracker; a repeated id is
     * appended again, not merged.
     */
    void addCreatedHugeRelationship(long relationshipId) {
        if (createdHugeRelationships == null) {
            createdHugeRelationships = HeapTrackingLongArrayList.newLongArrayList(memoryTracker);
        }
        createdHugeRelationships.add(relationshipId);
    }

    /**
     * Same lazy allocation as the created list; without it the null list would mean nothing was
     * deleted.
     */
    void addDeletedHugeRelationship(long relationshipId) {
        if (deletedHugeRelationships == null) {
            deletedHugeRelationships = HeapTrackingLongArrayList.newLongArrayList(memoryTracker);
        }
        deletedHugeRelationships.add(relationshipId);
    }

    /**
     * Builds a multi-line description in a fixed order: header, x1/xd data, decoded sparse
     * relationships, non-inline values, dense relationships, huge properties, sparse index data,
     * then the created and deleted id maps; mask is applied to every property value.
     */
    @Override
    public String toString(Mask mask) {
        var builder = new StringBuilder(format("%s relationships for node[%d]%s", mode, nodeId, denseEdge ? " D" : ""));
        appendX1XdToStringIfPresent(builder, mask);
        appendLogicalXContents(builder, mask);
        appendNonInlineValuesToString(builder, mask);

        if (denseRelationships != null && !denseRelationships.isEmpty()) {
            builder.append("\n  Dense relationships: {");
            for (DenseRelationship rel : denseRelationships) {
                // Properties are decoded only when they are stored inline in data; offloaded or
                // missing data prints no property text.
                String properties = (!rel.propertiesOffloaded && rel.data != null)
                        ? logicalProperties(BlockByteBuffer.wrap(rel.data), mask)
                        : "";
                // Uses the full relationship id rebuilt from the compact id and this command's
                // nodeId, not the stored compact id.
                String relToString = format(
                        "[%s %s%s]",
                        rel.mode,
                        relationshipDataToString(rel.type, rel.outgoing, rel.otherNodeId, rel.relationshipId(nodeId)),
                        !properties.isEmpty() ? " " + properties : "");
                builder.append(format("%n    %s", relToString));
            }
            builder.append("\n  }");
        }
        appendHugeEntityPropertiesToString(builder, mask);

        // Index data is printed with its own mask-aware toString so that property values in
        // changes and deletes are filtered too.
        if (sparseIndexData != null) {
            builder.append("\n  Sparse index data:");
            builder.append(format("%n    %s", sparseIndexData.toString(mask)));
            builder.append("\n");
        }

        if (createdSparseIdMaps != null && !createdSparseIdMaps.isEmpty()) {
            builder.append("\n  Created mapped relationship ids: [");
            for (IdMap r : createdSparseIdMaps) {
                builder.append(format("%n    %s", r.toString()));
            }
            builder.append("\n  ]");
        }

        if (deletedSparseIdMaps != null && !deletedSparseIdMaps.isEmpty()) {
            builder.append("\n  Deleted mapped relationship ids: [");
            for (IdMap r : deletedSparseIdMaps) {
                builder.append(format("%n    %s", r.toString()));
            }
            builder.append("\n  ]");
        }

        return builder.toString();
    }

    /**
     * Decodes the sparse relationships held in x1/xd and appends each as "{type/direction/other
     * node/id properties}". An X1Record is built only when x1 is present; when the loaded data
     * yields no sparse types buffer, nothing is appended.
     */
    private void appendLogicalXContents(StringBuilder builder, Mask mask) {
        NodeRelsFormat.Reader nodeRelsReader = NodeRelsFormat.restrictedSparseRelationshipsReader();
        X1Record x1Record = x1 != null ? X1Record.fromData(nodeId, BlockFormatVersion.V1, x1, xd) : null;
        nodeRelsReader.initialize(x1Record, xd);
        BlockByteBuffer buffer = nodeRelsReader.getSparseTypesBufferFromLoaded();

        if (buffer != null) {
            builder.append(String.format("%n  X-Relationships:"));
            SparseRelationshipsFormat.Reader reader = new SparseRelationshipsFormat.Reader();
            // The whole remaining buffer is handed to the reader as the length of the sparse data.
            reader.initialize(buffer, nodeId, buffer.remaining());
            // The outer loop walks one group per relationship type; the inner loop walks that
            // type's relationships, each with its own properties buffer.
            while (reader.nextGroup()) {
                int type = reader.currentType();
                while (reader.nextRelationship()) {
                    boolean outgoing = reader.currentDirection().matches(Direction.OUTGOING);
                    long otherNodeId = reader.currentOtherNodeId();
                    long relationshipId = reader.currentRelationshipId();

                    builder.append(
                            String.format("{%s", relationshipDataToString(type, outgoing, otherNodeId, relationshipId)));
                    String properties = logicalProperties(reader.currentPropertiesBuffer(), mask);
                    if (!properties.isEmpty()) {
                        builder.append(String.format(" %s", properties));
                    }
                    builder.append("}");
                }
            }
        }
    }

    /**
     * Passes this command to the dispatcher's relationship handler and always returns false,
     * whatever the handler does.
     */
    @Override
    public boolean accept(BlockCommand.Dispatcher applier) throws IOException {
        applier.handle(this);
        return false;
    }

    /**
     * True for any CREATE or DELETE even with no x1/xd data, or whenever any after or before x1/xd
     * data is present.
     */
    public boolean hasSparseChanges() {
        return mode == BlockCommand.Mode.CREATE
                || mode == BlockCommand.Mode.DELETE
                || x1 != null
                || xd != null
                || x1Before != null
                || xdBefore != null;
    }

    /**
     * Looks only at the after-state data (x1, xd), in addition to CREATE and DELETE.
     */
    public boolean hasForwardSparseChanges() {
        return mode == BlockCommand.Mode.CREATE || mode == BlockCommand.Mode.DELETE || x1 != null || xd != null;
    }

    /**
     * Looks only at the before-state data (x1Before, xdBefore), in addition to CREATE and DELETE.
     */
    public boolean hasReverseSparseChanges() {
        return mode == BlockCommand.Mode.CREATE
                || mode == BlockCommand.Mode.DELETE
                || x1Before != null
                || xdBefore != null;
    }

    public boolean hasDenseChanges() {
        return (denseRelationships != null && !denseRelationships.isEmpty()) || denseEdge;
    }

    /**
     * Writing is delegated entirely to the serialization passed to the constructor, which reads
     * the fields directly.
     */
    @Override
    public void serialize(WritableChannel channel) throws IOException {
        serialization.writeRelationshipsCommand(channel, this);
    }

    void setIndexData(IndexData sparseIndexData) {
        this.sparseIndexData = sparseIndexData;
    }

    /**
     * Requires the exact same class, then the inherited fields from X1XdCommand, then the
     * relationship data compared by relationshipDataEquals.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        RelationshipsCommand that = (RelationshipsCommand) o;
        return super.equals(o) && relationshipDataEquals(that);
    }

    /**
     * Treats null and empty as the same value before falling back to equals: (null, []) gives
     * true, ([], [x]) gives false, and ([x], [x]) goes to a.equals(b).
     */
    private static boolean nullSafeCollectionEquals(Collection<?> a, Collection<?> b) {
        boolean aEmpty = a == null || a.isEmpty();
        boolean bEmpty = b == null || b.isEmpty();
        if (aEmpty && bEmpty) {
            return true;
        }
        if (aEmpty != bEmpty) {
            return false;
        }
        return a.equals(b);
    }

    /**
     * Compares all relationship data; the sparse type lists use the same empty-equals-null rule,
     * written inline. For example, null against an empty list is equal, while null against [3] is
     * not, because the second branch needs this side non-null. The huge relationship lists use
     * Objects.equals, so there null and an empty list differ.
     */
    private boolean relationshipDataEquals(RelationshipsCommand that) {
        return Objects.equals(sparseIndexData, that.sparseIndexData)
                &&
                // Special cased to ignore empty
                ((createdSparseOutgoingTypes == null || createdSparseOutgoingTypes.isEmpty())
                                && (that.createdSparseOutgoingTypes == null || that.createdSparseOutgoingTypes.isEmpty())
                        || (createdSparseOutgoingTypes != null
                                && createdSparseOutgoingTypes.equals(that.createdSparseOutgoingTypes)))
                &&
                // Special cased to ignore empty
                ((deletedSparseOutgoingTypes == null || deletedSparseOutgoingTypes.isEmpty())
                                && (that.deletedSparseOutgoingTypes == null || that.deletedSparseOutgoingTypes.isEmpty())
                        || (deletedSparseOutgoingTypes != null
                                && deletedSparseOutgoingTypes.equals(that.deletedSparseOutgoingTypes)))
                && nullSafeCollectionEquals(createdSparseIdMaps, that.createdSparseIdMaps)
                && nullSafeCollectionEquals(deletedSparseIdMaps, that.deletedSparseIdMaps)
                && denseEdge == that.denseEdge
                && nullSafeCollectionEquals(denseRelationships, that.denseRelationships)
                && Objects.equals(createdHugeRelationships, that.createdHugeRelationships)
                && Objects.equals(deletedHugeRelationships, that.deletedHugeRelationships);
    }

    /**
     * Same checks as equals, except that the inherited part uses the superclass's
     * equalsDisregardingFutureParts.
     */
    @Override
    public boolean equalsDisregardingFutureParts(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        RelationshipsCommand that = (RelationshipsCommand) o;
        return super.equalsDisregardingFutureParts(o) && relationshipDataEquals(that);
    }

    /**
     * Hashes the same fields that equals compares, with the inherited hash as the first component.
     */
    @Override
    public int hashCode() {
        return Objects.hash(
                super.hashCode(),
                sparseIndexData,
                createdSparseOutgoingTypes == null || createdSparseOutgoingTypes.isEmpty() ? null : createdSparseOutgoingTypes,
                deletedSparseOutgoingTypes == null || deletedSparseOutgoingTypes.isEmpty() ? null : deletedSparseOutgoingTypes,
                createdSparseIdMaps == null || createdSparseIdMaps.isEmpty() ? null : createdSparseIdMaps,
                deletedSparseIdMaps == null || deletedSparseIdMaps.isEmpty() ? null : deletedSparseIdMaps,
                denseEdge,
                denseRelationships == null || denseRelationships.isEmpty() ? null : denseRelationships,
                createdHugeRelationships,
                deletedHugeRelationships);
    }

    /**
     * Takes a shared schema boundary lock for relationships first, then the locks for x1/xd and
     * non-inline values through the inherited helper.
     */
    @Override
    void lockForParallelRecovery(LockService.Client lockService, TransactionApplicationMode mode) {
        takeSchemaBoundaryLockForRecovery(lockService, EntityType.RELATIONSHIP, LockType.SHARED);
        lockX1XDAndNonInlineValues(lockService, 1);
    }

    /**
     * Sparse index changes and deletes, kept in the order they were recorded; updated and deleted
     * append to the lists and never replace earlier entries.
     */
    static class IndexData {
        FastList<Change> changes = new FastList<>();
        FastList<Delete> deletes = new FastList<>();

        /**
         * An index change for the relationship at the given index position. Its equals compares
         * arrays by content and counts a null unchangedKeys array equal to an empty one.
         */
        record Change(int index, byte[] values, int[] unchangedKeys) implements Mask.Maskable {

            @Override
            public boolean equals(Object o) {
                if (o != null && o.getClass() == this.getClass()) {
                    Change that = (Change) o;
                    return this.index == that.index
                            && Arrays.equals(values, that.values)
                            && (ArrayUtils.isEmpty(unchangedKeys) && ArrayUtils.isEmpty(that.unchangedKeys)
                                    || Arrays.equals(unchangedKeys, that.unchangedKeys));
                } else {
                    return false;
                }
            }

            @Override
            public int hashCode() {
                return Objects.hash(
                        index,
                        Arrays.hashCode(values),
                        ArrayUtils.isEmpty(unchangedKeys) ? 0 : Arrays.hashCode(unchangedKeys));
            }

            /**
             * True when there are neither before-values nor unchanged keys; null and zero-length
             * arrays both count as absent.
             */
            boolean isAdding() {
                return (values == null || values.length == 0) && (unchangedKeys == null || unchangedKeys.length == 0);
            }

            @Override
            public String toString() {
                return toString(Mask.NO);
            }

            @Override
            public String toString(Mask mask) {
                // Only the values are passed through the mask; the index and the unchanged keys
                // are printed as they are.
                return format(
                        "Change[index=%d, values=%s, unchangedKeys=%s]",
                        index, mask.filter(Arrays.toString(values)), Arrays.toString(unchangedKeys));
            }
        }

        /**
         * A deleted sparse relationship identified by type, other node and compact id, with its
         * property bytes. The arrays are compared by content, and null values is not treated as
         * equal to empty here.
         */
        record Delete(int type, long otherNodeId, long compactRelationshipId, byte[] values)
                implements Comparable<Delete>, Mask.Maskable {

            @Override
            public boolean equals(Object o) {
                if (o != null && o.getClass() == this.getClass()) {
                    Delete that = (Delete) o;
                    return this.type == that.type
                            && this.otherNodeId == that.otherNodeId
                            && this.compactRelationshipId == that.compactRelationshipId
                            && Arrays.equals(values, that.values);
                } else {
                    return false;
                }
            }

            @Override
            public int hashCode() {
                return Objects.hash(type, otherNodeId, compactRelationshipId, Arrays.hashCode(values));
            }

            @Override
            public String toString() {
                return toString(Mask.NO);
            }

            @Override
            public String toString(Mask mask) {
                return format(
                        "Delete[type=%d, otherNodeId=%d, compactRelationshipId=%d, values=%s]",
                        type, otherNodeId, compactRelationshipId, mask.filter(Arrays.toString(values)));
            }

            /**
             * Orders by type, then other node id, then compact relationship id, so (type 2, node
             * 9) sorts before (type 3, node 1) because the type is compared first.
             */
            @Override
            public int compareTo(Delete that) {
                int comparison = Integer.compare(this.type, that.type);
                if (comparison != 0) {
                    return comparison;
                }
                comparison = Long.compare(this.otherNodeId, that.otherNodeId);
                if (comparison != 0) {
                    return comparison;
                }
                return Long.compare(this.compactRelationshipId, that.compactRelationshipId);
            }
        }

        /**
         * Returns the new change so the caller can keep a handle on the entry it just appended.
         */
        IndexData.Change updated(int index, byte[] properties, int[] unchangedKeys) {
            IndexData.Change change = new IndexData.Change(index, properties, unchangedKeys);
            changes.add(change);
            return change;
        }

        void deleted(int type, long otherNodeId, long compactRelationshipId, byte[] properties) {
            IndexData.Delete delete = new IndexData.Delete(type, otherNodeId, compactRelationshipId, properties);
            deletes.add(delete);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            IndexData that = (IndexData) o;
            return Objects.equals(changes, that.changes) && Objects.equals(deletes, that.deletes);
        }

        @Override
        public int hashCode() {
            return Objects.hash(changes, deletes);
        }

        @Override
        public String toString() {
            return toString(Mask.NO);
        }

        /**
         * Appends all changes and then all deletes to the same builder through the mask, with no
         * separator between the two lists.
         */
        public String toString(Mask mask) {
            StringBuilder builder = new StringBuilder();
            mask.append(builder, changes);
            mask.append(builder, deletes);
            return builder.toString();
        }
    }

    /**
     * One dense relationship change seen from the command's node: its identity (type, other node,
     * compact id, direction), the mode, the after and before property bytes with their offload
     * flags, and optional index data.
     */
    public static class DenseRelationship implements Comparable<DenseRelationship> {
        private static final long SHALLOW_SIZE = HeapEstimator.shallowSizeOfInstance(DenseRelationship.class);
        /**
         * Shallow size of the nested index data record, added in heapMemorySize only when
         * indexData is set.
         */
        private static final long INDEX_DATA_SHALLOW_SIZE = HeapEstimator.shallowSizeOfInstance(IndexData.class);
        public final int type;
        public final long otherNodeId;
        public final long compactRelationshipId;
        public final boolean outgoing;
        public final BlockCommand.Mode mode;
        /**
         * Can be true only for a CREATE, which the constructor asserts.
         */
        public final boolean movedFromSparse;
        public final byte[] data;
        /**
         * When true, data is not decoded as inline properties by the command's toString.
         */
        public final boolean propertiesOffloaded;
        // may be null (not written)
        public final byte[] beforeData;
        public final boolean beforePropertiesOffloaded;
        /**
         * Optional before-values and unchanged keys; null means none were recorded.
         */
        private final IndexData indexData;

        /**
         * Index data for a dense relationship: the before-values and the unchanged property keys.
         */
        record IndexData(byte[] beforeValues, int[] unchangedKeys) {

            @Override
            public boolean equals(Object o) {
                if (o != null && o.getClass() == this.getClass()) {
                    IndexData that = (IndexData) o;
                    // Before-values must match by content; unchanged keys also match when both are
                    // null or empty.
                    return Arrays.equals(beforeValues, that.beforeValues)
                            && (ArrayUtils.isEmpty(unchangedKeys) && ArrayUtils.isEmpty(that.unchangedKeys)
                                    || Arrays.equals(unchangedKeys, that.unchangedKeys));
                } else {
                    return false;
                }
            }

            @Override
            public int hashCode() {
                return Objects.hash(
                        Arrays.hashCode(beforeValues),
                        ArrayUtils.isEmpty(unchangedKeys) ? 0 : Arrays.hashCode(unchangedKeys));
            }

            /**
             * True when there are neither before-values nor unchanged keys; null and zero-length
             * arrays both count as absent.
             */
            public boolean isAdding() {
                return (beforeValues == null || beforeValues.length == 0)
                        && (unchangedKeys == null || unchangedKeys.length == 0);
            }

            @Override
            public String toString() {
                return toString(Mask.NO);
            }

            /**
             * Prints at most the first 100 before-value bytes: a 150-byte array shows bytes 0 to
             * 99 followed by "...", and a 40-byte array shows all 40 with no suffix.
             */
            public String toString(Mask mask) {
                int MAX = 100;
                String beforeValuesString = beforeValues != null
                        ? Arrays.toString(Arrays.copyOf(beforeValues, min(MAX, beforeValues.length)))
                        : "null";
                if (beforeValues != null && beforeValues.length > MAX) {
                    beforeValuesString += "...";
                }
                String unchangedKeysString = unchangedKeys != null ? Arrays.toString(unchangedKeys) : "null";
                return format("beforeValues: %s, unchangedKeys: %s", mask.filter(beforeValuesString), unchangedKeysString);
            }
        }

        DenseRelationship(
                int type,
                long otherNodeId,
                long compactRelationshipId,
                boolean outgoing,
                BlockCommand.Mode mode,
                boolean movedFromSparse,
                byte[] data,
                boolean propertiesOffloaded,
                byte[] beforeData,
                boolean beforePropertiesOffloaded, IndexData indexData) {
            // A moved-from-sparse entry must be a creation; this is only checked when assertions
            // are enabled.
            assert !movedFromSparse || mode == BlockCommand.Mode.CREATE;
            this.type = type;
            this.otherNodeId = otherNodeId;
            this.compactRelationshipId = compactRelationshipId;
            this.outgoing = outgoing;
            this.mode = mode;
            this.movedFromSparse = movedFromSparse;
            this.data = data;
            this.propertiesOffloaded = propertiesOffloaded;
            this.beforeData = beforeData;
            this.beforePropertiesOffloaded = beforePropertiesOffloaded;
            this.indexData = indexData;
        }

        /**
         *
         * @param nodeId the node the direction is seen from
         * @return direction relative to the nodeId
         */
        public RelationshipDirection direction(long nodeId) {
            // Derived from the outgoing flag together with both node ids, so the same entry can
            // give a different direction when seen from another node.
            return directionOf(outgoing, nodeId, otherNodeId);
        }

        /**
         * A null data array and an empty one count as equal, but beforeData must match exactly, so
         * null and empty beforeData differ.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            DenseRelationship that = (DenseRelationship) o;

            return type == that.type
                    && otherNodeId == that.otherNodeId
                    && compactRelationshipId == that.compactRelationshipId
                    && outgoing == that.outgoing
                    && mode == that.mode
                    && movedFromSparse == that.movedFromSparse
                    && (ArrayUtils.isEmpty(data) && ArrayUtils.isEmpty(that.data) || Arrays.equals(data, that.data))
                    && propertiesOffloaded == that.propertiesOffloaded
                    && Arrays.equals(beforeData, that.beforeData)
                    && beforePropertiesOffloaded == that.beforePropertiesOffloaded
                    && Objects.equals(indexData, that.indexData);
        }

        @Override
        public int hashCode() {
            // Uses a subset of the fields in equals: the offload flags are left out, which is
            // allowed because equal objects still share them.
            return Objects.hash(
                    type,
                    otherNodeId,
                    compactRelationshipId,
                    outgoing,
                    mode,
                    movedFromSparse,
                    ArrayUtils.isEmpty(data) ? 0 : Arrays.hashCode(data),
                    Arrays.hashCode(beforeData),
                    indexData);
        }

        /**
         * Orders by type only, so two entries of the same type compare as 0 even when their other
         * fields differ.
         */
        @Override
        public int compareTo(DenseRelationship that) {
            return Integer.compare(this.type, that.type);
        }

        @Override
        public String toString() {
            return toString(Mask.NO);
        }

        /**
         * Prints the mode, "moved" when moved from sparse, the relationship data, the compact id
         * and the offload markers. Before-data shows only its length, and the index data is
         * printed through its unmasked toString.
         */
        public String toString(Mask mask) {
            return format(
                    "%s%s %s %d%s%s%s",
                    mode,
                    movedFromSparse ? " moved" : "",
                    relationshipDataToString(type, outgoing, otherNodeId),
                    compactRelationshipId,
                    propertiesOffloaded ? " offloaded " : " ",
                    beforeData != null
                            ? "before:" + beforeData.length + (beforePropertiesOffloaded ? " offloaded " : " ")
                            : "",
                    indexData != null ? indexData.toString() : "");
        }

        public IndexData getIndexData() {
            return indexData;
        }

        /**
         * Rebuilds the full relationship id from the compact id, using this node, the other node,
         * the type and the direction.
         */
        long relationshipId(long nodeId) {
            return RelationshipId.fromCompact(compactRelationshipId, nodeId, otherNodeId, type, outgoing);
        }

        /**
         * Always counts the shallow instance size, plus the index data record size when indexData
         * is set. With includeDeepState it also adds the non-empty arrays; for example, data of 20
         * bytes with no beforeData or indexData gives SHALLOW_SIZE plus sizeOf of the 20-byte
         * array.
         */
        long heapMemorySize(boolean includeDeepState) {
            long size = SHALLOW_SIZE;

            if (includeDeepState) {
                if (data != null && data.length > 0) {
                    size += HeapEstimator.sizeOf(data);
                }
                if (beforeData != null && beforeData.length > 0) {
                    size += HeapEstimator.sizeOf(beforeData);
                }
            }

            if (indexData != null) {
                size += INDEX_DATA_SHALLOW_SIZE;
                if (includeDeepState) {
                    if (indexData.beforeValues != null && indexData.beforeValues.length > 0) {
                        size += HeapEstimator.sizeOf(indexData.beforeValues);
                    }
                    if (indexData.unchangedKeys != null && indexData.unchangedKeys.length > 0) {
                        size += HeapEstimator.sizeOf(indexData.unchangedKeys);
                    }
                }
            }

            return size;
        }
    }
}
