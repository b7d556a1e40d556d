/*
 * Base of the stores that keep their entries in one GBPTree and hand out their ids from an id
 * generator: the token stores and the schema store. Each key belongs to one id. Writing entries
 * marks their ids in use and deleting them marks the ids deleted. The id generator keeps its ids
 * in an id file next to the store file; when that file is missing, the ids are rebuilt from the
 * keys in the tree. Walks over entries follow the bounds they were given, and if the visitor moves
 * those bounds, the walk goes on over the new range.
 */
package org.neo4j.internal.blockformat.metadata;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.function.Consumer;

import org.eclipse.collections.api.set.ImmutableSet;
import org.neo4j.annotations.documented.ReporterFactory;
import org.neo4j.common.DependencyResolver;
import org.neo4j.configuration.Config;
import org.neo4j.index.internal.gbptree.GBPTree;
import org.neo4j.index.internal.gbptree.Layout;
import org.neo4j.index.internal.gbptree.MultiRootGBPTree;
import org.neo4j.index.internal.gbptree.RecoveryCleanupWorkCollector;
import org.neo4j.index.internal.gbptree.Seeker;
import org.neo4j.index.internal.gbptree.Writer;
import org.neo4j.internal.helpers.progress.ProgressMonitorFactory;
import org.neo4j.internal.id.FreeIds;
import org.neo4j.internal.id.IdGenerator;
import org.neo4j.internal.id.IdGeneratorFactory;
import org.neo4j.internal.id.IdSlotDistribution;
import org.neo4j.internal.id.IdType;
import org.neo4j.io.IOUtils;
import org.neo4j.io.async.AsyncBlockAccessor;
import org.neo4j.io.fs.FileSystemAbstraction;
import org.neo4j.io.pagecache.PageCache;
import org.neo4j.io.pagecache.context.CursorContext;
import org.neo4j.io.pagecache.context.CursorContextFactory;
import org.neo4j.io.pagecache.impl.muninn.StoreFile;
import org.neo4j.io.pagecache.tracing.FileFlushEvent;
import org.neo4j.io.pagecache.tracing.PageCacheTracer;
import org.neo4j.kernel.impl.index.schema.ConsistencyCheckable;
import org.neo4j.storageengine.CheckpointableStore;

public abstract class BaseGBPTreeStore<KEY, VALUE> implements ConsistencyCheckable, CheckpointableStore, AutoCloseable {
    private final Layout<KEY, VALUE> layout;
    private final GBPTree<KEY, VALUE> tree;
    private final StoreFile storeFile;
    private final IdGenerator idGenerator;

    protected BaseGBPTreeStore(
            String databaseName,
            String name,
            Layout<KEY, VALUE> layout,
            PageCache pageCache,
            FileSystemAbstraction fs,
            StoreFile storeFile,
            Config config,
            IdGeneratorFactory idGeneratorFactory,
            IdType idType,
            int highestId,
            RecoveryCleanupWorkCollector recoveryCleanupWorkCollector,
            boolean readOnly,
            CursorContextFactory contextFactory,
            PageCacheTracer pageCacheTracer,
            ImmutableSet<OpenOption> openOptions,
            DependencyResolver databaseDependencies)
            throws IOException {
        this.layout = layout;
        this.storeFile = storeFile;
        this.tree = new GBPTree<>(
                pageCache,
                fs,
                storeFile,
                layout,
                MultiRootGBPTree.NO_MONITOR,
                GBPTree.NO_HEADER_READER,
                recoveryCleanupWorkCollector,
                readOnly,
                openOptions,
                databaseName,
                name,
                contextFactory,
                pageCacheTracer,
                databaseDependencies);
        IdGenerator generator = null;
        try (var cursorContext = contextFactory.create("Open " + name)) {
            generator = idGeneratorFactory.open(
                    pageCache,
                    idFile(storeFile),
                    idType,
                    () -> highestIdInTree(cursorContext) + 1,
                    highestId,
                    readOnly,
                    config,
                    contextFactory,
                    openOptions,
                    IdSlotDistribution.SINGLE_IDS);
            generator.start(this::visitFreeIds, cursorContext);
            this.idGenerator = generator;
        } catch (IOException | RuntimeException e) {
            IOUtils.closeAllUnchecked(generator, tree);
            throw e;
        }
    }

    /**
     * The id file of a store file: its name with ".id" added.
     */
    static StoreFile idFile(StoreFile storeFile) {
        Path path = storeFile.baseSegment();
        return new StoreFile(path.resolveSibling(path.getFileName() + ".id"));
    }

    /**
     * The id that the key belongs to.
     */
    protected abstract long idOf(KEY key);

    public IdGenerator idGenerator() {
        return idGenerator;
    }

    @Override
    public StoreFile storeFile() {
        return storeFile;
    }

