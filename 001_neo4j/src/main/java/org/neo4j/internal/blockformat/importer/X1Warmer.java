/*
 * Warms the page cache for the x1 store pages that cover a node ID range, in the background. apply
 * schedules a job that touches those pages and returns a Closeable that stops the job and waits
 * for it. The job and the closer share an AtomicBoolean: setting it makes the loop stop after its
 * current batch. EMPTY is a no-op variant whose closer does nothing.
 */
package org.neo4j.internal.blockformat.importer;

import java.io.Closeable;
import java.io.IOException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;

import org.neo4j.internal.blockformat.Stores;
import org.neo4j.io.pagecache.PageCache;
import org.neo4j.io.pagecache.context.CursorContextFactory;
import org.neo4j.scheduler.Group;
import org.neo4j.scheduler.JobHandle;
import org.neo4j.scheduler.JobScheduler;

class X1Warmer implements Function<NodeIdRange.Range, Closeable> {
    static final Function<NodeIdRange.Range, Closeable> EMPTY = range -> () -> {};

    private final Stores stores;
    private final PageCache pageCache;
    private final CursorContextFactory contextFactory;
    private final JobScheduler scheduler;

    X1Warmer(
            Stores stores, PageCache pageCache, CursorContextFactory contextFactory, JobScheduler scheduler) {
        this.stores = stores;
        this.pageCache = pageCache;
        this.contextFactory = contextFactory;
        this.scheduler = scheduler;
    }

    @Override
    public Closeable apply(NodeIdRange.Range range) {
        var end = new AtomicBoolean(false);
        var runnable = new Runnable() {
            @Override
            public void run() {
                X1Warmer.this.warmupX1(range, end);
            }
        };

        JobHandle<?> jobHandle = this.scheduler.schedule(Group.STORAGE_MAINTENANCE, runnable);
        return () -> {
            try {
                end.set(true);
                // Waiting here means no touch is still running once close returns; if the wait is
                // interrupted, the thread's interrupt flag is restored rather than thrown.
                jobHandle.get();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (ExecutionException | CancellationException e) {
            }
        };
    }

    private void warmupX1(NodeIdRange.Range range, AtomicBoolean end) {
        // Each node ID owns one x1 node unit plus one relationships unit, so a node's byte offset
        // is its ID times this sum.
        var x1TotalRecordSize =
                this.stores.recordSizes.x1NodeRecordUnitSize + this.stores.recordSizes.x1RelationshipsRecordUnitSize;
        try (var context = this.contextFactory.create("Warm X1 range")) {
            var pageSize = this.pageCache.pageSize();
            // For example, with a sum of 64 and 8192-byte pages, range 100 to 200 gives start page
            // 6400/8192 = 0 and end page 1 + 12800/8192 = 2, so 2 pages are touched.
            var startPageId = range.fromInclusive() * x1TotalRecordSize / pageSize;
            var endPageId = 1 + range.toExclusive() * x1TotalRecordSize / pageSize;
            // The page count is capped at Integer.MAX_VALUE so it fits an int.
            var totalNumPages = (int) Math.min(Integer.MAX_VALUE, endPageId - startPageId);
            var maxPagesPerCall = 10240;
            var numPagesTouched = 0;
            // Pages are touched in batches of at most 10240, so the end flag is checked between
            // batches.
            while (numPagesTouched < totalNumPages && !end.get()) {
                var count = Math.min(totalNumPages - numPagesTouched, maxPagesPerCall);
                this.stores.x1Store.touch(startPageId + numPagesTouched, count, context);
                numPagesTouched += count;
            }
        } catch (IOException e) {
        }
    }
}
