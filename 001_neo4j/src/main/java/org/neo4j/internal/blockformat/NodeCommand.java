/*
 * Holds one node's change as a block-format command, adding node-only state to the X1XdCommand
 * data it inherits. In UPDATE mode it records whether labels and properties changed; in other
 * modes both count as changed. It also carries huge-label and huge-property flags, the label
 * arrays held outside the record, and an optional IndexData with the node's before-state.
 * removedAndAddedLabels derives the label diff either from the huge arrays or by decoding the
 * before labels from IndexData and the after labels from the command's own x1 and xd bytes.
 * Writing, dispatch and recovery locking are handed to the serialization, the dispatcher and the
 * inherited lock helpers.
 */
package org.neo4j.internal.blockformat;

import java.io.IOException;
import java.util.Arrays;
import java.util.Objects;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.neo4j.collection.PrimitiveArrays;
import org.neo4j.collection.trackable.HeapTrackingArrayList;
import org.neo4j.common.EntityType;
import org.neo4j.io.fs.WritableChannel;
import org.neo4j.lock.LockService;
import org.neo4j.lock.LockType;
import org.neo4j.memory.HeapEstimator;
import org.neo4j.memory.MemoryTracker;
import org.neo4j.storageengine.api.TransactionApplicationMode;
import org.neo4j.string.Mask;

public class NodeCommand extends X1XdCommand {
    public static final long SHALLOW_SIZE = HeapEstimator.shallowSizeOfInstance(NodeCommand.class);
    /**
     * Only set through setPropertiesChanged; read through propertiesChanged(), which ignores it
     * outside UPDATE mode.
     */
    boolean propertiesChanged;
    boolean labelsChanged;
    public IndexData indexData;
    /**
     * The had/has pairs give the state before and after this command; toString reports only a
     * change from false to true.
     */
    boolean hadHugeProperties;
    boolean hasHugeProperties;
    boolean hadHugeLabels;
    boolean hasHugeLabels;
    /**
     * Set by reference through addHugeLabels and removeHugeLabels, with no copy made.
     */
    int[] addedHugeLabels;
    int[] removedHugeLabels;

    public static class IndexData {
        static final long SHALLOW_SIZE = HeapEstimator.shallowSizeOfInstance(IndexData.class);
        byte[] valuesBefore;
        byte[] labelsBefore;
        int[] unchangedProperties;

        /**
         * toString leaves the indexData line out when this is true.
         */
        boolean isEmpty() {
            return valuesBefore == null && labelsBefore == null && unchangedProperties == null;
        }

        @Override
        public String toString() {
            return toString(Mask.NO);
        }

        /**
         * Only the before-values pass through the mask filter; the label bytes and unchanged
         * property keys are always printed as they are.
         */
        public String toString(Mask mask) {
            return String.format(
                    "IndexData[properties %s, labels %s, unchanged properties %s]",
                    mask.filter(Arrays.toString(valuesBefore)),
                    Arrays.toString(labelsBefore),
                    Arrays.toString(unchangedProperties));
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            IndexData indexData = (IndexData) o;
            return Arrays.equals(valuesBefore, indexData.valuesBefore)
                    && Arrays.equals(labelsBefore, indexData.labelsBefore)
                    && (ArrayUtils.isEmpty(unchangedProperties) && ArrayUtils.isEmpty(indexData.unchangedProperties)
                            || Arrays.equals(unchangedProperties, indexData.unchangedProperties));
        }

        @Override
        public int hashCode() {
            return Objects.hash(
                    Arrays.hashCode(valuesBefore),
                    Arrays.hashCode(labelsBefore),
                    ArrayUtils.isEmpty(unchangedProperties) ? 0 : Arrays.hashCode(unchangedProperties));
        }
    }

    public NodeCommand(
            BlockCommandSerialization serialization, long nodeId, Mode mode, MemoryTracker memoryTracker) {
        super(serialization, nodeId, mode, memoryTracker);
    }

    void addHugeNodeProperty(int key, byte[] beforeValue, byte[] afterValue) {
        // Uses this command's node id as the entity key.
        addHugeEntityProperty(nodeId, key, beforeValue, afterValue);
    }

