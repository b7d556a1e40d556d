/*
 * Stand-in for the host kernel's batching id getter: takes ids from an id generator a range at a
 * time (up to the batch size, within one page of records) and hands them out one by one. Ids
 * given back, or taken but never handed out, are marked deleted in the generator for reuse.
 */
package org.neo4j.internal.batchimport;

import org.neo4j.internal.id.IdGenerator;
import org.neo4j.internal.id.IdSequence;
import org.neo4j.io.pagecache.context.CursorContext;

public class BatchingIdGetter implements IdSequence {
    private static final int WITHIN_ONE_PAGE = 1;

    private final IdGenerator idGenerator;
    private final int batchSize;
    private long nextId;
    private long endId;

    public BatchingIdGetter(IdGenerator idGenerator, int batchSize) {
        this.idGenerator = idGenerator;
        this.batchSize = Math.max(1, batchSize);
    }

    @Override
    public long nextId(CursorContext cursorContext) {
        if (nextId == endId) {
            var range = idGenerator.nextConsecutiveIdRange(batchSize, WITHIN_ONE_PAGE, cursorContext);
            nextId = range.id();
            endId = range.id() + range.numberOfIds();
        }
        return nextId++;
    }

    public void markIdAsDeleted(long id, CursorContext cursorContext) {
        try (var marker = idGenerator.transactionalMarker(cursorContext)) {
            marker.markDeleted(id, 1);
        }
    }

    /** Gives back the ids of the current range that were not handed out. */
    public void markUnusedIdsAsDeleted(CursorContext cursorContext) {
        if (nextId < endId) {
            try (var marker = idGenerator.transactionalMarker(cursorContext)) {
                marker.markDeleted(nextId, (int) (endId - nextId));
            }
            nextId = endId;
        }
    }
}
