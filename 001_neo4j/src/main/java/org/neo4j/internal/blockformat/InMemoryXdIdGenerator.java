/*
 * The id generator of an XD store during an initial import: new ids and ranges of consecutive ids
 * come from a counter in memory, without the free-id bookkeeping of the generator it wraps, since
 * an initial import reuses no ids. Ranges asked to stay within one page do so. Used and deleted
 * marks, and the counter's high id at each checkpoint and at close, go to the wrapped generator.
 */
package org.neo4j.internal.blockformat;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

import org.neo4j.annotations.documented.ReporterFactory;
import org.neo4j.internal.helpers.progress.ProgressMonitorFactory;
import org.neo4j.internal.id.FreeIds;
import org.neo4j.internal.id.IdGenerator;
import org.neo4j.internal.id.IdType;
import org.neo4j.io.async.AsyncBlockAccessor;
import org.neo4j.io.pagecache.context.CursorContext;
import org.neo4j.io.pagecache.context.CursorContextFactory;
import org.neo4j.io.pagecache.tracing.FileFlushEvent;

public class InMemoryXdIdGenerator implements IdGenerator {
    /**
     * Bit of the flags argument that asks for a range lying inside one entry of idsPerEntry
     * consecutive ids.
     */
    private static final int ID_RANGE_WITHIN_PAGE = 1;

    private final IdGenerator delegate;
    private final int idsPerEntry;
    /**
     * Next id to hand out. It starts at the delegate's high id and is changed only through atomic
     * operations, so concurrent callers never receive the same id.
     */
    private final AtomicLong highId;

    public InMemoryXdIdGenerator(IdGenerator delegate, int idsPerEntry) {
        this.delegate = delegate;
        this.idsPerEntry = idsPerEntry;
        this.highId = new AtomicLong(delegate.getHighId());
    }

    @Override
    public long nextId(CursorContext cursorContext) {
        // getAndIncrement returns the current value and advances the counter; freed ids are never
        // reused here.
        return highId.getAndIncrement();
    }

    @Override
    public ConsecutiveId nextConsecutiveIdRange(int numberOfIds, int flags, CursorContext cursorContext) {
        // A range longer than one entry cannot fit in an entry, so for such ranges the within-page
        // request is ignored.
        boolean withinPage = (flags & ID_RANGE_WITHIN_PAGE) != 0 && numberOfIds <= idsPerEntry;
        while (true) {
            long high = highId.get();
            long start = high;
            // Example: with idsPerEntry 8, high 14 and 4 ids, 14/8 is 1 but 17/8 is 2, so start
            // moves to 16 and the range is 16..19, leaving ids 14 and 15 unused.
            if (withinPage && start / idsPerEntry != (start + numberOfIds - 1) / idsPerEntry) {
                start = (start / idsPerEntry + 1) * idsPerEntry;
            }
            // If another thread moved the counter since it was read, the loop rereads it and
            // retries, so ranges never overlap.
            if (highId.compareAndSet(high, start + numberOfIds)) {
                return new ConsecutiveId(start, numberOfIds);
            }
        }
    }

    @Override
    public IdType idType() {
        return delegate.idType();
    }

    @Override
    public long getHighId() {
        return highId.get();
    }

    @Override
    public void setHighId(long highId) {
        // Both the counter and the delegate take the new value, so getHighId and the delegate
        // agree afterwards.
        this.highId.set(highId);
        delegate.setHighId(highId);
    }

    @Override
    public long getHighestWritten() {
        return delegate.getHighestWritten();
    }

    @Override
    public void markHighestWrittenAtHighId() {
        // The counter is handed over first, so the delegate marks its highest written id against
        // the counter's high id rather than its own stale one.
        handHighIdToDelegate();
        delegate.markHighestWrittenAtHighId();
    }

    @Override
    public void setHighestPossibleIdInUse(long highestIdInUse) {
        // Raises the counter to just past the given id but never lowers it.
        highId.accumulateAndGet(highestIdInUse + 1, Math::max);
        delegate.setHighestPossibleIdInUse(highestIdInUse);
    }

    @Override
    public long getUnusedIdCount() {
        return delegate.getUnusedIdCount();
    }

    @Override
    public IdIterator notUsedIdsIterator(long fromIdInclusive, long toIdExclusive) {
        return delegate.notUsedIdsIterator(fromIdInclusive, toIdExclusive);
    }

    @Override
    public void start(FreeIds freeIdsForRebuild, CursorContext cursorContext) throws IOException {
        delegate.start(freeIdsForRebuild, cursorContext);
        // The counter is raised to the delegate's high id after starting, never lowered.
        highId.accumulateAndGet(delegate.getHighId(), Math::max);
    }

    @Override
    public void checkpoint(FileFlushEvent flushEvent, AsyncBlockAccessor asyncBlockAccessor, CursorContext cursorContext) {
        // Handing the counter over before the delegate's checkpoint lets the checkpoint persist
        // the ids given out from memory.
        handHighIdToDelegate();
        delegate.checkpoint(flushEvent, asyncBlockAccessor, cursorContext);
    }

    @Override
    public TransactionalMarker transactionalMarker(CursorContext cursorContext) {
        return delegate.transactionalMarker(cursorContext);
    }

    @Override
    public void maintenance(CursorContext cursorContext) {
        delegate.maintenance(cursorContext);
    }

    @Override
    public boolean consistencyCheck(
            ReporterFactory reporterFactory,
            CursorContextFactory contextFactory,
            int numThreads,
            ProgressMonitorFactory progressMonitorFactory) {
        return delegate.consistencyCheck(reporterFactory, contextFactory, numThreads, progressMonitorFactory);
    }

    @Override
    public void close() {
        handHighIdToDelegate();
        delegate.close();
    }

    private void handHighIdToDelegate() {
        // The counter minus one is the highest id handed out so far, which the delegate records as
        // possibly in use.
        delegate.setHighestPossibleIdInUse(highId.get() - 1);
    }
}
