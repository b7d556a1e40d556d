/*
 * Stand-in for the host kernel's default id generator factory. Its generators keep the high id,
 * the highest id written and the ranges of ids not in use: free ones, handed out again first, and
 * deleted ones, which become free when released. The state is written to the id file through the
 * page cache on checkpoint and close, and read back on open.
 */
package org.neo4j.internal.id;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.OpenOption;
import java.nio.file.StandardOpenOption;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.LongSupplier;
import org.eclipse.collections.api.set.ImmutableSet;
import org.neo4j.annotations.documented.Documented;
import org.neo4j.annotations.documented.ReporterFactory;
import org.neo4j.configuration.Config;
import org.neo4j.index.internal.gbptree.RecoveryCleanupWorkCollector;
import org.neo4j.internal.helpers.progress.ProgressMonitorFactory;
import org.neo4j.io.async.AsyncBlockAccessor;
import org.neo4j.io.fs.FileSystemAbstraction;
import org.neo4j.io.pagecache.PageCache;
import org.neo4j.io.pagecache.PageCursor;
import org.neo4j.io.pagecache.PagedFile;
import org.neo4j.io.pagecache.context.CursorContext;
import org.neo4j.io.pagecache.context.CursorContextFactory;
import org.neo4j.io.pagecache.impl.muninn.StoreFile;
import org.neo4j.io.pagecache.tracing.FileFlushEvent;
import org.neo4j.io.pagecache.tracing.PageCacheTracer;

public class DefaultIdGeneratorFactory implements IdGeneratorFactory {
    private static final long MAGIC = 0x5354414E44494453L;
    private static final int RANGE_BYTES = Long.BYTES * 2;
    /** Ranges asked to stay within an entry keep within one page of records. */
    private static final int FLAG_WITHIN_ENTRY = 1;
    /** A shorter free range may be handed out instead of a new full one. */
    private static final int FLAG_FRAGMENTS_ALLOWED = 2;

    interface IdReporter {
        @Documented("The id generator of %s in %s has ids not in use at or above its high id %d.")
        void aboveHighId(IdType idType, StoreFile file, long highId);

        @Documented("The id generator of %s in %s has ids both free and deleted.")
        void freeAndDeleted(IdType idType, StoreFile file);
    }

    private final FileSystemAbstraction fs;
    private final String databaseName;
    private final Map<IdType, IdGenerator> generators = new ConcurrentHashMap<>();

    /**
     * The recovery cleanup collector and the page cache tracer are ignored here, while the
     * kernel's factory hands them on to the trees behind its generators.
     */
    public DefaultIdGeneratorFactory(
            FileSystemAbstraction fs,
            RecoveryCleanupWorkCollector recoveryCleanupWorkCollector,
            PageCacheTracer pageCacheTracer,
            String databaseName) {
        this.fs = fs;
        this.databaseName = databaseName;
    }

    /** The flags and the last argument tune the host's id caches, which the stand-in does without. */
    public DefaultIdGeneratorFactory(
            FileSystemAbstraction fs,
            RecoveryCleanupWorkCollector recoveryCleanupWorkCollector,
            boolean cacheOption,
            PageCacheTracer pageCacheTracer,
            String databaseName,
            boolean cacheOption2,
            boolean cacheOption3,
            Object cacheMonitor) {
        this(fs, recoveryCleanupWorkCollector, pageCacheTracer, databaseName);
    }

    @Override
    public IdGenerator open(
            PageCache pageCache,
            StoreFile storeFile,
            IdType idType,
            LongSupplier highIdScanner,
            long maxId,
            boolean readOnly,
            Config config,
            CursorContextFactory contextFactory,
            ImmutableSet<OpenOption> openOptions,
            IdSlotDistribution slotDistribution)
            throws IOException {
        boolean exists = storeFile.exists(fs) && storeFile.size(fs) > 0;
        // The configuration and the cursor context factory are ignored here, and the slot
        // distribution only sets how many ids make an entry; the kernel's generator also sizes its
        // id cache from the slot distribution.
        PagedFile file = readOnly && !exists ? null : map(pageCache, storeFile, openOptions);
        FileIdGenerator generator = new FileIdGenerator(idType, file, storeFile, maxId, readOnly, slotDistribution);
        if (exists) {
            generator.load();
        } else {
            generator.highId = highIdScanner.getAsLong();
            generator.highestWritten = generator.highId - 1;
            generator.needsRebuild = true;
            generator.changed = true;
        }
        generators.put(idType, generator);
        return generator;
    }

