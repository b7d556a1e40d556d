/*
 * Finds the writer of the vector store for a coordinate type and dimension count.
 */
package org.neo4j.internal.blockformat;

import java.io.IOException;

import org.neo4j.graphdb.Vector;
import org.neo4j.io.pagecache.PageCursor;
import org.neo4j.io.pagecache.context.CursorContext;
import org.neo4j.memory.MemoryTracker;
import org.neo4j.storageengine.util.IdUpdateListener;

public interface VectorValueWriters {
    VectorValueWriter writerFor(Vector.CoordinateType coordinateType, int dimensions);

    /**
     * Unpacks the id type into its two components, so both overloads reach the writer of the same
     * store.
     */
    default VectorValueWriter writerFor(VectorStoreIdType idType) {
        return writerFor(idType.coordinate(), idType.dimensions());
    }

    /**
     * Writes, deletes and brings back the vector records of one store, through a write cursor of
     * that store.
     */
    interface VectorValueWriter {
        /**
         * A writer of a store that is not there: it has no cursor and writes nothing.
         */
        VectorValueWriter EMPTY = new VectorValueWriter() {
            // Returns null rather than a cursor. The other methods of EMPTY never touch the cursor
            // they receive, so passing this null back to them is harmless.
            @Override
            public PageCursor openWriteCursor(CursorContext cursorContext) {
                return null;
            }

            // Does nothing: no record is stored, and idUpdateListener, cursorContext and
            // memoryTracker are never used.
            @Override
            public void write(
                    PageCursor cursor,
                    VectorPropertyValueRecord record,
                    BlockLayoutVersion layoutVersion,
                    BlockFormatVersion versionIfNotSpecified,
                    IdUpdateListener idUpdateListener,
                    CursorContext cursorContext,
                    MemoryTracker memoryTracker) {}

            // Like write, delete and undelete of EMPTY leave the id, the listener and the cursor
            // untouched.
            @Override
            public void delete(
                    long id, IdUpdateListener idUpdateListener, CursorContext cursorContext, PageCursor cursor) {}

            @Override
            public void undelete(
                    long id, IdUpdateListener idUpdateListener, CursorContext cursorContext, PageCursor cursor) {}
        };

        /**
         * The cursor returned here is the kind that write, delete and undelete of this writer take
         * as their cursor argument.
         */
        PageCursor openWriteCursor(CursorContext cursorContext);

        /**
         * The caller supplies the cursor, both version arguments, the id listener and the memory
         * tracker; none of them come from the writer itself.
         */
        void write(
                PageCursor cursor,
                VectorPropertyValueRecord record,
                BlockLayoutVersion layoutVersion,
                BlockFormatVersion versionIfNotSpecified,
                IdUpdateListener idUpdateListener,
                CursorContext cursorContext,
                MemoryTracker memoryTracker)
                throws IOException;

        /**
         * Works from an id alone, with the cursor passed last, whereas write takes the whole
         * record and the cursor first.
         */
        void delete(long id, IdUpdateListener idUpdateListener, CursorContext cursorContext, PageCursor cursor)
                throws IOException;

        /**
         * Takes exactly the same arguments as delete.
         */
        void undelete(long id, IdUpdateListener idUpdateListener, CursorContext cursorContext, PageCursor cursor)
                throws IOException;
    }
}
