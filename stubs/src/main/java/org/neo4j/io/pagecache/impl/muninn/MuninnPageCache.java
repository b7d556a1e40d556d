/*
 * Stand-in for the host kernel's page cache: files are mapped into 8 KiB pages held on the heap,
 * loaded from the file on first use, written back on flush, on close and when the cache is full
 * and an unused page is evicted. Cursors read and write a page in the byte order of the mapping;
 * reads are optimistic and report through shouldRetry that another thread wrote the page.
 */
package org.neo4j.io.pagecache.impl.muninn;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.NoSuchFileException;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import org.eclipse.collections.api.set.ImmutableSet;
import org.neo4j.configuration.pagecache.ConfigurableIOBufferFactory;
import org.neo4j.io.async.AsyncBlockAccessor;
import org.neo4j.io.fs.FileSystemAbstraction;
import org.neo4j.io.fs.StoreChannel;
import org.neo4j.io.pagecache.PageCache;
import org.neo4j.io.pagecache.PageCacheOpenOptions;
import org.neo4j.io.pagecache.PageCursor;
import org.neo4j.io.pagecache.PagedFile;
import org.neo4j.io.pagecache.context.CursorContext;
import org.neo4j.io.pagecache.tracing.DatabaseFlushEvent;
import org.neo4j.io.pagecache.tracing.FileFlushEvent;
import org.neo4j.io.pagecache.tracing.PageCacheTracer;
import org.neo4j.memory.MemoryTracker;
import org.neo4j.scheduler.JobScheduler;

public class MuninnPageCache implements PageCache {
    private static final int PAGE_SIZE = 8192;
    private static final int MIN_CACHED_PAGES = 64;

    static final VersionStorageAccessor HEAP_VERSION_STORAGE = new HeapVersionStorage();

    private final FileSystemAbstraction fs;
    private final long maxCachedPages;
    private final Map<Path, Mapping> mappings = new HashMap<>();
    private final AtomicLong cachedPages = new AtomicLong();
    private final Object evictionLock = new Object();
    private boolean closed;

    /**
     * The job scheduler is ignored and no background eviction runs, unlike the real page cache;
     * here pages are evicted in evictIfFull on the thread that pins a page.
     */
    public MuninnPageCache(FileSystemAbstraction fs, JobScheduler jobScheduler, Configuration configuration) {
        this.fs = fs;
        this.maxCachedPages = Math.max(MIN_CACHED_PAGES, configuration.memory / PAGE_SIZE);
    }

    /** The configuration of a cache that holds at most this many bytes of pages. */
    public static Configuration forMemory(long bytes) {
        return new Configuration(bytes);
    }

    public static final class Configuration {
        private final long memory;

        private Configuration(long memory) {
            this.memory = memory;
        }

        /**
         * This setter and the four after it ignore their argument and return the configuration
         * unchanged, whereas the real configuration applies each setting to the cache it builds.
         */
        public Configuration memoryTracker(MemoryTracker memoryTracker) {
            return this;
        }

        public Configuration pageCacheTracer(PageCacheTracer pageCacheTracer) {
            return this;
        }

        public Configuration bufferFactory(ConfigurableIOBufferFactory bufferFactory) {
            return this;
        }

        public Configuration closeAllocatorOnShutdown(boolean closeAllocatorOnShutdown) {
            return this;
        }

        public Configuration faultLockStriping(int stripes) {
            return this;
        }
    }

