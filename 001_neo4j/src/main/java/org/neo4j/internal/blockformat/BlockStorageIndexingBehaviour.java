/*
 * How the block format wants its entities indexed: the relationship type lookup index holds the
 * nodes that have relationships of a type, and a token index range covers the nodes of one page of
 * X1 records.
 */
package org.neo4j.internal.blockformat;

import org.neo4j.internal.schema.StorageEngineIndexingBehaviour;

public class BlockStorageIndexingBehaviour implements StorageEngineIndexingBehaviour {
    private final int x1RecordsPerPage;

    public BlockStorageIndexingBehaviour(int x1RecordsPerPage) {
        this.x1RecordsPerPage = x1RecordsPerPage;
    }

    @Override
    public boolean useNodeIdsInRelationshipTokenIndex() {
        return true;
    }

    @Override
    public int nodesPerPage() {
        return x1RecordsPerPage;
    }
}
