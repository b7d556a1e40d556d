/*
 * Collects statistics for the dense relationship store: node and relationship counts, key and
 * value byte totals, and three histograms with fixed bucket bounds. gatherStatsForBatch fills one
 * instance per batch of nodes, and gatherStats merges each batch into a total through addFrom. The
 * total tree size is set once at construction and never summed.
 */
package org.neo4j.internal.blockformat.dense;

import org.neo4j.util.SimpleHistogram;

public class DenseStoreStats {
    /**
     * Batch instances are built with 0 here, and addFrom leaves this field alone, so only the
     * instance gatherStats builds with the store size carries a real value.
     */
    private final long totalTreeByteSize;

    /**
     * Registered once per node with that node's relationship count, using the listed bucket
     * bounds.
     */
    final SimpleHistogram relationshipsPerNode =
            new SimpleHistogram(new int[] {10, 50, 100, 200, 300, 400, 500, 700, 1000, 2000, 5_000, 7_000, 10_000});

    /**
     * Registered once for each run of consecutive relationships with the same type on a node, with
     * that run's length.
     */
    final SimpleHistogram relationshipsPerNodeAndType =
            new SimpleHistogram(new int[] {10, 50, 100, 200, 300, 400, 500, 700, 1000, 2000, 5_000, 7_000, 10_000});

    final SimpleHistogram relationshipTypesPerNode =
            new SimpleHistogram(new int[] {1, 2, 3, 4, 5, 7, 10, 15, 20, 30, 40, 50, 70, 100});
    long numberOfNodes;
    long numberOfRelationships;

    long effectiveKeyByteSize;
    long effectiveValueByteSize;

    DenseStoreStats(long totalTreeByteSize) {
        this.totalTreeByteSize = totalTreeByteSize;
    }

    public long numberOfRelationships() {
        return numberOfRelationships;
    }

    public long numberOfNodes() {
        return numberOfNodes;
    }

    public long effectiveKeyByteSize() {
        return effectiveKeyByteSize;
    }

    public long effectiveValueByteSize() {
        return effectiveValueByteSize;
    }

    public long effectiveByteSize() {
        return effectiveKeyByteSize + effectiveValueByteSize;
    }

    public long totalTreeByteSize() {
        return totalTreeByteSize;
    }

    public SimpleHistogram relationshipsPerNode() {
        return relationshipsPerNode;
    }

    public SimpleHistogram relationshipTypesPerNode() {
        return relationshipTypesPerNode;
    }

    public SimpleHistogram relationshipsPerNodeAndType() {
        return relationshipsPerNodeAndType;
    }

    /**
     * Adds the other instance's counters and histograms into this one; totalTreeByteSize stays as
     * it was, so merging batch stats into a total keeps the total's size.
     */
    void addFrom(DenseStoreStats other) {
        relationshipsPerNode.addFrom(other.relationshipsPerNode);
        relationshipsPerNodeAndType.addFrom(other.relationshipsPerNodeAndType);
        relationshipTypesPerNode.addFrom(other.relationshipTypesPerNode);
        numberOfNodes += other.numberOfNodes;
        numberOfRelationships += other.numberOfRelationships;
        effectiveKeyByteSize += other.effectiveKeyByteSize;
        effectiveValueByteSize += other.effectiveValueByteSize;
    }
}
