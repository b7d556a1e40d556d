/*
 * Stand-in for the host kernel's collector of id updates from many workers: each batch gathers the
 * ids it marks and, when closed, applies them to the id generators one batch at a time. A
 * generator added to the work sync gets a lane of its own, so batches for different registered
 * generators apply side by side; the marks of other generators share one lane.
 */
package org.neo4j.storageengine.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.neo4j.internal.id.IdGenerator;
import org.neo4j.io.pagecache.context.CursorContext;

public class IdGeneratorUpdatesWorkSync {
    private final boolean deferUntilClose;
    private final Map<IdGenerator, Object> lanes = new ConcurrentHashMap<>();

    /** With deferUntilClose, a batch's ids reach the generators only when the batch closes. */
    public IdGeneratorUpdatesWorkSync(boolean deferUntilClose) {
        this.deferUntilClose = deferUntilClose;
    }

    public IdUpdateListener newBatch(CursorContext cursorContext) {
        return new Batch(cursorContext);
    }

    public void add(IdGenerator idGenerator) {
        lanes.putIfAbsent(idGenerator, new Object());
    }

    private void apply(List<Mark> marks, CursorContext cursorContext) {
        for (Mark mark : marks) {
            synchronized (lanes.getOrDefault(mark.idGenerator, this)) {
                IdUpdateListener.DIRECT.markId(mark.idGenerator, mark.id, mark.size, mark.used, cursorContext);
            }
        }
    }

    private record Mark(IdGenerator idGenerator, long id, int size, boolean used) {}

    private class Batch implements IdUpdateListener {
        private final CursorContext cursorContext;
        private final List<Mark> marks = new ArrayList<>();

        Batch(CursorContext cursorContext) {
            this.cursorContext = cursorContext;
        }

        @Override
        public void markIdAsUsed(IdGenerator idGenerator, long id, int size, CursorContext cursorContext) {
            mark(new Mark(idGenerator, id, size, true));
        }

        @Override
        public void markIdAsUnused(IdGenerator idGenerator, long id, int size, CursorContext cursorContext) {
            mark(new Mark(idGenerator, id, size, false));
        }

        private void mark(Mark mark) {
            if (deferUntilClose) {
                marks.add(mark);
            } else {
                apply(List.of(mark), cursorContext);
            }
        }

        @Override
        public void close() {
            apply(marks, cursorContext);
            marks.clear();
        }
    }
}