    void clearBigValueAndVectorRecords() {
        // Try-with-resources skips null resources and closes every non-null list even if another
        // close throws; the finally block then clears the fields so no closed list can be reached
        // again.
        try (HeapTrackingArrayList<BigPropertyValueRecord> createdBigValue = createdBigValueRecords;
                HeapTrackingArrayList<BigPropertyValueRecord> deletedBigValue = deletedBigValueRecords;
                HeapTrackingArrayList<VectorPropertyValueRecord> createdVectorValue = createdVectorValueRecords;
                HeapTrackingArrayList<VectorPropertyValueRecord> deletedVectorValue = deletedVectorValueRecords) {
            // closing the lists is all that is needed
        } finally {
            createdBigValueRecords = null;
            deletedBigValueRecords = null;
            createdVectorValueRecords = null;
            deletedVectorValueRecords = null;
        }
    }

    void setPropertiesChanged() {
        // The mode check holds only when assertions are enabled; otherwise the flag is set in any
        // mode.
        assert mode == Mode.UPDATE;
        propertiesChanged = true;
    }

    void setLabelsChanged() {
        assert mode == Mode.UPDATE;
        labelsChanged = true;
    }

    /**
     * Returns whether {@link #setLabelsChanged()} was called; always {@code true} for commands that are not updates.
     */
    boolean labelsChanged() {
        return mode != Mode.UPDATE || labelsChanged;
    }

    /**
     * Returns whether {@link #setPropertiesChanged()} was called; always {@code true} for commands that are not updates.
     */
    boolean propertiesChanged() {
        return mode != Mode.UPDATE || propertiesChanged;
    }

    void addHugeLabels(int[] labels) {
        this.addedHugeLabels = labels;
    }

    int[] addedHugeLabels() {
        return addedHugeLabels;
    }

    void removeHugeLabels(int[] labels) {
        this.removedHugeLabels = labels;
    }

    /**
     * Calculates the labels removed and added by this command, as a pair of (removed, added).
     */
    public Pair<int[], int[]> removedAndAddedLabels() {
        // An update that never touched labels reports no changes without decoding anything.
        if (!labelsChanged()) {
            return Pair.of(ArrayUtils.EMPTY_INT_ARRAY, ArrayUtils.EMPTY_INT_ARRAY);
        }

        int[] removed;
        int[] added;
        // When labels were huge before, the stored huge arrays already hold the diff and are
        // returned as is.
        if (hadHugeLabels) {
            removed = removedHugeLabels;
            added = addedHugeLabels;
        } else {
            int[] beforeLabels;
            // Before labels come only from IndexData; without them beforeLabels stays null.
            if (indexData != null && indexData.labelsBefore != null) {
                beforeLabels = new LabelsFormat.Reader().labels(indexData.labelsBefore);
            } else {
                beforeLabels = null;
            }
            int[] afterLabels = null;
            // After labels come from the huge array if labels are now huge, otherwise they are
            // decoded from this command's record data.
            if (hasHugeLabels) {
                afterLabels = addedHugeLabels;
            } else {
                NodeFormat.Reader nodeReader = new NodeFormat.Reader();
                nodeReader.initialize(x1Record(), xd);
                BlockByteBuffer labelsBuffer = nodeReader.labelsBuffer();
                if (labelsBuffer != null) {
                    afterLabels = new LabelsFormat.Reader().labels(labelsBuffer);
                }
            }
            // Added is the after set less the before set, and removed the reverse, so a label on
            // both sides appears in neither.
            added = PrimitiveArrays.subtract(afterLabels, beforeLabels);
            removed = PrimitiveArrays.subtract(beforeLabels, afterLabels);
        }
        // Null results become empty arrays, so callers never receive null.
        return Pair.of(
                removed != null ? removed : ArrayUtils.EMPTY_INT_ARRAY, added != null ? added : ArrayUtils.EMPTY_INT_ARRAY);
    }

