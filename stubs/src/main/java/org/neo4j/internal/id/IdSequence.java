/*
 * Stand-in for the host kernel's source of new ids.
 */
package org.neo4j.internal.id;

import org.neo4j.io.pagecache.context.CursorContext;

public interface IdSequence {
    long nextId(CursorContext cursorContext);

    /**
     * Up to numberOfIds consecutive ids; a sequence may return fewer. Flag bit 1 keeps the range
     * within one entry of the slot distribution (one page of records), bit 2 allows a shorter
     * range where a free one is at hand. This default hands out one id.
     */
    default ConsecutiveId nextConsecutiveIdRange(int numberOfIds, int flags, CursorContext cursorContext) {
        return new ConsecutiveId(nextId(cursorContext), 1);
    }

    record ConsecutiveId(long id, int numberOfIds) {}
}
