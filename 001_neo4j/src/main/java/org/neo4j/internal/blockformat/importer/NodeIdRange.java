/*
 * Works out how to split node ids [0, nodeHighId) into contiguous ranges of equal size, and maps
 * node ids to a range and to offsets within it. Factories derive the range count from an explicit
 * count, a fixed range size, the page cache size, or off-heap and JVM heap budgets. All except
 * fromRangeSize go through fromNumRangesAndHighId, which rounds the range size up and then
 * recounts ranges. Because of this, numRanges can come out lower than requested. Only the last
 * range may be shorter than numNodesPerRange.
 */
package org.neo4j.internal.blockformat.importer;

import org.eclipse.collections.impl.list.mutable.FastList;
import org.eclipse.collections.impl.list.mutable.primitive.IntArrayList;
import org.neo4j.batchimport.api.input.Estimates;
import org.neo4j.internal.batchimport.cache.idmapping.string.EncodingIdMapper;
import org.neo4j.internal.blockformat.MutableRelationships;
import org.neo4j.internal.blockformat.NodeCommand;
import org.neo4j.internal.blockformat.RelationshipsCommand;
import org.neo4j.internal.blockformat.Stores;
import org.neo4j.memory.HeapEstimator;
import org.neo4j.util.FeatureToggles;

/**
 * Splits the node id space into {@link #numRanges} ranges of {@link #numNodesPerRange} node ids each.
 * <p>
 * Range 0 contains node ids {@code [0, numNodesPerRange())}, range 1 contains
 * {@code [numNodesPerRange(), 2 * numNodesPerRange())}, etc. The last range ends at the node high id.
 * Factory methods:
 * <ul>
 *   <li>{@link #fromNumRanges}: caller specifies the desired number of ranges directly.</li>
 *   <li>{@link #fromRamBudget}: computes the number of ranges from the off-heap and JVM heap budgets.</li>
 *   <li>{@link #fromPageCacheSize}: computes the number of ranges from the page cache size.</li>
 * </ul>
 */
public class NodeIdRange {
    /* Maximum number of node id ranges to use for the import. */
    static final int MAX_NUM_RANGES =
            FeatureToggles.getInteger(NodeIdRange.class, "maxNumberOfRanges", 100);

    /**
     * With the default multiplier, fromRamBudget uses at least 8 ranges per worker, for example 32
     * ranges for 4 workers.
     */
    static final int MIN_RANGE_THRESHOLD_WORKER_MULTIPLIER =
            FeatureToggles.getInteger(NodeIdRange.class, "minRangeThresholdWorkerMultiplier", 8);
    /**
     * Upper bound on ranges in fromRamBudget, by default 32 per worker, for example 128 for 4
     * workers.
     */
    static final int MAX_RANGE_THRESHOLD_WORKER_MULTIPLIER =
            FeatureToggles.getInteger(NodeIdRange.class, "maxRangeThresholdWorkerMultiplier", 32);

    // Estimated heap sizes of objects held per node and per relationship during import.
    // Node commands
    static final long NODE_COMMAND_HEAP_SIZE = NodeCommand.SHALLOW_SIZE;
    // Relationship commands
    static final long RELATIONSHIP_COMMAND_HEAP_SIZE = RelationshipsCommand.SHALLOW_SIZE;
    /**
     * Shallow size of the MutableRelationships container kept per node.
     */
    static final long RELATIONSHIP_CONTAINER_HEAP_SIZE = HeapEstimator.shallowSizeOfInstance(MutableRelationships.class);
    /**
     * Covers two map entries' key and value, each modeled as a long plus a reference.
     */
    private static final long MAP_ENTRY_HEAP_SIZE = 2 * (Long.BYTES + HeapEstimator.OBJECT_REFERENCE_BYTES);
    /**
     * Fixed heap cost charged for every node: its node and relationships commands, the
     * relationship container, a FastList, two map entries, an IntArrayList and one array header.
     */
    static final long PER_NODE_HEAP_COST = NODE_COMMAND_HEAP_SIZE
            + RELATIONSHIP_COMMAND_HEAP_SIZE
            + RELATIONSHIP_CONTAINER_HEAP_SIZE
            + HeapEstimator.shallowSizeOfInstance(FastList.class)
            + 2 * MAP_ENTRY_HEAP_SIZE
            + HeapEstimator.shallowSizeOfInstance(IntArrayList.class)
            + HeapEstimator.ARRAY_HEADER_BYTES;
    /**
     * Fixed heap cost per relationship: its shallow size, two references and one array header.
     */
    static final long PER_RELATIONSHIP_HEAP_COST = MutableRelationships.Relationship.SHALLOW_SIZE
            + 2 * HeapEstimator.OBJECT_REFERENCE_BYTES
            + HeapEstimator.ARRAY_HEADER_BYTES;

