/*
 * Stand-in for the host kernel's tree of keys and values in the layout's order, persisted in one
 * file through the page cache: the single-root form of MultiRootGBPTree.
 */
package org.neo4j.index.internal.gbptree;

import java.io.Closeable;
import java.io.IOException;
import java.nio.file.OpenOption;
import org.eclipse.collections.api.set.ImmutableSet;
import org.neo4j.annotations.documented.ReporterFactory;
import org.neo4j.common.DependencyResolver;
import org.neo4j.internal.helpers.progress.ProgressMonitorFactory;
import org.neo4j.io.async.AsyncBlockAccessor;
import org.neo4j.io.fs.FileSystemAbstraction;
import org.neo4j.io.pagecache.PageCache;
import org.neo4j.io.pagecache.context.CursorContext;
import org.neo4j.io.pagecache.context.CursorContextFactory;
import org.neo4j.io.pagecache.impl.muninn.StoreFile;
import org.neo4j.io.pagecache.tracing.FileFlushEvent;
import org.neo4j.io.pagecache.tracing.PageCacheTracer;

public class GBPTree<KEY, VALUE> implements Closeable {
    public static final Header.Reader NO_HEADER_READER = MultiRootGBPTree.NO_HEADER_READER;

    private final MultiRootGBPTree<Void, KEY, VALUE> tree;

    /**
     * Opens the tree's file, or creates it unless read-only; a read-only open of a missing file
     * throws TreeFileNotFoundException. The header reader is called only for an existing file.
     */
    public GBPTree(
            PageCache pageCache,
            FileSystemAbstraction fileSystem,
            StoreFile storeFile,
            Layout<KEY, VALUE> layout,
            MultiRootGBPTree.Monitor monitor,
            Header.Reader headerReader,
            RecoveryCleanupWorkCollector recoveryCleanupWorkCollector,
            boolean readOnly,
            ImmutableSet<OpenOption> openOptions,
            String databaseName,
            String name,
            CursorContextFactory contextFactory,
            PageCacheTracer pageCacheTracer,
            DependencyResolver dependencyResolver) {
        this.tree = new MultiRootGBPTree<>(
                pageCache, fileSystem, storeFile, layout, null, headerReader, readOnly, openOptions, databaseName);
    }

    public GBPTree(
            PageCache pageCache,
            FileSystemAbstraction fileSystem,
            StoreFile storeFile,
            Layout<KEY, VALUE> layout,
            MultiRootGBPTree.Monitor monitor,
            Header.Reader headerReader,
            RecoveryCleanupWorkCollector recoveryCleanupWorkCollector,
            boolean readOnly,
            ImmutableSet<OpenOption> openOptions,
            String databaseName,
            String name,
            CursorContextFactory contextFactory,
            PageCacheTracer pageCacheTracer,
            DependencyResolver dependencyResolver,
            TreeNodeLayoutFactory treeNodeLayoutFactory,
            StructureWriteLog structureWriteLog) {
        this(pageCache, fileSystem, storeFile, layout, monitor, headerReader, recoveryCleanupWorkCollector, readOnly,
                openOptions, databaseName, name, contextFactory, pageCacheTracer, dependencyResolver);
    }

    /**
     * The entries from the first key up to, not including, the second, in order; downwards when the
     * first is the greater, and just the one key when both are equal.
     */
    public Seeker<KEY, VALUE> seek(KEY fromInclusive, KEY toExclusive, CursorContext cursorContext) throws IOException {
        return tree.singleRoot().seek(fromInclusive, toExclusive);
    }

    /** A seeker to be placed on ranges with {@link #seek(Seeker, Object, Object, boolean)}. */
    public Seeker<KEY, VALUE> allocateSeeker(CursorContext cursorContext) throws IOException {
        return tree.allocateSeeker();
    }

    /** Places the seeker on the range; values are always read, whatever the last argument says. */
    public void seek(Seeker<KEY, VALUE> seeker, KEY fromInclusive, KEY toExclusive, boolean readValues)
            throws IOException {
        tree.seek(seeker, fromInclusive, toExclusive);
    }

    public Writer<KEY, VALUE> writer(CursorContext cursorContext) throws IOException {
        return tree.singleRoot().writer();
    }

    /** Writer flags tune the host tree's locking; every stand-in writer is safe to use concurrently. */
    public Writer<KEY, VALUE> writer(int flags, CursorContext cursorContext) throws IOException {
        return tree.singleRoot().writer();
    }

    public void checkpoint(FileFlushEvent flushEvent, AsyncBlockAccessor asyncBlockAccessor, CursorContext cursorContext) {
        tree.checkpoint(flushEvent, asyncBlockAccessor, cursorContext);
    }

    public long compact(FileFlushEvent flushEvent, AsyncBlockAccessor asyncBlockAccessor, CursorContext cursorContext)
            throws IOException {
        return tree.compact(flushEvent, asyncBlockAccessor, cursorContext);
    }

    public boolean consistencyCheck(
            ReporterFactory reporterFactory,
            CursorContextFactory contextFactory,
            int numThreads,
            ProgressMonitorFactory progressMonitorFactory) {
        return tree.consistencyCheck(reporterFactory, contextFactory, numThreads, progressMonitorFactory);
    }

    public void clearCache() {
        tree.clearCache();
    }

    public int keyValueSizeCap() {
        return tree.keyValueSizeCap();
    }

    public long sizeInBytes() {
        return tree.sizeInBytes();
    }

    @Override
    public void close() throws IOException {
        tree.close();
    }
}
