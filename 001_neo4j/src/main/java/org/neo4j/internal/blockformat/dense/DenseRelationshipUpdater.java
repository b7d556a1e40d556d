/*
 * Writes the dense store's changes of a transaction: dense nodes and their relationships, each
 * relationship under the node whose side it is.
 */
package org.neo4j.internal.blockformat.dense;

import java.io.IOException;

import org.neo4j.internal.blockformat.BlockByteBuffer;
import org.neo4j.internal.blockformat.BlockFormatVersion;

public sealed interface DenseRelationshipUpdater extends AutoCloseable
        permits SingleRootDenseRelationshipStore.SingleRootUpdater {
    void createDenseNode(long nodeId) throws IOException;

    void deleteDenseNode(long nodeId) throws IOException;

    /**
     * Inserts the relationship, or replaces the data of the one with the same fields.
     */
    void insertRelationship(
            long compactRelationshipId,
            long nodeId,
            int type,
            long otherNodeId,
            boolean outgoing,
            BlockFormatVersion version,
            BlockByteBuffer data,
            boolean propertiesOffloaded);

    void deleteRelationship(long compactRelationshipId, long nodeId, int type, long otherNodeId, boolean outgoing);

    /**
     * Lets other writers in between two batches of changes.
     */
    void yield();

    @Override
    void close() throws IOException;
}
