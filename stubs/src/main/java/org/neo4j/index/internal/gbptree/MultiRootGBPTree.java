/*
 * Stand-in for the host kernel's tree with many roots, each root a tree of its own. The entries of
 * each root are held in memory in the layout's key order, their values kept as the bytes that the
 * layout writes. A checkpoint, and a close, write all roots and entries into the tree's file through
 * the page cache, keys by the layout and values as written; opening the file reads them back. The
 * single-root GBPTree runs on the same machinery.
 */
package org.neo4j.index.internal.gbptree;

import java.io.Closeable;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.OpenOption;
import java.nio.file.StandardOpenOption;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.NavigableMap;
import java.util.concurrent.ConcurrentSkipListMap;
import org.eclipse.collections.api.set.ImmutableSet;
import org.neo4j.annotations.documented.Documented;
import org.neo4j.annotations.documented.ReporterFactory;
import org.neo4j.common.DependencyResolver;
import org.neo4j.internal.helpers.progress.ProgressMonitorFactory;
import org.neo4j.io.async.AsyncBlockAccessor;
import org.neo4j.io.fs.FileSystemAbstraction;
import org.neo4j.io.pagecache.PageCache;
import org.neo4j.io.pagecache.PageCacheOpenOptions;
import org.neo4j.io.pagecache.PageCursor;
import org.neo4j.io.pagecache.PagedFile;
import org.neo4j.io.pagecache.context.CursorContext;
import org.neo4j.io.pagecache.context.CursorContextFactory;
import org.neo4j.io.pagecache.impl.muninn.MuninnPageCursor;
import org.neo4j.io.pagecache.impl.muninn.StoreFile;
import org.neo4j.io.pagecache.tracing.FileFlushEvent;
import org.neo4j.io.pagecache.tracing.PageCacheTracer;

public class MultiRootGBPTree<ROOT_KEY, KEY, VALUE> implements Closeable {
    public static final Monitor NO_MONITOR = new Monitor() {};
    public static final Header.Reader NO_HEADER_READER = headerData -> {};

    private static final long MAGIC = 0x5354414E44545245L;
    private static final byte END_OF_PAGE = 0;
    private static final byte ROOT = 1;
    private static final byte ENTRY = 2;
    private static final byte END = 3;
    private static final int RECORD_HEADER = Byte.BYTES + Short.BYTES + Short.BYTES;

    private final Layout<KEY, VALUE> layout;
    private final Layout<ROOT_KEY, ?> rootLayout;
    private final ConcurrentSkipListMap<ROOT_KEY, Root> roots;
    private final Root singleRoot;
    private final StoreFile storeFile;
    private final PagedFile pagedFile;
    private final ByteOrder order;
    private final boolean readOnly;
    private final int keyValueSizeCap;
    private final Object checkpointLock = new Object();
    private volatile boolean changed;
    private boolean closed;

    public interface Monitor {}

    /** One root's entries: seeks and writers of one tree of a multi-root tree. */
    public interface DataTree<KEY, VALUE> {
        Seeker<KEY, VALUE> seek(KEY fromInclusive, KEY toExclusive, CursorContext cursorContext) throws IOException;

        Writer<KEY, VALUE> writer(CursorContext cursorContext) throws IOException;
    }

    public interface RootVisitor<ROOT_KEY> {
        /** Returns true to stop the visit. */
        boolean visit(ROOT_KEY root) throws IOException;
    }

