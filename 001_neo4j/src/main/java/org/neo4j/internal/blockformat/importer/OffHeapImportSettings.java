/*
 * Sizes an off-heap import from node and relationship estimates, an off-heap byte budget and a
 * worker count. It searches for the number of workers, node-id ranges and IR buffer sizes that fit
 * the budget, and keeps them in this record. offHeapImportSettingsPrediction tries node range
 * sizes from the largest down, while offHeapImportSettings takes a given one. Both delegate to
 * internalOffHeapImportSettings, which returns null when nothing fits, and both turn that null
 * into IllegalArgumentException. Two limits are feature toggles, read once when the class loads.
 */
package org.neo4j.internal.blockformat.importer;

import org.neo4j.batchimport.api.input.Estimates;
import org.neo4j.internal.helpers.Numbers;
import org.neo4j.io.ByteUnit;
import org.neo4j.util.FeatureToggles;

/**
 * pageCacheMemory covers all chosen workers together; irTrackingPerRange may be raised above its
 * estimate with spare budget; totalOffHeap counts everything, including any fudge margin that was
 * reserved.
 */
public record OffHeapImportSettings(
        int workers,
        int numberOfRanges,
        int nodesPerRange,
        long pageCacheMemory,
        int irTrackingPerRange,
        int irBufferSize,
        int irPropertiesBufferSize,
        int maxIrPropertiesBuffers,
        long totalOffHeap) {
    /**
     * Range sizes are halved from the maximum down to the minimum, so every size tried is a power
     * of two from 2,097,152 down to 1024.
     */
    private static final int MIN_NODES_IN_RANGE = 1024;
    private static final int MAX_NODES_IN_RANGE = 2097152;
    private static final int MIN_IR_BUFFER_SIZE = (int) ByteUnit.kibiBytes(4);
    private static final int MAX_IR_BUFFER_SIZE = (int) ByteUnit.kibiBytes(128);
    private static final int MIN_IR_PROPERTIES_BUFFER_SIZE = (int) ByteUnit.kibiBytes(128);
    private static final int MAX_IR_PROPERTIES_BUFFER_SIZE = (int) ByteUnit.mebiBytes(2);
    private static final int MIN_IR_PROPERTIES_BUFFERS = 16;
    private static final int MAX_IR_PROPERTIES_BUFFERS = 1024;
    /**
     * Page cache per worker is the node count divided by this factor, then clamped.
     */
    private static final int NODE_COUNT_PAGE_CACHE_SCALE_FACTER = 32;

    private static final long MIN_PAGE_CACHE_PER_WORKER = ByteUnit.mebiBytes(1);

    /**
     * The toggle string is parsed with ByteUnit.parse; 64m by default.
     */
    private static final long MAX_PAGE_CACHE_PER_WORKER =
            ByteUnit.parse(FeatureToggles.getString(OffHeapImportSettings.class, "pageCachePerWorker", "64m"));

    /**
     * If the estimated IR tracking requirement for all nodes and relationships in one range is less than
     * this threshold we assume we can just use one range.
     */
    private static final long SINGLE_RANGE_OFF_HEAP_THRESHOLD = ByteUnit.gibiBytes(1);

    /**
     * Extra off-heap margin reserved for usage that is not otherwise accounted for.
     */
    private static final long OFF_HEAP_FUDGE =
            ByteUnit.parse(FeatureToggles.getString(OffHeapImportSettings.class, "offHeapFudgeFactor", "2g"));

    /**
     * Delegates to NodeIdRange with this record's nodesPerRange.
     */
    public NodeIdRange nodeIdRangeForHighId(long highNodeId) {
        return NodeIdRange.fromRangeSize(nodesPerRange, highNodeId);
    }

    /**
     * Returns true if we think that it is likely that all relationships can be tracked in one instance.
     */
    public static boolean isSingleRangePossible(Estimates estimates) {
        long nodes = estimates.numberOfNodes();
        long relationships = estimates.numberOfRelationships();
        if (nodes <= 0 || relationships <= 0) {
            // Since we have no estimates return true for now.
            return true;
        }

        // Sizes IR tracking as if all nodes formed one range and compares it with 1 GiB.
        return RelationshipsIRGroupedByNode.memoryRequirementsPerRange(nodes, relationships)
                < SINGLE_RANGE_OFF_HEAP_THRESHOLD;
    }

    public static OffHeapImportSettings offHeapImportSettingsPrediction(
            Estimates estimates, long offHeapBudget, int numWorkers) {
        // Checked up front here; offHeapImportSettings has no such check and fails with the
        // generic message instead, because no positive total fits a non-positive budget.
        if (offHeapBudget <= 0) {
            throw new IllegalArgumentException(String.format(
                    "Cannot size node id ranges: off-heap (%d bytes) budget must be positive.", offHeapBudget));
        }
        // A worker count below 1 is raised to 1 so that the worker loop runs at least once.
        numWorkers = Math.max(1, numWorkers);
        long nodes = estimates.numberOfNodes();
        long relationships = estimates.numberOfRelationships();
        long relationshipsPropertiesSize = estimates.sizeOfRelationshipProperties();
        // Tries 2,097,152 nodes per range, then 1,048,576, and so on down to 1024 (twelve sizes);
        // the first size that fits wins, so ranges stay as large as the budget allows.
        var nodesPerRange = MAX_NODES_IN_RANGE;
        do {
            OffHeapImportSettings settings = internalOffHeapImportSettings(
                    nodes, relationships, relationshipsPropertiesSize, offHeapBudget, numWorkers, nodesPerRange);
            if (settings != null) {
                return settings;
            }
            nodesPerRange /= 2;
        } while (nodesPerRange >= MIN_NODES_IN_RANGE);
        throw new IllegalArgumentException(
                "Unable to calculate the node ID ranges with the provided off-heap: " + offHeapBudget);
    }

    public static OffHeapImportSettings offHeapImportSettings(
            long nodes,
            long relationships,
            long relationshipsPropertiesSize,
            long offHeapBudget,
            int numWorkers,
            int nodesPerRange) {
        numWorkers = Math.max(1, numWorkers);
        OffHeapImportSettings settings = internalOffHeapImportSettings(
                nodes, relationships, relationshipsPropertiesSize, offHeapBudget, numWorkers, nodesPerRange);
        if (settings != null) {
            return settings;
        }
        throw new IllegalArgumentException(
                "Unable to calculate the node ID ranges with the provided off-heap: " + offHeapBudget);
    }

    private static OffHeapImportSettings internalOffHeapImportSettings(
            long nodes,
            long relationships,
            long relationshipsPropertiesSize,
            long offHeapBudget,
            int numWorkers,
            int nodesPerRange) {
        long pageCachePerWorker = pageCachePerWorker(nodes);
        // With 5,000,000 nodes and 2,097,152 per range, ceilDiv gives 3 ranges; toIntExact throws
        // ArithmeticException if the range count does not fit in an int.
        int numberOfRanges = Math.max(1, Math.toIntExact(Math.ceilDiv(nodes, nodesPerRange)));
        long propertiesPerRange = Math.ceilDiv(relationshipsPropertiesSize, numberOfRanges);
        // At least 16 buffers of 2 MiB for one range's relationship properties; 100 MiB per range
        // needs 50, rounded up to 64 and capped at 1024, and a power of two of 16 or more lets the
        // halving loop reach 16 exactly.
        int propertiesBuffersPerRangeOffMax = Math.toIntExact(
                Math.max(MIN_IR_PROPERTIES_BUFFERS, Math.ceilDiv(propertiesPerRange, MAX_IR_PROPERTIES_BUFFER_SIZE)));
        int maxIrPropertiesBuffers = Math.min(
                MAX_IR_PROPERTIES_BUFFERS, Numbers.ceilingPowerOfTwo(propertiesBuffersPerRangeOffMax));
        // Relationships are split evenly across ranges with integer division.
        long irTrackingPerRange = RelationshipsIRGroupedByNode.memoryRequirementsPerRange(
                nodesPerRange, relationships / numberOfRanges);

        // Gradually decrease workers if we do not have enough memory.
        for (var workers = numWorkers; workers > 0; workers /= 2) {
            long offHeapForPageCache = pageCachePerWorker * workers;
            long offHeapForIrTracking = irTrackingPerRange * workers;
            // The innermost loop shrinks the property buffer count first, then the property buffer
            // size, then the IR buffer size, and workers last, so the first fit keeps the most
            // workers.
            for (var irBufferSize = MAX_IR_BUFFER_SIZE; irBufferSize >= MIN_IR_BUFFER_SIZE; irBufferSize /= 2) {
                // Each worker holds one IR buffer per range during the initial pass.
                long offHeapForInitialPass = (long) irBufferSize * workers * numberOfRanges;
                for (var irPropertiesBuffersSize = MAX_IR_PROPERTIES_BUFFER_SIZE;
                        irPropertiesBuffersSize >= MIN_IR_PROPERTIES_BUFFER_SIZE;
                        irPropertiesBuffersSize /= 2) {
                    for (var irPropertiesBuffers = maxIrPropertiesBuffers;
                            irPropertiesBuffers >= MIN_IR_PROPERTIES_BUFFERS;
                            irPropertiesBuffers /= 2) {
                        long offHeapForIrProperties =
                                (long) irPropertiesBuffersSize * irPropertiesBuffers * workers;
                        long totalOffHeapRequired = offHeapForPageCache
                                + offHeapForInitialPass
                                + offHeapForIrProperties
                                + offHeapForIrTracking;
                        // A total that is not positive, or that exceeds the budget, is skipped,
                        // and the next smaller setting is tried.
                        if (totalOffHeapRequired <= 0 || totalOffHeapRequired > offHeapBudget) {
                            continue;
                        }

                        long spare = offHeapBudget - totalOffHeapRequired;
                        // There is sadly some fudge factor that is not accounted, so keep some fudge margin.
                        if (spare > OFF_HEAP_FUDGE) {
                            // The margin is reserved only when the spare exceeds it; a smaller
                            // spare all goes to IR tracking.
                            totalOffHeapRequired += OFF_HEAP_FUDGE;
                            spare -= OFF_HEAP_FUDGE;
                        }

                        // Try to use as much memory as possible for ir-tracking per range, capped at 1 GiB.
                        if (spare > 0) {
                            // With a 10 GiB budget and 3 GiB required, 5 GiB is left after the 2
                            // GiB fudge; with 4 workers, 200 MiB becomes min(1 GiB, 1.45 GiB) = 1
                            // GiB, and the total grows by 824 MiB times 4.
                            long extraForIrTracking = spare / workers;
                            long previousIrTracking = irTrackingPerRange;
                            irTrackingPerRange = Math.max(
                                    previousIrTracking,
                                    Math.min(ByteUnit.gibiBytes(1), previousIrTracking + extraForIrTracking));
                            totalOffHeapRequired += (irTrackingPerRange - previousIrTracking) * workers;
                        }

                        return new OffHeapImportSettings(
                                workers,
                                numberOfRanges,
                                nodesPerRange,
                                offHeapForPageCache,
                                (int) Math.min(Integer.MAX_VALUE, irTrackingPerRange),
                                irBufferSize,
                                irPropertiesBuffersSize,
                                irPropertiesBuffers,
                                totalOffHeapRequired);
                    }
                }
            }
        }
        // Null tells the callers that no combination fit, even with one worker and the smallest
        // buffers.
        return null;
    }

    /**
     * 1,000,000,000 nodes give 31,250,000 bytes, inside the default bounds; 10,000,000 nodes give
     * 312,500 bytes, which is raised to 1 MiB.
     */
    private static long pageCachePerWorker(long nodes) {
        return Math.clamp(
                nodes / NODE_COUNT_PAGE_CACHE_SCALE_FACTER,
                MIN_PAGE_CACHE_PER_WORKER,
                MAX_PAGE_CACHE_PER_WORKER);
    }
}
