/*
 * Stand-in for the host kernel's node cursor: reads nodes by id or by scan, with their labels,
 * properties, relationships and degrees.
 */
package org.neo4j.storageengine.api;

public interface StorageNodeCursor extends StorageEntityScanCursor {
    /** Starts a scan of all nodes; includeChangesFromThisTransaction sees this transaction's writes. */
    void scan(boolean includeChangesFromThisTransaction);

    default void scan() {
        scan(true);
    }

    /** Takes the next batch of about sizeHint nodes of a shared scan; false when none are left. */
    boolean scanBatch(AllNodeScan scan, long sizeHint);

    int[] labels();

    boolean hasLabel(int label);

    /** Whether the node has any label. */
    boolean hasLabel();

    long relationshipsReference();

    void relationships(
            StorageRelationshipTraversalCursor traversalCursor,
            RelationshipSelection selection,
            boolean includeChangesFromThisTransaction);

    default void relationships(StorageRelationshipTraversalCursor traversalCursor, RelationshipSelection selection) {
        relationships(traversalCursor, selection, true);
    }

    int[] relationshipTypes();

    void degrees(RelationshipSelection selection, Degrees.Mutator degrees);
}