    public MultiRootGBPTree(
            PageCache pageCache,
            FileSystemAbstraction fileSystem,
            StoreFile storeFile,
            Layout<KEY, VALUE> dataLayout,
            Monitor monitor,
            Header.Reader headerReader,
            RecoveryCleanupWorkCollector recoveryCleanupWorkCollector,
            boolean readOnly,
            ImmutableSet<OpenOption> openOptions,
            String databaseName,
            String name,
            CursorContextFactory contextFactory,
            RootLayerConfiguration<ROOT_KEY> rootLayerConfiguration,
            PageCacheTracer pageCacheTracer,
            DependencyResolver dependencyResolver,
            TreeNodeLayoutFactory treeNodeLayoutFactory,
            StructureWriteLog structureWriteLog,
            boolean ignoredFlag) {
        // Only the page cache, file system, file, the two layouts, header reader, read-only flag,
        // open options and database name reach this stub. The monitor, recovery cleanup collector,
        // tracers, context factory, node layout factory and write log are ignored, whereas the
        // host tree reports events to its monitor and hands its recovery cleanup work to the
        // collector.
        this(pageCache, fileSystem, storeFile, dataLayout, rootLayerConfiguration.rootLayout(), headerReader, readOnly,
                openOptions, databaseName);
    }

    /** A tree whose roots are keyed by the root layout, or with one root when that is null. */
    MultiRootGBPTree(
            PageCache pageCache,
            FileSystemAbstraction fileSystem,
            StoreFile storeFile,
            Layout<KEY, VALUE> layout,
            Layout<ROOT_KEY, ?> rootLayout,
            Header.Reader headerReader,
            boolean readOnly,
            ImmutableSet<OpenOption> openOptions,
            String databaseName) {
        this.layout = layout;
        this.rootLayout = rootLayout;
        this.roots = rootLayout == null ? null : new ConcurrentSkipListMap<>(rootLayout);
        this.singleRoot = rootLayout == null ? new Root() : null;
        this.storeFile = storeFile;
        this.readOnly = readOnly;
        this.order = openOptions.contains(PageCacheOpenOptions.BIG_ENDIAN) ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN;
        this.keyValueSizeCap = DynamicSizeUtil.keyValueSizeCapFromPageSize(pageCache.pageSize());
        try {
            boolean exists = storeFile.exists(fileSystem) && storeFile.size(fileSystem) > 0;
            if (!exists && readOnly) {
                throw new TreeFileNotFoundException("Can not open tree file " + storeFile + " read-only: it does not exist");
            }
            this.pagedFile = pageCache.map(
                    storeFile, databaseName, exists ? openOptions : openOptions.newWith(StandardOpenOption.CREATE));
            try {
                if (exists) {
                    // Every root and entry of the file is read into memory here and served from
                    // memory afterwards, while the host tree reads its pages through the page
                    // cache only as seeks reach them.
                    load();
                    // The header reader is always given an empty buffer, unlike the host tree,
                    // which passes it the header data stored in the file.
                    headerReader.read(ByteBuffer.allocate(0));
                } else {
                    changed = true;
                    writeFile(CursorContext.NULL_CONTEXT);
                }
            } catch (IOException | RuntimeException e) {
                pagedFile.close();
                throw e;
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The root's tree; seeks and writers fail with DataTreeNotFoundException while it does not exist. */
    public DataTree<KEY, VALUE> access(ROOT_KEY root) {
        ROOT_KEY rootKey = copyRoot(root);
        return new DataTree<>() {
            @Override
            public Seeker<KEY, VALUE> seek(KEY fromInclusive, KEY toExclusive, CursorContext cursorContext) {
                TreeSeeker seeker = new TreeSeeker();
                seeker.init(existingRoot(rootKey), fromInclusive, toExclusive);
                return seeker;
            }

            @Override
            public Writer<KEY, VALUE> writer(CursorContext cursorContext) {
                return existingRoot(rootKey).writer();
            }
        };
    }

    public void create(ROOT_KEY root, CursorContext cursorContext) throws IOException {
        checkWritable();
        if (roots.putIfAbsent(copyRoot(root), new Root()) != null) {
            throw new DataTreeAlreadyExistsException("Root " + root + " already exists in " + storeFile);
        }
        changed = true;
    }

    public void delete(ROOT_KEY root, CursorContext cursorContext) throws IOException {
        checkWritable();
        synchronized (this) {
            Root existing = existingRoot(root);
            if (!existing.entries.isEmpty()) {
                throw new DataTreeNotEmptyException("Root " + root + " of " + storeFile + " still holds entries");
            }
            roots.remove(root);
        }
        changed = true;
    }

    public void visitAllRoots(CursorContext cursorContext, RootVisitor<ROOT_KEY> visitor) throws IOException {
        for (ROOT_KEY root : roots.keySet()) {
            if (visitor.visit(copyRoot(root))) {
                return;
            }
        }
    }

    /** Writes the tree to its file if it changed since it was last written. */
    public void checkpoint(FileFlushEvent flushEvent, AsyncBlockAccessor asyncBlockAccessor, CursorContext cursorContext) {
        try {
            // Each checkpoint that follows a change rewrites the whole tree from memory, page by
            // page. The host tree flushes only its dirty pages and records the new checkpoint
            // state.
            writeFile(cursorContext);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Entries are kept compact already; returns the number of pages freed, none. */
    public long compact(FileFlushEvent flushEvent, AsyncBlockAccessor asyncBlockAccessor, CursorContext cursorContext)
            throws IOException {
        return 0;
    }

    /** Every stored value reads back through the layout within its size; each that does not is reported. */
    public boolean consistencyCheck(
            ReporterFactory reporterFactory,
            CursorContextFactory contextFactory,
            int numThreads,
            ProgressMonitorFactory progressMonitorFactory) {
        // Only that each stored value decodes is checked here. The host tree also checks its
        // pages, its key order and its free space, and this stub reports no problems of that kind.
        TreeReporter reporter = reporterFactory.getClass(TreeReporter.class);
        Iterable<Root> all = singleRoot != null ? Collections.singletonList(singleRoot) : roots.values();
        VALUE value = layout.newValue();
        boolean consistent = true;
        for (Root root : all) {
            for (Map.Entry<KEY, byte[]> entry : root.entries.entrySet()) {
                try {
                    deserialize(entry.getValue(), value);
                } catch (IOException | RuntimeException e) {
                    reporter.unreadableValue(entry.getKey(), storeFile, e.getMessage());
                    consistent = false;
                }
            }
        }
        return consistent;
    }

    interface TreeReporter {
        @Documented("The value of key %s in %s does not read back: %s.")
        void unreadableValue(Object key, StoreFile file, String problem);
    }

    /** Nothing is cached apart from the entries themselves. */
    public void clearCache() {}

    public int keyValueSizeCap() {
        return keyValueSizeCap;
    }

    public long sizeInBytes() {
        try {
            return (pagedFile.getLastPageId() + 1) * pagedFile.payloadSize();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Writes the tree to its file unless it is read-only, then unmaps the file. */
    @Override
    public void close() throws IOException {
        synchronized (checkpointLock) {
            if (closed) {
                return;
            }
            closed = true;
        }
        try {
            if (!readOnly) {
                writeFile(CursorContext.NULL_CONTEXT);
            }
        } finally {
            pagedFile.close();
        }
    }

    Root singleRoot() {
        return singleRoot;
    }

    Seeker<KEY, VALUE> allocateSeeker() {
        return new TreeSeeker();
    }

    void seek(Seeker<KEY, VALUE> seeker, KEY fromInclusive, KEY toExclusive) {
        ((TreeSeeker) seeker).init(singleRoot, fromInclusive, toExclusive);
    }

    private Root existingRoot(ROOT_KEY rootKey) {
        Root root = roots.get(rootKey);
        if (root == null) {
            throw new DataTreeNotFoundException("Root " + rootKey + " does not exist in " + storeFile);
        }
        return root;
    }

    private ROOT_KEY copyRoot(ROOT_KEY root) {
        return rootLayout.copyKey(root, rootLayout.newKey());
    }

    private void checkWritable() {
        if (readOnly) {
            throw new IllegalStateException("Tree " + storeFile + " is read-only");
        }
    }

    private byte[] serialize(VALUE value) {
        byte[] bytes = new byte[layout.valueSize(value)];
        PageCursor cursor = MuninnPageCursor.onBytes(bytes, order);
        layout.writeValue(cursor, value);
        if (cursor.checkAndClearBoundsFlag() || cursor.getOffset() != bytes.length) {
            throw new IllegalStateException("Layout " + layout + " wrote " + cursor.getOffset()
                    + " bytes of a value of size " + bytes.length);
        }
        return bytes;
    }

    private void deserialize(byte[] bytes, VALUE into) throws IOException {
        PageCursor cursor = MuninnPageCursor.onBytes(bytes, order);
        layout.readValue(cursor, into, bytes.length);
        cursor.checkAndClearCursorException();
        if (cursor.checkAndClearBoundsFlag()) {
            throw new IOException("Layout " + layout + " read beyond a value of " + bytes.length + " bytes in " + storeFile);
        }
    }

    /**
     * File layout: page 0 holds the layout identifiers; from page 1 come records of a type byte,
     * a root (its key size and key) or an entry (key size, value size, key, value), until END.
     * A record that does not fit the rest of a page starts the next one, after END_OF_PAGE.
     */
    private void writeFile(CursorContext cursorContext) throws IOException {
        synchronized (checkpointLock) {
            if (readOnly || !changed) {
                return;
            }
            changed = false;
            try (PageCursor cursor = pagedFile.io(0, PagedFile.PF_SHARED_WRITE_LOCK, cursorContext)) {
                cursor.next(0);
                cursor.putLong(MAGIC);
                cursor.putLong(layout.identifier());
                cursor.putInt(layout.majorVersion());
                cursor.putInt(layout.minorVersion());
                cursor.putLong(rootLayout == null ? 0 : rootLayout.identifier());
                cursor.next(1);
                if (singleRoot != null) {
                    writeEntries(cursor, singleRoot);
                } else {
                    for (Map.Entry<ROOT_KEY, Root> root : roots.entrySet()) {
                        int rootKeySize = rootLayout.keySize(root.getKey());
                        makeRoom(cursor, Byte.BYTES + Short.BYTES + rootKeySize);
                        cursor.putByte(ROOT);
                        cursor.putShort((short) rootKeySize);
                        int start = cursor.getOffset();
                        rootLayout.writeKey(cursor, root.getKey());
                        checkWritten(cursor, start, rootKeySize, rootLayout);
                        writeEntries(cursor, root.getValue());
                    }
                }
                cursor.putByte(END);
            }
            pagedFile.flushAndForce(FileFlushEvent.NULL, AsyncBlockAccessor.EMPTY_ASYNC_BLOCK_ACCESSOR);
        }
    }

    private void writeEntries(PageCursor cursor, Root root) throws IOException {
        for (Map.Entry<KEY, byte[]> entry : root.entries.entrySet()) {
            int keySize = layout.keySize(entry.getKey());
            byte[] value = entry.getValue();
            makeRoom(cursor, RECORD_HEADER + keySize + value.length);
            cursor.putByte(ENTRY);
            cursor.putShort((short) keySize);
            cursor.putShort((short) value.length);
            int start = cursor.getOffset();
            layout.writeKey(cursor, entry.getKey());
            checkWritten(cursor, start, keySize, layout);
            cursor.putBytes(value);
        }
    }

    /** Moves to the next page unless the record and a closing type byte fit the rest of this one. */
    private void makeRoom(PageCursor cursor, int recordSize) throws IOException {
        if (cursor.getOffset() + recordSize + Byte.BYTES > pagedFile.payloadSize()) {
            cursor.putByte(END_OF_PAGE);
            cursor.next(cursor.getCurrentPageId() + 1);
        }
    }

    private void checkWritten(PageCursor cursor, int start, int keySize, Layout<?, ?> keyLayout) {
        if (cursor.checkAndClearBoundsFlag() || cursor.getOffset() - start != keySize) {
            throw new IllegalStateException("Layout " + keyLayout + " wrote " + (cursor.getOffset() - start)
                    + " bytes of a key of size " + keySize);
        }
    }

    private void load() throws IOException {
        try (PageCursor cursor = pagedFile.io(0, PagedFile.PF_SHARED_READ_LOCK, CursorContext.NULL_CONTEXT)) {
            if (!cursor.next(0)) {
                throw new IOException("Tree file " + storeFile + " has no header page");
            }
            long magic = cursor.getLong();
            long identifier = cursor.getLong();
            int major = cursor.getInt();
            int minor = cursor.getInt();
            long rootIdentifier = cursor.getLong();
            if (magic != MAGIC) {
                throw new IOException("File " + storeFile + " is not a tree file");
            }
            if (identifier != layout.identifier() || major != layout.majorVersion() || minor != layout.minorVersion()
                    || rootIdentifier != (rootLayout == null ? 0 : rootLayout.identifier())) {
                throw new IllegalStateException("Tree file " + storeFile + " was made with layout " + identifier + " version "
                        + major + "." + minor + ", not with " + layout);
            }
            if (!cursor.next(1)) {
                throw new IOException("Tree file " + storeFile + " has no data page");
            }
            Root root = singleRoot;
            while (true) {
                byte type = cursor.getByte();
                if (type == END) {
                    break;
                } else if (type == END_OF_PAGE) {
                    if (!cursor.next(cursor.getCurrentPageId() + 1)) {
                        throw new IOException("Tree file " + storeFile + " ends before its last entry");
                    }
                } else if (type == ROOT && rootLayout != null) {
                    int rootKeySize = cursor.getShort() & 0xFFFF;
                    ROOT_KEY rootKey = rootLayout.newKey();
                    rootLayout.readKey(cursor, rootKey, rootKeySize);
                    root = new Root();
                    roots.put(rootKey, root);
                } else if (type == ENTRY && root != null) {
                    int keySize = cursor.getShort() & 0xFFFF;
                    int valueSize = cursor.getShort() & 0xFFFF;
                    int start = cursor.getOffset();
                    KEY key = layout.newKey();
                    layout.readKey(cursor, key, keySize);
                    cursor.setOffset(start + keySize);
                    byte[] value = new byte[valueSize];
                    cursor.getBytes(value);
                    root.entries.put(key, value);
                } else {
                    throw new IOException("Tree file " + storeFile + " holds an unknown record type " + type);
                }
                cursor.checkAndClearCursorException();
                if (cursor.checkAndClearBoundsFlag()) {
                    throw new IOException("Tree file " + storeFile + " holds a record beyond its page");
                }
            }
        }
    }

    /** The entries of one root, by key, each with its value's bytes. */
    final class Root {
        private final ConcurrentSkipListMap<KEY, byte[]> entries = new ConcurrentSkipListMap<>(layout);

        Seeker<KEY, VALUE> seek(KEY fromInclusive, KEY toExclusive) {
            TreeSeeker seeker = new TreeSeeker();
            seeker.init(this, fromInclusive, toExclusive);
            return seeker;
        }

        Writer<KEY, VALUE> writer() {
            checkWritable();
            // A fresh writer is made on every call and none holds a lock, so several may be open
            // at once. The host tree, by default, refuses a second writer while one is open.
            return new TreeWriter(this);
        }
    }

    /**
     * Walks the keys from the first bound up to the second, ascending, or down to it when the first
     * is the greater; equal bounds find that one key. The bounds are copied, so the caller may
     * change its key objects during the walk.
     */
    private final class TreeSeeker implements Seeker<KEY, VALUE> {
        private final KEY key = layout.newKey();
        private final VALUE value = layout.newValue();
        private Iterator<Map.Entry<KEY, byte[]>> iterator = Collections.emptyIterator();

        void init(Root root, KEY fromInclusive, KEY toExclusive) {
            KEY from = layout.copyKey(fromInclusive, layout.newKey());
            KEY to = layout.copyKey(toExclusive, layout.newKey());
            int comparison = layout.compare(from, to);
            NavigableMap<KEY, byte[]> range = comparison == 0
                    ? root.entries.subMap(from, true, to, true)
                    : comparison < 0
                            ? root.entries.subMap(from, true, to, false)
                            : root.entries.subMap(to, false, from, true).descendingMap();
            iterator = range.entrySet().iterator();
        }

        @Override
        public boolean next() throws IOException {
            if (!iterator.hasNext()) {
                return false;
            }
            Map.Entry<KEY, byte[]> entry = iterator.next();
            layout.copyKey(entry.getKey(), key);
            deserialize(entry.getValue(), value);
            return true;
        }

        @Override
        public KEY key() {
            return key;
        }

        @Override
        public VALUE value() {
            return value;
        }

        @Override
        public void close() {
            iterator = Collections.emptyIterator();
        }
    }

    private final class TreeWriter implements Writer<KEY, VALUE> {
        private final Root root;

        TreeWriter(Root root) {
            this.root = root;
        }

        @Override
        public void put(KEY key, VALUE value) {
            byte[] bytes = checkedSerialize(key, value);
            synchronized (root) {
                // The entry goes only into the in-memory map, and the file learns of it at the
                // next checkpoint or close. In the host tree, writes change its pages in the page
                // cache directly.
                root.entries.put(layout.copyKey(key, layout.newKey()), bytes);
            }
            changed = true;
        }

        @Override
        public VALUE remove(KEY key) {
            byte[] removed;
            synchronized (root) {
                removed = root.entries.remove(key);
            }
            if (removed == null) {
                return null;
            }
            changed = true;
            VALUE value = layout.newValue();
            try {
                deserialize(removed, value);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return value;
        }

        @Override
        public void merge(KEY key, VALUE value, ValueMerger<KEY, VALUE> valueMerger) {
            merge(key, value, valueMerger, true);
        }

        @Override
        public void mergeIfExists(KEY key, VALUE value, ValueMerger<KEY, VALUE> valueMerger) {
            merge(key, value, valueMerger, false);
        }

        private void merge(KEY key, VALUE value, ValueMerger<KEY, VALUE> valueMerger, boolean insertIfAbsent) {
            synchronized (root) {
                Map.Entry<KEY, byte[]> existing = root.entries.ceilingEntry(key);
                if (existing == null || layout.compare(existing.getKey(), key) != 0) {
                    if (insertIfAbsent) {
                        put(key, value);
                    }
                    return;
                }
                KEY existingKey = layout.copyKey(existing.getKey(), layout.newKey());
                VALUE existingValue = layout.newValue();
                try {
                    deserialize(existing.getValue(), existingValue);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
                switch (valueMerger.merge(existingKey, key, existingValue, value)) {
                    case MERGED -> root.entries.put(existing.getKey(), checkedSerialize(existingKey, existingValue));
                    case REMOVED -> root.entries.remove(existing.getKey());
                    case UNCHANGED -> {
                        return;
                    }
                }
            }
            changed = true;
        }

        private byte[] checkedSerialize(KEY key, VALUE value) {
            byte[] bytes = serialize(value);
            int size = layout.keySize(key) + bytes.length;
            if (size > keyValueSizeCap) {
                throw new IllegalArgumentException("Key and value of " + size + " bytes exceed the cap of "
                        + keyValueSizeCap + " bytes of " + storeFile);
            }
            return bytes;
        }

        @Override
        public void yield() {}

        @Override
        public void close() {}
    }
}