    private X1Record x1Record() {
        // With no x1 bytes this yields null, which the node reader is then initialised with.
        return x1 != null ? X1Record.fromData(nodeId, BlockFormatVersion.V1, x1, xd) : null;
    }

    @Override
    public boolean accept(Dispatcher batch) throws IOException {
        batch.handle(this);
        // Every node command goes to the dispatcher's node handler, and the method always returns
        // false.
        return false;
    }

    @Override
    public String toString(Mask mask) {
        // A command that is not an update always shows "LP", because both accessors return true
        // for it.
        String changeMarksString = (labelsChanged() ? "L" : "") + (propertiesChanged() ? "P" : "");
        StringBuilder result = new StringBuilder(String.format(
                "%s node[%d]: changeMarks:%s",
                mode, nodeId, changeMarksString));
        appendX1XdToStringIfPresent(result, mask);
        appendLogicalXContents(result, mask);
        appendNonInlineValuesToString(result, mask);
        if (!hadHugeProperties && hasHugeProperties) {
            result.append(String.format("%n  properties became huge"));
        }
        if (!hadHugeLabels && hasHugeLabels) {
            result.append(String.format("%n  labels became huge"));
        }
        appendHugeEntityPropertiesToString(result, mask);
        if (indexData != null && !indexData.isEmpty()) {
            result.append(String.format("%n  indexData: %s", indexData.toString(mask)));
        }

        return result.toString();
    }

    private void appendLogicalXContents(StringBuilder result, Mask mask) {
        NodeFormat.Reader reader = new NodeFormat.Reader();
        // Builds the record the same way as x1Record(), so the printed labels match what
        // removedAndAddedLabels decodes.
        X1Record x1Record = x1 != null ? X1Record.fromData(nodeId, BlockFormatVersion.V1, x1, xd) : null;
        reader.initialize(x1Record, xd);
        BlockByteBuffer labelsBuffer = reader.labelsBuffer();
        if (labelsBuffer != null) {
            result.append(
                    String.format("%n  X-Labels:%s", Arrays.toString(new LabelsFormat.Reader().labels(labelsBuffer))));
            // The diff is printed only when before labels exist, though it may come from the huge
            // arrays if labels were huge before.
            if (indexData != null && indexData.labelsBefore != null) {
                Pair<int[], int[]> labelChanges = removedAndAddedLabels();
                result.append(
                        String.format(" +%s -%s", Arrays.toString(labelChanges.getRight()), Arrays.toString(labelChanges.getLeft())));
            }
        }

        BlockByteBuffer propertiesBuffer = reader.propertiesBuffer();
        if (propertiesBuffer != null) {
            result.append(String.format("%n  X-Properties:%s", logicalProperties(propertiesBuffer, mask)));
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // The inherited state must match before the node-specific fields are compared.
        if (!super.equals(o)) return false;

        NodeCommand that = (NodeCommand) o;
        return nodeDataEquals(that);
    }

    private boolean nodeDataEquals(NodeCommand that) {
        // The huge flags, the huge label arrays and hadHugeProperties are not part of equality.
        return propertiesChanged == that.propertiesChanged
                && labelsChanged == that.labelsChanged
                && Objects.equals(indexData, that.indexData);
    }

    @Override
    public boolean equalsDisregardingFutureParts(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Same check as equals, except that the inherited part is compared with the looser method.
        if (!super.equalsDisregardingFutureParts(o)) return false;

        NodeCommand that = (NodeCommand) o;
        return nodeDataEquals(that);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), propertiesChanged, labelsChanged, indexData);
    }

    @Override
    public void serialize(WritableChannel channel) throws IOException {
        // The channel layout is decided by the serialization object, not by this class.
        serialization.writeNodeCommand(channel, this);
    }

    public void setIndexData(IndexData indexData) {
        this.indexData = indexData;
    }

    @Override
    void lockForParallelRecovery(LockService.Client lockService, TransactionApplicationMode mode) {
        // The shared schema boundary lock is taken before the record and value locks, in that
        // order.
        takeSchemaBoundaryLockForRecovery(lockService, EntityType.NODE, LockType.SHARED);
        lockX1XDAndNonInlineValues(lockService, 0);
    }
}