    @Override
    public synchronized PagedFile map(StoreFile file, String databaseName, ImmutableSet<OpenOption> openOptions)
            throws IOException {
        if (closed) {
            throw new IllegalStateException("Page cache is closed");
        }
        Path path = file.baseSegment().toAbsolutePath().normalize();
        Mapping mapping = mappings.get(path);
        if (mapping == null) {
            boolean create = openOptions.contains(StandardOpenOption.CREATE)
                    || openOptions.contains(StandardOpenOption.CREATE_NEW);
            if (!create && !fs.fileExists(path)) {
                throw new NoSuchFileException(path.toString());
            }
            ByteOrder order = openOptions.contains(PageCacheOpenOptions.BIG_ENDIAN)
                    ? ByteOrder.BIG_ENDIAN
                    : ByteOrder.LITTLE_ENDIAN;
            StoreChannel channel = fs.open(
                    path, Set.of(StandardOpenOption.CREATE, StandardOpenOption.READ, StandardOpenOption.WRITE));
            mapping = new Mapping(path, channel, order);
            mappings.put(path, mapping);
        }
        mapping.references++;
        return new MuninnPagedFile(mapping);
    }

    @Override
    public int pageSize() {
        return PAGE_SIZE;
    }

    @Override
    public int pagePayloadSize(ImmutableSet<OpenOption> openOptions) {
        // The options are ignored and the whole page is payload; the real cache gives a smaller
        // payload for a file mapped with MULTI_VERSIONED, as it reserves part of each page for
        // version data.
        return PAGE_SIZE;
    }

    @Override
    public long maxCachedPages() {
        return maxCachedPages;
    }

    @Override
    public void flushAndForce(DatabaseFlushEvent flushEvent) throws IOException {
        for (Mapping mapping : mappingsSnapshot()) {
            mapping.flushAndForce();
        }
    }