    /**
     * The number of ranges actually produced, which may be lower than the number requested.
     */
    private final int numRanges;
    /**
     * Size of every range except possibly the last one. It is 0 when nodeHighId is 0.
     */
    private final long numNodesPerRange;
    /**
     * Exclusive upper end of the last range.
     */
    private final long nodeHighId;

    private NodeIdRange(int numRanges, long numNodesPerRange, long nodeHighId) {
        this.numRanges = numRanges;
        this.numNodesPerRange = numNodesPerRange;
        this.nodeHighId = nodeHighId;
    }

    /**
     * Example: nodeHighId 10 with 6 requested gives a size of ceil(10/6)=2 and ceil(10/2)=5
     * ranges, not 6. With nodeHighId 0 the size is 0 and the requested count is kept.
     */
    private static NodeIdRange fromNumRangesAndHighId(int numRanges, long nodeHighId) {
        var numNodesPerRange = Math.ceilDiv(nodeHighId, numRanges);
        var actualNumRanges = numNodesPerRange > 0 ? (int) Math.ceilDiv(nodeHighId, numNodesPerRange) : numRanges;
        return new NodeIdRange(actualNumRanges, numNodesPerRange, nodeHighId);
    }

    /**
     * Factory method for when the desired range size is known beforehand.
     *
     * @param numNodesPerRange node number of nodes per range.
     * @param nodeHighId       max number of nodes to cover
     * @return a {@link NodeIdRange} with the given range size.
     */
    static NodeIdRange fromRangeSize(long numNodesPerRange, long nodeHighId) {
        if (nodeHighId <= 0) {
            return new NodeIdRange(1, 0, 0);
        }

        // Needs a positive numNodesPerRange. For example, a size of 4 and nodeHighId 10 give 3
        // ranges: [0,4), [4,8) and [8,10).
        var numRanges = (int) Math.ceilDiv(nodeHighId, numNodesPerRange);
        return new NodeIdRange(numRanges, numNodesPerRange, nodeHighId);
    }

    static NodeIdRange fromPageCacheSize(
            long pageCacheSize,
            long nodeHighId,
            long estimatedTotalRelationshipTempSize,
            int atLeastNumRanges,
            int payloadSize) {

        // Number of ranges needed for the node data to fit in the page cache
        var numPageCachePages = Math.max(1, pageCacheSize / payloadSize);
        // Assumes half of each cached page's node record units is available for node data.
        var numNodesThatFitInCache = numPageCachePages * Stores.DEFAULT_RECORD_SIZES.nodeRecordUnitSize() / 2;
        // Clamping to [atLeastNumRanges, MAX_NUM_RANGES] also narrows the long quotient to int.
        var numRangesByNodeData = Math.clamp(Math.ceilDiv(nodeHighId, numNodesThatFitInCache), atLeastNumRanges, MAX_NUM_RANGES);

        // Number of ranges needed for the temporary relationship data
        var numRangesByRelationshipData = Math.clamp(Math.ceilDiv(4 * estimatedTotalRelationshipTempSize, Math.max(1, pageCacheSize)), atLeastNumRanges, MAX_NUM_RANGES);

        // Add one extra range when more than one range is required.
        int numRangesNeeded = Math.max(numRangesByNodeData, numRangesByRelationshipData);
        int desiredNumRanges = numRangesNeeded + (numRangesNeeded > 1 ? 1 : 0);

        // Clamped again because the extra range can push the count past MAX_NUM_RANGES. For
        // example, atLeastNumRanges 4, with 10 ranges from nodes and 6 from relationships, gives
        // 11.
        var numRanges = Math.clamp(desiredNumRanges, atLeastNumRanges, MAX_NUM_RANGES);
        return NodeIdRange.fromNumRangesAndHighId(numRanges, nodeHighId);
    }

