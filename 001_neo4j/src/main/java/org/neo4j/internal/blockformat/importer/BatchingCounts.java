/*
 * The counts store's updater shared by the import's workers: each worker gathers counts changes in
 * its own delta and hands it here, where it is added to the counts store and emptied. maybeFlush
 * leaves a small delta to grow.
 */
package org.neo4j.internal.blockformat.importer;

import org.neo4j.counts.CountsUpdater;
import org.neo4j.counts.CountsVisitor;
import org.neo4j.internal.blockformat.Stores;
import org.neo4j.io.pagecache.context.CursorContext;
import org.neo4j.storageengine.api.CountsDelta;

public class BatchingCounts implements AutoCloseable {
    private static final int FLUSH_THRESHOLD = 1_000;

    private final CountsUpdater updater;
    private final CursorContext cursorContext;

    public BatchingCounts(Stores stores, CursorContext cursorContext) {
        this.cursorContext = cursorContext;
        this.updater = stores.countsStore.directParallelUpdater(cursorContext);
    }

    public void maybeFlush(CountsDelta counts) {
        int[] size = new int[1];
        counts.accept(new CountsVisitor() {
            @Override
            public void visitNodeCount(int labelId, long count) {
                size[0]++;
            }

            @Override
            public void visitRelationshipCount(int startLabelId, int typeId, int endLabelId, long count) {
                size[0]++;
            }
        });
        if (size[0] >= FLUSH_THRESHOLD) {
            flush(counts);
        }
    }

    public void flush(CountsDelta counts) {
        counts.accept(new CountsVisitor() {
            @Override
            public void visitNodeCount(int labelId, long count) {
                updater.incrementNodeCount(labelId, count);
            }

            @Override
            public void visitRelationshipCount(int startLabelId, int typeId, int endLabelId, long count) {
                updater.incrementRelationshipCount(startLabelId, typeId, endLabelId, count);
            }
        });
        counts.clear();
    }

    @Override
    public void close() {
        updater.close();
        cursorContext.close();
    }
}
