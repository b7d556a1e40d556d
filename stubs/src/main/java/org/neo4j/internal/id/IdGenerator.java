/*
 * Stand-in for the host kernel's id generator: hands out new and reused ids of one store, tracks
 * which ids are in use, and keeps this in its id file.
 */
package org.neo4j.internal.id;

import java.io.IOException;
import org.neo4j.io.async.AsyncBlockAccessor;
import org.neo4j.io.pagecache.context.CursorContext;
import org.neo4j.io.pagecache.tracing.FileFlushEvent;
import org.neo4j.kernel.impl.index.schema.ConsistencyCheckable;

public interface IdGenerator extends IdSequence, ConsistencyCheckable, AutoCloseable {
    IdType idType();

    /** One above the highest id ever handed out. */
    long getHighId();

    void setHighId(long highId);

    /** The highest id marked as used, or -1. */
    long getHighestWritten();

    void markHighestWrittenAtHighId();

    /** Makes sure no id up to this one is handed out as new. */
    void setHighestPossibleIdInUse(long highestIdInUse);

    /** Ids below the high id that are not in use. */
    long getUnusedIdCount();

    /** The ids below the high id, in [from, to) and ascending, that are not in use. */
    IdIterator notUsedIdsIterator(long fromIdInclusive, long toIdExclusive);

    /** Rebuilds the free ids from the store when the id file was missing; otherwise does nothing. */
    void start(FreeIds freeIdsForRebuild, CursorContext cursorContext) throws IOException;

    /** Writes the generator's state to its id file. */
    void checkpoint(FileFlushEvent flushEvent, AsyncBlockAccessor asyncBlockAccessor, CursorContext cursorContext);

    /** Records ids in use or deleted, as a transaction's changes are applied. */
    TransactionalMarker transactionalMarker(CursorContext cursorContext);

    /** Releases the deleted ids, which no reader can see any more, for reuse. */
    void maintenance(CursorContext cursorContext);

    @Override
    void close();

    interface TransactionalMarker extends AutoCloseable {
        void markUsed(long id, int numberOfIds);

        /** The ids are no longer in use; they are reused once released by maintenance. */
        void markDeleted(long id, int numberOfIds);

        @Override
        void close();
    }

    interface IdIterator extends AutoCloseable {
        boolean hasNext();

        long next();

        @Override
        void close();
    }
}
