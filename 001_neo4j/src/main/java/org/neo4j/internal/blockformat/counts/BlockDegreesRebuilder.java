/*
 * Produces degrees from the relationships themselves, for the degrees store to rebuild what it
 * lost or never had. Every degree is emitted once, from the calling thread.
 */
package org.neo4j.internal.blockformat.counts;

import java.io.IOException;

import org.neo4j.io.pagecache.context.CursorContext;
import org.neo4j.memory.MemoryTracker;
import org.neo4j.storageengine.api.RelationshipDirection;

public interface BlockDegreesRebuilder {
    /**
     * Emits the degree of every (node, relationship type, direction) of every dense node.
     */
    void rebuild(BlockDegreeUpdater updater, CursorContext cursorContext, MemoryTracker memoryTracker)
            throws IOException;

    /**
     * Emits the degree of one node, relationship type and direction, if it has any relationships
     * there.
     */
    void rebuild(
            long nodeId,
            int relationshipTypeId,
            RelationshipDirection direction,
            BlockDegreeUpdater updater,
            CursorContext cursorContext,
            MemoryTracker memoryTracker)
            throws IOException;
}