    /**
     * Factory method when target is to limit usage of off-heap memory.
     *
     * @param estimates  import estimates
     * @param offHeapMax max budget for off-heap (native) memory
     * @param jvmMaxMemory max budget for JVM heap memory
     * @param numIndexes number of property indexes
     * @return a {@link NodeIdRange} with the given number of ranges.
     */
    public static NodeIdRange fromRamBudget(
            Estimates estimates, long offHeapMax, long jvmMaxMemory, long numIndexes, int numWorkers, int numGroups) {
        // Only the estimates are used; nodeHighId of the result is the estimated node count.
        long numNodes = estimates.numberOfNodes();
        var numNodeProperties = estimates.numberOfNodeProperties();
        var sizeOfNodeProperties = estimates.sizeOfNodeProperties();

        var numRelationshipProperties = estimates.numberOfRelationshipProperties();
        var sizeOfRelationshipProperties = estimates.sizeOfRelationshipProperties();

        // With no nodes there is one range of size 0, and no budget check is made.
        if (numNodes <= 0) {
            return fromNumRangesUnchecked(numNodes, 1);
        }

        if (offHeapMax <= 0 && jvmMaxMemory <= 0) {
            throw new IllegalArgumentException(String.format(
                    "Cannot size node id ranges: neither off-heap (%d bytes) nor JVM heap (%d bytes) budget is positive. At least one must be configured.",
                    offHeapMax, jvmMaxMemory));
        }

        // Integer averages, set to 0 when there are no properties so that there is no division by
        // zero.
        var avgNodePropertyDiskSize = numNodeProperties > 0 ? sizeOfNodeProperties / numNodeProperties : 0;
        var avgRelPropertyDiskSize =
                numRelationshipProperties > 0 ? sizeOfRelationshipProperties / numRelationshipProperties : 0;
        // Caps each budget's range count. For example, 4 workers give 128.
        var maxRanges = MAX_RANGE_THRESHOLD_WORKER_MULTIPLIER * numWorkers;

        // Starting at 1 means a budget that is not configured (≤ 0) never raises the range count.
        int numRangesFromOffHeap = 1;
        int numRangesFromJvm = 1;

        if (offHeapMax > 0) {
            var numRangesForParallelWorkers = getNumRangesForParallelWorkers(numNodes, offHeapMax, numWorkers, numGroups);
            numRangesFromOffHeap = Math.clamp(numRangesForParallelWorkers, 1, maxRanges);
        }

        if (jvmMaxMemory > 0) {
            var numRangesForJvmHeap =
                    getNumRangesForJvmHeap(estimates, jvmMaxMemory, avgNodePropertyDiskSize, avgRelPropertyDiskSize, numWorkers);
            numRangesFromJvm = Math.clamp(numRangesForJvmHeap, 1, maxRanges);
        }

        // Use enough ranges to stay within both the off-heap and the JVM heap budget.
        var numRanges = Math.clamp(Math.max(numRangesFromOffHeap, numRangesFromJvm), numWorkers * MIN_RANGE_THRESHOLD_WORKER_MULTIPLIER, maxRanges);

        // Unchecked because the bounds scale with numWorkers and may go beyond MAX_NUM_RANGES. For
        // example, 4 workers give at least 32 ranges, even when both budgets ask for 5.
        return fromNumRangesUnchecked(numNodes, numRanges);
    }

    private static long getNumRangesForJvmHeap(
            Estimates estimates, long jvmMaxMemory, long avgNodePropertyDiskSize, long avgRelPropertyDiskSize, int numWorkers) {
        // Charges one int per estimated node label.
        var labelCost = estimates.numberOfNodeLabels() * (long) Integer.BYTES;

        // Per node: the fixed heap cost plus the average node property size
        var nodeCost = estimates.numberOfNodes() * (PER_NODE_HEAP_COST + avgNodePropertyDiskSize);

        // Per relationship, counted twice: the fixed heap cost plus the average relationship property size
        var relCost = estimates.numberOfRelationships() * 2L * (PER_RELATIONSHIP_HEAP_COST + avgRelPropertyDiskSize);

        // Estimated heap needed if the whole import were held at once.
        var heapForWholeImport = nodeCost + relCost + labelCost;

        // Each range gets the heap share of one worker, as if numWorkers ranges were in memory
        // together. For example, 10 GiB needed, a 4 GiB heap and 4 workers give 1 GiB per range
        // and 10 ranges.
        var heapBudgetPerRange = jvmMaxMemory / numWorkers;
        // The floor of 1 avoids dividing by zero when the heap is smaller than numWorkers bytes.
        return Math.ceilDiv(heapForWholeImport, Math.max(1, heapBudgetPerRange));
    }