    @Override
    public IdGenerator create(
            PageCache pageCache,
            StoreFile storeFile,
            IdType idType,
            long highId,
            boolean throwIfFileExists,
            long maxId,
            boolean readOnly,
            Config config,
            CursorContextFactory contextFactory,
            ImmutableSet<OpenOption> openOptions,
            IdSlotDistribution slotDistribution)
            throws IOException {
        if (throwIfFileExists && storeFile.exists(fs)) {
            throw new FileAlreadyExistsException(storeFile.toString());
        }
        FileIdGenerator generator =
                new FileIdGenerator(idType, map(pageCache, storeFile, openOptions), storeFile, maxId, readOnly, slotDistribution);
        generator.highId = highId;
        generator.highestWritten = highId - 1;
        generator.changed = true;
        generator.write();
        generators.put(idType, generator);
        return generator;
    }

    private PagedFile map(PageCache pageCache, StoreFile storeFile, ImmutableSet<OpenOption> openOptions)
            throws IOException {
        return pageCache.map(storeFile, databaseName, openOptions.newWith(StandardOpenOption.CREATE));
    }

    @Override
    public IdGenerator get(IdType idType) {
        return generators.get(idType);
    }

    @Override
    public void visit(Consumer<IdGenerator> visitor) {
        generators.values().forEach(visitor);
    }

    /** The generators cache no ids apart from their own state. */
    @Override
    public void clearCache(boolean allocationEnabled, CursorContext cursorContext) {}

    private static final class FileIdGenerator implements IdGenerator {
        private final IdType idType;
        private final PagedFile file;
        private final StoreFile storeFile;
        private final long maxId;
        private final boolean readOnly;
        private final int idsPerEntry;
        /** Ranges as start to end (exclusive), not overlapping and not touching. */
        private final TreeMap<Long, Long> free = new TreeMap<>();
        private final TreeMap<Long, Long> deleted = new TreeMap<>();
        private long highId;
        private long highestWritten = -1;
        private boolean needsRebuild;
        private boolean changed;
        private boolean closed;

        FileIdGenerator(
                IdType idType,
                PagedFile file,
                StoreFile storeFile,
                long maxId,
                boolean readOnly,
                IdSlotDistribution slotDistribution) {
            this.idType = idType;
            this.file = file;
            this.storeFile = storeFile;
            this.maxId = maxId;
            this.readOnly = readOnly;
            this.idsPerEntry = Math.max(1, slotDistribution.idsPerEntry());
        }

        @Override
        public IdType idType() {
            return idType;
        }

        @Override
        public synchronized long nextId(CursorContext cursorContext) {
            if (!free.isEmpty()) {
                long id = free.firstKey();
                removeRange(free, id, id + 1);
                return id;
            }
            return fromHighId(1);
        }

