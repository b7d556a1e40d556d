/*
 * Stand-in for the host kernel's description of how a storage engine wants its entities indexed.
 */
package org.neo4j.internal.schema;

public interface StorageEngineIndexingBehaviour {
    /** Whether the relationship type lookup index holds node ids instead of relationship ids. */
    boolean useNodeIdsInRelationshipTokenIndex();

    /** How many entity ids one range of a token lookup index covers. */
    int nodesPerPage();
}