    private static long getNumRangesForParallelWorkers(long numNodes, long offHeapMax, int numWorkers, int numGroups) {
        // The id mapper's off-heap need is taken from the budget first.
        var idMapperOffHeap = EncodingIdMapper.estimateMemory(numNodes, numGroups);
        // A budget smaller than the id mapper's need fails outright instead of producing a range
        // count.
        if (offHeapMax < idMapperOffHeap) {
            throw new IllegalArgumentException("Can't import with these settings, high likelihood that the "
                    + "process will be OOM killed due to too low off heap memory available");
        }

        // Half of the off-heap budget left after the id mapper is used for the page cache
        var pageCacheBudgetForX1 = (offHeapMax - idMapperOffHeap) / 2;

        // Node and relationships record unit sizes per node, summed over all nodes.
        var totalX1RecordsBytes =
                numNodes * (Stores.DEFAULT_RECORD_SIZES.nodeRecordUnitSize() + Stores.DEFAULT_RECORD_SIZES.relationshipsRecordUnitSize());
        // Multiplied by numWorkers so that that many ranges' records fit in the page cache share
        // at once. For example, 4 workers, 100 MiB of records and a 50 MiB share give 8 ranges.
        return Math.ceilDiv(numWorkers * totalX1RecordsBytes, Math.max(1, pageCacheBudgetForX1));
    }

    /**
     * Factory method for cases where a specific number of ranges are wanted.
     *
     * @param nodeHighId total number of nodes (used to compute per-range size).
     * @param numRanges  desired number of ranges, clamped to [1, MAX_NUM_RANGES].
     * @return a {@link NodeIdRange} with the given number of ranges.
     */
    static NodeIdRange fromNumRanges(long nodeHighId, int numRanges) {
        // Clamped before rounding, so the result never has more than MAX_NUM_RANGES ranges.
        numRanges = Math.clamp(numRanges, 1, MAX_NUM_RANGES);
        return NodeIdRange.fromNumRangesAndHighId(numRanges, nodeHighId);
    }

    /**
     * A single range containing all nodes.
     *
     * @param nodeHighId total number of nodes.
     * @return a {@link NodeIdRange} with a single range containing all nodes.
     */
    static NodeIdRange singleRange(long nodeHighId) {
        // One range whose size is nodeHighId. With nodeHighId 0 that size is 0.
        return NodeIdRange.fromNumRangesAndHighId(1, nodeHighId);
    }

    /**
     * Differs from {@link #fromNumRanges} in that it doesn't clamp the number of ranges
     * to [1, MAX_NUM_RANGES].
     *
     * @param nodeHighId total number of nodes.
     * @param numRanges  desired number of ranges, may exceed MAX_NUM_RANGES.
     * @return a {@link NodeIdRange} with the given number of ranges.
     */
    static NodeIdRange fromNumRangesUnchecked(long nodeHighId, int numRanges) {
        // Count and size still go through the same rounding as fromNumRanges.
        return NodeIdRange.fromNumRangesAndHighId(numRanges, nodeHighId);
    }

    long nodeHighId() {
        return nodeHighId;
    }

    int numRanges() {
        return numRanges;
    }

    boolean hasMultipleRanges() {
        return numRanges > 1;
    }

    int rangeForNodeId(long nodeId) {
        // Needs a positive range size. For example, a size of 3 puts node 7 in range 2. Ids at or
        // beyond nodeHighId give indexes past the last range.
        return Math.toIntExact(nodeId / numNodesPerRange);
    }

    Range range(int rangeIndex) {
        // The last range is cut at nodeHighId. For example, size 3 and nodeHighId 10 give range 3
        // as [9,10).
        long fromInclusive = numNodesPerRange * rangeIndex;
        long toExclusive = Math.min(fromInclusive + numNodesPerRange, nodeHighId);

        return new Range(fromInclusive, toExclusive);
    }

    public long numNodesPerRange() {
        return numNodesPerRange;
    }

    @Override
    public String toString() {
        return String.format("NodeIdRange[numRanges:%d, numNodesPerRange:%d]", numRanges, numNodesPerRange);
    }

    public record Range(long fromInclusive, long toExclusive) {

        /* Is this range covering the given node id? */
        boolean covers(long nodeId) {
            // Half-open interval: fromInclusive is in the range, toExclusive is not.
            return nodeId >= fromInclusive && nodeId < toExclusive;
        }

        /**
         * True for ids in any later range, including ids past nodeHighId.
         */
        boolean isAbove(long nodeId) {
            return nodeId >= toExclusive;
        }

        /**
         * Offset from the range start. toAbsolute reverses it, for example 9 becomes 0 and back in
         * [9,10).
         */
        long toRelative(long nodeId) {
            return nodeId - fromInclusive;
        }

        long toAbsolute(long relativeNodeId) {
            return relativeNodeId + fromInclusive;
        }

        /**
         * Throws ArithmeticException when a range holds more than Integer.MAX_VALUE ids.
         */
        int size() {
            return Math.toIntExact(toExclusive - fromInclusive);
        }
    }
}