        @Override
        public synchronized ConsecutiveId nextConsecutiveIdRange(
                int numberOfIds, int flags, CursorContext cursorContext) {
            boolean withinEntry = (flags & FLAG_WITHIN_ENTRY) != 0 && numberOfIds <= idsPerEntry;
            for (Map.Entry<Long, Long> range : free.entrySet()) {
                long start = range.getKey();
                if (withinEntry && crossesEntry(start, numberOfIds)) {
                    start = nextEntryStart(start);
                }
                if (start + numberOfIds <= range.getValue()) {
                    removeRange(free, start, start + numberOfIds);
                    return new ConsecutiveId(start, numberOfIds);
                }
            }
            if ((flags & FLAG_FRAGMENTS_ALLOWED) != 0 && !free.isEmpty()) {
                long bestStart = -1;
                long bestLength = 0;
                for (Map.Entry<Long, Long> range : free.entrySet()) {
                    for (long start = range.getKey(); start < range.getValue() && bestLength < numberOfIds; ) {
                        long end = withinEntry ? Math.min(range.getValue(), nextEntryStart(start)) : range.getValue();
                        if (end - start > bestLength) {
                            bestStart = start;
                            bestLength = end - start;
                        }
                        start = end;
                    }
                }
                int length = (int) Math.min(bestLength, numberOfIds);
                removeRange(free, bestStart, bestStart + length);
                return new ConsecutiveId(bestStart, length);
            }
            if (withinEntry && crossesEntry(highId, numberOfIds)) {
                long skipped = highId;
                highId = nextEntryStart(highId);
                addRange(free, skipped, highId);
                changed = true;
            }
            return new ConsecutiveId(fromHighId(numberOfIds), numberOfIds);
        }

        private boolean crossesEntry(long start, int numberOfIds) {
            return start / idsPerEntry != (start + numberOfIds - 1) / idsPerEntry;
        }

        private long nextEntryStart(long id) {
            return (id / idsPerEntry + 1) * idsPerEntry;
        }

        private long fromHighId(int numberOfIds) {
            long id = highId;
            if (id + numberOfIds - 1 > maxId) {
                throw new IllegalStateException("Ids of " + idType + " in " + storeFile + " exceed the highest id " + maxId);
            }
            highId += numberOfIds;
            changed = true;
            return id;
        }

        @Override
        public synchronized long getHighId() {
            return highId;
        }

        @Override
        public synchronized void setHighId(long highId) {
            this.highId = highId;
            removeRange(free, highId, Long.MAX_VALUE);
            removeRange(deleted, highId, Long.MAX_VALUE);
            highestWritten = Math.min(highestWritten, highId - 1);
            changed = true;
        }

        @Override
        public synchronized long getHighestWritten() {
            return highestWritten;
        }

        @Override
        public synchronized void markHighestWrittenAtHighId() {
            highestWritten = highId - 1;
            changed = true;
        }

        @Override
        public synchronized void setHighestPossibleIdInUse(long highestIdInUse) {
            if (highestIdInUse >= highId) {
                highId = highestIdInUse + 1;
                changed = true;
            }
        }

        @Override
        public synchronized long getUnusedIdCount() {
            return size(free) + size(deleted);
        }

        @Override
        public synchronized IdIterator notUsedIdsIterator(long fromIdInclusive, long toIdExclusive) {
            TreeMap<Long, Long> notUsed = new TreeMap<>(free);
            deleted.forEach((start, end) -> addRange(notUsed, start, end));
            long to = Math.min(toIdExclusive, highId);
            Iterator<Map.Entry<Long, Long>> ranges = notUsed.entrySet().iterator();
            return new IdIterator() {
                private long next = -1;
                private long end = -1;

                @Override
                public boolean hasNext() {
                    while (next >= end || next >= to) {
                        if (!ranges.hasNext()) {
                            return false;
                        }
                        Map.Entry<Long, Long> range = ranges.next();
                        next = Math.max(range.getKey(), fromIdInclusive);
                        end = Math.min(range.getValue(), to);
                    }
                    return true;
                }

                @Override
                public long next() {
                    if (!hasNext()) {
                        throw new IllegalStateException("No more ids");
                    }
                    return next++;
                }

                @Override
                public void close() {}
            };
        }

