/*
 * One worker's id used/unused marks, gathered and then applied to the id generators through the
 * shared work sync: maybeFlush applies them once enough have built up, flush applies them now.
 * Closing flushes and leaves the instance usable, since every command applier it is handed to
 * closes it after each batch.
 */
package org.neo4j.internal.blockformat.importer;

import java.util.ArrayList;
import java.util.List;

import org.neo4j.internal.id.IdGenerator;
import org.neo4j.io.pagecache.context.CursorContext;
import org.neo4j.storageengine.util.IdGeneratorUpdatesWorkSync;
import org.neo4j.storageengine.util.IdUpdateListener;

public class IdUpdates implements IdUpdateListener {
    private static final int FLUSH_THRESHOLD = 10_000;

    private final IdGeneratorUpdatesWorkSync workSync;
    private final List<Mark> marks = new ArrayList<>();

    public IdUpdates(IdGeneratorUpdatesWorkSync workSync) {
        this.workSync = workSync;
    }

    @Override
    public void markIdAsUsed(IdGenerator idGenerator, long id, int size, CursorContext cursorContext) {
        marks.add(new Mark(idGenerator, id, size, true, cursorContext));
    }

    @Override
    public void markIdAsUnused(IdGenerator idGenerator, long id, int size, CursorContext cursorContext) {
        marks.add(new Mark(idGenerator, id, size, false, cursorContext));
    }

    public void maybeFlush() {
        if (marks.size() >= FLUSH_THRESHOLD) {
            flush(false);
        }
    }

    /**
     * The work sync applies a batch on the calling thread, so a non-blocking flush is applied at
     * once as well.
     */
    public void flush(boolean blocking) {
        if (marks.isEmpty()) {
            return;
        }
        try (IdUpdateListener batch = workSync.newBatch(marks.getFirst().cursorContext)) {
            for (Mark mark : marks) {
                batch.markId(mark.idGenerator, mark.id, mark.size, mark.used, mark.cursorContext);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        marks.clear();
    }

    /**
     * The listener of one command applier: marks come here, and its close flushes them, blocking
     * as asked.
     */
    public IdUpdateListener asApplierIdUpdateListener(boolean blocking) {
        return new IdUpdateListener() {
            @Override
            public void markIdAsUsed(IdGenerator idGenerator, long id, int size, CursorContext cursorContext) {
                IdUpdates.this.markIdAsUsed(idGenerator, id, size, cursorContext);
            }

            @Override
            public void markIdAsUnused(IdGenerator idGenerator, long id, int size, CursorContext cursorContext) {
                IdUpdates.this.markIdAsUnused(idGenerator, id, size, cursorContext);
            }

            @Override
            public void close() {
                flush(blocking);
            }
        };
    }

    @Override
    public void close() {
        flush(true);
    }

    private record Mark(IdGenerator idGenerator, long id, int size, boolean used, CursorContext cursorContext) {}
}