    /**
     * Visits every entry in key order until the visitor returns true.
     */
    protected void visitEntries(CursorContext cursorContext, boolean readValues, KeyValueVisitor<KEY, VALUE> visitor) {
        KEY from = layout.newKey();
        KEY to = layout.newKey();
        layout.initializeAsLowest(from);
        layout.initializeAsHighest(to);
        visitEntries(cursorContext, readValues, from, to, visitor);
    }

    /**
     * Visits the entries from the first key up to, not including, the second (just that key when
     * both are equal) until the visitor returns true. A visitor may change the two key objects it
     * passed in; the walk then goes on over the range they now give.
     */
    protected void visitEntries(
            CursorContext cursorContext, boolean readValues, KEY from, KEY to, KeyValueVisitor<KEY, VALUE> visitor) {
        KEY seekFrom = layout.copyKey(from, layout.newKey());
        KEY seekTo = layout.copyKey(to, layout.newKey());
        try (Seeker<KEY, VALUE> seeker = tree.allocateSeeker(cursorContext)) {
            boolean boundsMoved = true;
            while (boundsMoved) {
                boundsMoved = false;
                tree.seek(seeker, seekFrom, seekTo, readValues);
                while (!boundsMoved && seeker.next()) {
                    if (visitor.visit(seeker.key(), seeker.value())) {
                        return;
                    }
                    boundsMoved = layout.compare(from, seekFrom) != 0 || layout.compare(to, seekTo) != 0;
                }
                layout.copyKey(from, seekFrom);
                layout.copyKey(to, seekTo);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Writes the entries of one id and marks the id in use.
     */
    protected void write(long id, Consumer<Writer<KEY, VALUE>> writes, CursorContext cursorContext) throws IOException {
        write(id, 1, writes, cursorContext);
    }

    /**
     * Writes the entries of numIds consecutive ids starting at id and marks those ids in use.
     */
    protected void write(long id, int numIds, Consumer<Writer<KEY, VALUE>> writes, CursorContext cursorContext)
            throws IOException {
        try (var writer = tree.writer(cursorContext)) {
            writes.accept(writer);
        }
        try (var marker = idGenerator.transactionalMarker(cursorContext)) {
            marker.markUsed(id, numIds);
        }
    }

    /**
     * Removes the entries from the first key up to, not including, the second, and marks the
     * numIds ids from id deleted.
     */
    protected void delete(long id, int numIds, KEY from, KEY to, CursorContext cursorContext) throws IOException {
        var keys = new ArrayList<KEY>();
        visitEntries(cursorContext, false, from, to, (key, value) -> {
            keys.add(layout.copyKey(key, layout.newKey()));
            return false;
        });
        try (var writer = tree.writer(cursorContext)) {
            keys.forEach(writer::remove);
        }
        try (var marker = idGenerator.transactionalMarker(cursorContext)) {
            marker.markDeleted(id, numIds);
        }
    }

    @Override
    public void checkpoint(
            FileFlushEvent.FileFlushEventProvider flushEvent,
            AsyncBlockAccessor asyncBlockAccessor,
            CursorContext cursorContext) {
        try (var fileFlushEvent = flushEvent.beginFileFlush()) {
            idGenerator.checkpoint(fileFlushEvent, asyncBlockAccessor, cursorContext);
            tree.checkpoint(fileFlushEvent, asyncBlockAccessor, cursorContext);
        }
    }

    @Override
    public boolean consistencyCheck(
            ReporterFactory reporterFactory,
            CursorContextFactory contextFactory,
            int numThreads,
            ProgressMonitorFactory progressMonitorFactory) {
        return tree.consistencyCheck(reporterFactory, contextFactory, numThreads, progressMonitorFactory)
                & idGenerator.consistencyCheck(reporterFactory, contextFactory, numThreads, progressMonitorFactory);
    }

    @Override
    public void close() throws IOException {
        IOUtils.closeAll(idGenerator, tree);
    }

    private long highestIdInTree(CursorContext cursorContext) {
        KEY lowest = layout.newKey();
        KEY highest = layout.newKey();
        layout.initializeAsLowest(lowest);
        layout.initializeAsHighest(highest);
        try (Seeker<KEY, VALUE> seeker = tree.seek(highest, lowest, cursorContext)) {
            return seeker.next() ? idOf(seeker.key()) : -1;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Visits the ids below the highest id in use that no key belongs to.
     */
    private long visitFreeIds(FreeIds.IdVisitor idVisitor) {
        long[] nextId = {0};
        visitEntries(CursorContext.NULL_CONTEXT, false, (key, value) -> {
            long id = idOf(key);
            if (id > nextId[0]) {
                idVisitor.accept(nextId[0], Math.toIntExact(id - nextId[0]));
            }
            nextId[0] = Math.max(nextId[0], id + 1);
            return false;
        });
        return nextId[0] - 1;
    }

    /**
     * Receives the entries of a walk.
     */
    @FunctionalInterface
    public interface KeyValueVisitor<KEY, VALUE> {
        /**
         * @return true to stop the walk.
         */
        boolean visit(KEY key, VALUE value);
    }
}