        /**
         * After a missing id file: the free ids are the visited ones, up to the highest id in use,
         * or, if the visited ids are those in use, every other id below the new high id.
         */
        @Override
        public void start(FreeIds freeIdsForRebuild, CursorContext cursorContext) throws IOException {
            synchronized (this) {
                if (!needsRebuild) {
                    return;
                }
            }
            TreeMap<Long, Long> visited = new TreeMap<>();
            long highestInUse = freeIdsForRebuild.accept((id, numberOfIds) -> addRange(visited, id, id + numberOfIds));
            synchronized (this) {
                free.clear();
                deleted.clear();
                if (freeIdsForRebuild.visitsDeletedIds()) {
                    highId = highestInUse + 1;
                    visited.forEach((start, end) -> addRange(free, start, Math.min(end, highId)));
                    removeRange(free, highId, Long.MAX_VALUE);
                } else {
                    highId = Math.max(highestInUse + 1, visited.isEmpty() ? 0 : visited.lastEntry().getValue());
                    long start = 0;
                    for (Map.Entry<Long, Long> used : visited.entrySet()) {
                        addRange(free, start, used.getKey());
                        start = used.getValue();
                    }
                    addRange(free, start, highId);
                }
                highestWritten = highId - 1;
                needsRebuild = false;
                changed = true;
            }
        }

        @Override
        public TransactionalMarker transactionalMarker(CursorContext cursorContext) {
            return new TransactionalMarker() {
                @Override
                public void markUsed(long id, int numberOfIds) {
                    synchronized (FileIdGenerator.this) {
                        growTo(id + numberOfIds);
                        removeRange(free, id, id + numberOfIds);
                        removeRange(deleted, id, id + numberOfIds);
                        highestWritten = Math.max(highestWritten, id + numberOfIds - 1);
                        changed = true;
                    }
                }

                @Override
                public void markDeleted(long id, int numberOfIds) {
                    synchronized (FileIdGenerator.this) {
                        growTo(id + numberOfIds);
                        removeRange(free, id, id + numberOfIds);
                        addRange(deleted, id, id + numberOfIds);
                        changed = true;
                    }
                }

                @Override
                public void close() {}
            };
        }

        /** Ids marked beyond the high id move it up; the ids skipped on the way are free. */
        private void growTo(long end) {
            if (end > highId) {
                addRange(free, highId, end);
                highId = end;
            }
        }

        @Override
        public synchronized void maintenance(CursorContext cursorContext) {
            deleted.forEach((start, end) -> addRange(free, start, end));
            deleted.clear();
        }