    @Override
    public synchronized void close() {
        if (closed) {
            return;
        }
        closed = true;
        try {
            for (Mapping mapping : new ArrayList<>(mappings.values())) {
                mapping.unmap();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private synchronized List<Mapping> mappingsSnapshot() {
        return new ArrayList<>(mappings.values());
    }

    private synchronized void release(Mapping mapping) throws IOException {
        if (--mapping.references == 0) {
            mapping.unmap();
        }
    }

    /** Writes back and drops unpinned pages until the cache is a quarter below its limit. */
    private void evictIfFull() throws IOException {
        if (cachedPages.get() <= maxCachedPages) {
            return;
        }
        synchronized (evictionLock) {
            long target = maxCachedPages - maxCachedPages / 4;
            for (Mapping mapping : mappingsSnapshot()) {
                for (Page page : mapping.pages.values()) {
                    if (cachedPages.get() <= target) {
                        return;
                    }
                    if (page.pins.compareAndSet(0, -1)) {
                        if (page.dirty) {
                            page.dirty = false;
                            mapping.write(page);
                        }
                        mapping.pages.remove(page.id, page);
                        cachedPages.decrementAndGet();
                    }
                }
            }
        }
    }

    /** One mapped file: its channel and its cached pages, shared by every PagedFile mapping it. */
    private final class Mapping {
        private final Path path;
        private final StoreChannel channel;
        private final ByteOrder order;
        private final ConcurrentHashMap<Long, Page> pages = new ConcurrentHashMap<>();
        private final AtomicLong lastPageId;
        private int references;
        private volatile boolean deleteOnClose;
        private boolean unmapped;

        Mapping(Path path, StoreChannel channel, ByteOrder order) throws IOException {
            this.path = path;
            this.channel = channel;
            this.order = order;
            this.lastPageId = new AtomicLong((channel.size() + PAGE_SIZE - 1) / PAGE_SIZE - 1);
        }

        /** Pins the page, loading it first if it is not cached. */
        Page pin(long pageId) throws IOException {
            while (true) {
                Page page;
                try {
                    page = pages.computeIfAbsent(pageId, this::load);
                } catch (UncheckedIOException e) {
                    throw e.getCause();
                }
                int pins = page.pins.get();
                if (pins >= 0 && page.pins.compareAndSet(pins, pins + 1)) {
                    evictIfFull();
                    return page;
                }
                // Being evicted: its data reaches the file before it leaves the map.
                Thread.onSpinWait();
            }
        }

        private Page load(long pageId) {
            Page page = new Page(pageId);
            try {
                ByteBuffer buffer = ByteBuffer.wrap(page.data);
                long position = pageId * PAGE_SIZE;
                while (buffer.hasRemaining()) {
                    int read = channel.read(buffer, position + buffer.position());
                    if (read < 0) {
                        break;
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            cachedPages.incrementAndGet();
            return page;
        }

        void write(Page page) throws IOException {
            channel.writeAll(ByteBuffer.wrap(page.data.clone()), page.id * PAGE_SIZE);
        }

        void grow(long pageId) {
            lastPageId.accumulateAndGet(pageId, Math::max);
        }

        /** Does nothing once unmapped, as a flush of the whole cache may reach it after that. */
        synchronized void flushAndForce() throws IOException {
            if (unmapped) {
                return;
            }
            for (Page page : pages.values()) {
                if (page.dirty) {
                    page.dirty = false;
                    write(page);
                }
            }
            long size = (lastPageId.get() + 1) * PAGE_SIZE;
            if (channel.size() < size) {
                channel.writeAll(ByteBuffer.allocate(1), size - 1);
            }
            channel.force(false);
        }

        synchronized void unmap() throws IOException {
            mappings.remove(path);
            try {
                if (!deleteOnClose) {
                    flushAndForce();
                }
            } finally {
                cachedPages.addAndGet(-pages.size());
                pages.clear();
                unmapped = true;
                channel.close();
                if (deleteOnClose) {
                    fs.deleteFile(path);
                }
            }
        }
    }

    private static final class Page {
        final long id;
        /**
         * Page memory is a heap array in this stub, while the real page cache keeps its pages in
         * native memory.
         */
        final byte[] data = new byte[PAGE_SIZE];
        /** Cursors on the page; -1 once it is evicted. */
        final AtomicInteger pins = new AtomicInteger();
        /** Write cursors on the page. */
        final AtomicInteger writers = new AtomicInteger();
        /** Bumped whenever a write cursor is placed on the page or leaves it. */
        final AtomicLong writes = new AtomicLong();
        volatile boolean dirty;

        Page(long id) {
            this.id = id;
        }
    }

    /** The write cursors of the current thread, per page, so its readers do not wait for its own writers. */
    private static final ThreadLocal<Map<Page, Integer>> OWN_WRITERS = ThreadLocal.withInitial(IdentityHashMap::new);

    private final class MuninnPagedFile implements PagedFile {
        private final Mapping mapping;
        private boolean closed;

        MuninnPagedFile(Mapping mapping) {
            this.mapping = mapping;
        }

        @Override
        public PageCursor io(long pageId, int pfFlags, CursorContext cursorContext) {
            return new MuninnFilePageCursor(this, pageId, (pfFlags & PF_SHARED_WRITE_LOCK) != 0, cursorContext);
        }

        @Override
        public int payloadSize() {
            return PAGE_SIZE;
        }

        @Override
        public long getLastPageId() {
            return mapping.lastPageId.get();
        }

        @Override
        public void flushAndForce(FileFlushEvent flushEvent, AsyncBlockAccessor asyncBlockAccessor) throws IOException {
            mapping.flushAndForce();
        }

        @Override
        public void setDeleteOnClose(boolean deleteOnClose) {
            mapping.deleteOnClose = deleteOnClose;
        }

        @Override
        public synchronized void close() {
            if (!closed) {
                closed = true;
                try {
                    release(mapping);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        }

        @Override
        public String toString() {
            return mapping.path.toString();
        }
    }

    /** A cursor on a page of a mapped file. */
    private final class MuninnFilePageCursor extends MuninnPageCursor {
        private final MuninnPagedFile file;
        private final boolean write;
        private final CursorContext cursorContext;
        private Page page;
        private long currentPageId = -1;
        private long nextPageId;
        private long seenWrites;

        MuninnFilePageCursor(MuninnPagedFile file, long pageId, boolean write, CursorContext cursorContext) {
            super(file.mapping.order);
            this.file = file;
            this.write = write;
            this.cursorContext = cursorContext;
            this.nextPageId = pageId;
        }

        @Override
        public boolean next() throws IOException {
            return next(nextPageId);
        }

        @Override
        public boolean next(long pageId) throws IOException {
            unpin();
            if (pageId < 0 || (!write && pageId > file.mapping.lastPageId.get())) {
                return false;
            }
            if (write) {
                file.mapping.grow(pageId);
            }
            Page pinned = file.mapping.pin(pageId);
            if (write) {
                pinned.writers.incrementAndGet();
                OWN_WRITERS.get().merge(pinned, 1, Integer::sum);
                pinned.writes.incrementAndGet();
                pinned.dirty = true;
            }
            page = pinned;
            seenWrites = pinned.writes.get();
            currentPageId = pageId;
            nextPageId = pageId + 1;
            onPage(pinned.data, PAGE_SIZE);
            return true;
        }

        @Override
        public void unpin() {
            Page pinned = page;
            if (pinned == null) {
                return;
            }
            if (write) {
                pinned.dirty = true;
                pinned.writes.incrementAndGet();
                OWN_WRITERS.get().computeIfPresent(pinned, (p, n) -> n == 1 ? null : n - 1);
                pinned.writers.decrementAndGet();
            }
            pinned.pins.decrementAndGet();
            page = null;
            currentPageId = -1;
            offPage();
        }

        @Override
        public boolean shouldRetry() {
            Page pinned = page;
            if (write || pinned == null) {
                return false;
            }
            long writes = pinned.writes.get();
            int otherWriters = pinned.writers.get() - OWN_WRITERS.get().getOrDefault(pinned, 0);
            if (writes == seenWrites && otherWriters == 0) {
                return false;
            }
            seenWrites = writes;
            if (otherWriters > 0) {
                Thread.yield();
            }
            return true;
        }

        @Override
        public long getCurrentPageId() {
            return currentPageId;
        }

        @Override
        public PagedFile getPagedFile() {
            return file;
        }

        @Override
        public boolean isWriteLocked() {
            return write;
        }

        @Override
        public boolean includesChangesFromThisTransaction() {
            return cursorContext.includesCurrentTransaction();
        }

        @Override
        protected void checkWritable() {
            if (!write) {
                throw new IllegalStateException("Cannot write through a read cursor of " + file);
            }
        }

        @Override
        public void close() {
            unpin();
        }
    }

    /** Areas of version storage kept on the heap; an area stays for the life of the process. */
    private static final class HeapVersionStorage implements VersionStorageAccessor {
        private final ConcurrentHashMap<Long, byte[]> areas = new ConcurrentHashMap<>();
        private final AtomicLong nextPointer = new AtomicLong(1);

        @Override
        public int maxAreaSize() {
            return PAGE_SIZE;
        }

        @Override
        public long allocate(long visibilityBoundary, int size) {
            if (size <= 0 || size > PAGE_SIZE) {
                throw new IllegalArgumentException("Version storage area size " + size + " is not in 1.." + PAGE_SIZE);
            }
            long pointer = nextPointer.getAndIncrement();
            areas.put(pointer, new byte[size]);
            return pointer;
        }

        @Override
        public PageCursor writer(long pointer, long visibilityBoundary) {
            return MuninnPageCursor.onBytes(area(pointer), ByteOrder.LITTLE_ENDIAN);
        }

        @Override
        public PageCursor reader(long pointer) {
            return MuninnPageCursor.onBytes(area(pointer), ByteOrder.LITTLE_ENDIAN);
        }

        private byte[] area(long pointer) {
            byte[] area = areas.get(pointer);
            if (area == null) {
                throw new IllegalArgumentException("No version storage area at " + pointer);
            }
            return area;
        }
    }
}