        /**
         * The flush event and the block accessor passed in are ignored here, because write always
         * flushes with null ones; the kernel's generator passes them on to the checkpoint of its
         * tree.
         */
        @Override
        public void checkpoint(FileFlushEvent flushEvent, AsyncBlockAccessor asyncBlockAccessor, CursorContext cursorContext) {
            try {
                write();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        /** Free and deleted ranges lie below the high id and do not overlap; each that does not is reported. */
        @Override
        public synchronized boolean consistencyCheck(
                ReporterFactory reporterFactory,
                CursorContextFactory contextFactory,
                int numThreads,
                ProgressMonitorFactory progressMonitorFactory) {
            // The context factory, the thread count and the progress monitor are ignored here, so
            // the check runs on one thread and reports no progress; the kernel's generator passes
            // them to the check of its tree.
            IdReporter reporter = reporterFactory.getClass(IdReporter.class);
            boolean consistent = true;
            if ((!free.isEmpty() && free.lastEntry().getValue() > highId)
                    || (!deleted.isEmpty() && deleted.lastEntry().getValue() > highId)) {
                reporter.aboveHighId(idType, storeFile, highId);
                consistent = false;
            }
            TreeMap<Long, Long> union = new TreeMap<>(free);
            deleted.forEach((start, end) -> addRange(union, start, end));
            if (size(union) != size(free) + size(deleted)) {
                reporter.freeAndDeleted(idType, storeFile);
                consistent = false;
            }
            return consistent;
        }

        @Override
        public synchronized void close() {
            if (closed) {
                return;
            }
            closed = true;
            try {
                write();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            } finally {
                if (file != null) {
                    file.close();
                }
            }
        }

        /**
         * Id file: page 0 starts with the magic, the high id, the highest id written and the number
         * of ranges not in use; the ranges follow as start and length, continuing on the next
         * pages. Deleted ids are kept as free: no reader survives a restart.
         */
        synchronized void write() throws IOException {
            // The kernel keeps its id file as a GBPTree, whose layout differs from the flat one
            // written here. A file from either one fails the magic check in the other's load.
            if (readOnly || file == null || !changed) {
                return;
            }
            changed = false;
            TreeMap<Long, Long> notUsed = new TreeMap<>(free);
            deleted.forEach((start, end) -> addRange(notUsed, start, end));
            // Page access uses the null cursor context, so the page work goes untraced whatever
            // context the caller holds; the kernel's generator does this work under the caller's
            // context.
            try (PageCursor cursor = file.io(0, PagedFile.PF_SHARED_WRITE_LOCK, CursorContext.NULL_CONTEXT)) {
                cursor.next(0);
                cursor.putLong(MAGIC);
                cursor.putLong(highId);
                cursor.putLong(highestWritten);
                cursor.putLong(notUsed.size());
                for (Map.Entry<Long, Long> range : notUsed.entrySet()) {
                    if (cursor.getOffset() + RANGE_BYTES > file.payloadSize()) {
                        cursor.next(cursor.getCurrentPageId() + 1);
                    }
                    cursor.putLong(range.getKey());
                    cursor.putLong(range.getValue() - range.getKey());
                }
            }
            file.flushAndForce(FileFlushEvent.NULL, AsyncBlockAccessor.EMPTY_ASYNC_BLOCK_ACCESSOR);
        }

        synchronized void load() throws IOException {
            try (PageCursor cursor = file.io(0, PagedFile.PF_SHARED_READ_LOCK, CursorContext.NULL_CONTEXT)) {
                if (!cursor.next(0) || cursor.getLong() != MAGIC) {
                    throw new IOException("File " + storeFile + " is not an id file");
                }
                highId = cursor.getLong();
                highestWritten = cursor.getLong();
                long ranges = cursor.getLong();
                for (long i = 0; i < ranges; i++) {
                    if (cursor.getOffset() + RANGE_BYTES > file.payloadSize()
                            && !cursor.next(cursor.getCurrentPageId() + 1)) {
                        throw new IOException("Id file " + storeFile + " ends before its last range");
                    }
                    long start = cursor.getLong();
                    addRange(free, start, start + cursor.getLong());
                }
            }
        }

        @Override
        public String toString() {
            return "IdGenerator[" + idType + ", highId:" + highId + ", " + storeFile + "]";
        }

        private static long size(TreeMap<Long, Long> ranges) {
            long size = 0;
            for (Map.Entry<Long, Long> range : ranges.entrySet()) {
                size += range.getValue() - range.getKey();
            }
            return size;
        }

        private static void addRange(TreeMap<Long, Long> ranges, long start, long end) {
            if (start >= end) {
                return;
            }
            Map.Entry<Long, Long> before = ranges.floorEntry(start);
            if (before != null && before.getValue() >= start) {
                start = before.getKey();
                end = Math.max(end, before.getValue());
                ranges.remove(before.getKey());
            }
            Map.Entry<Long, Long> after;
            while ((after = ranges.ceilingEntry(start)) != null && after.getKey() <= end) {
                end = Math.max(end, after.getValue());
                ranges.remove(after.getKey());
            }
            ranges.put(start, end);
        }

        private static void removeRange(TreeMap<Long, Long> ranges, long start, long end) {
            Map.Entry<Long, Long> before = ranges.floorEntry(start);
            if (before != null && before.getValue() > start) {
                ranges.remove(before.getKey());
                if (before.getKey() < start) {
                    ranges.put(before.getKey(), start);
                }
                if (before.getValue() > end) {
                    ranges.put(end, before.getValue());
                }
            }
            Map.Entry<Long, Long> after;
            while ((after = ranges.ceilingEntry(start)) != null && after.getKey() < end) {
                ranges.remove(after.getKey());
                if (after.getValue() > end) {
                    ranges.put(end, after.getValue());
                }
            }
        }
    }
}
