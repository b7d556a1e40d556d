/*
 * Lists the vector files of a block-format database by walking every key of the vector stores
 * tree, building one VectorFile per key from the key's coordinate type and dimensions. The
 * constructor opens a seeker over the full key range at once, fetchNextOrNull advances it one key
 * at a time, and close releases only that seeker, not the tree. The standalone factories open the
 * tree themselves and return an iterator whose close shuts both the seeker and the tree.
 * standaloneOrEmpty turns a missing tree file into an empty iteration.
 */
package org.neo4j.internal.blockformat;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.OpenOption;

import org.eclipse.collections.api.set.ImmutableSet;
import org.neo4j.common.EmptyDependencyResolver;
import org.neo4j.configuration.Config;
import org.neo4j.configuration.GraphDatabaseSettings;
import org.neo4j.graphdb.ResourceIterator;
import org.neo4j.index.internal.gbptree.GBPTree;
import org.neo4j.index.internal.gbptree.RecoveryCleanupWorkCollector;
import org.neo4j.index.internal.gbptree.Seeker;
import org.neo4j.index.internal.gbptree.TreeFileNotFoundException;
import org.neo4j.internal.helpers.collection.Iterators;
import org.neo4j.internal.helpers.collection.PrefetchingResourceIterator;
import org.neo4j.io.IOUtils;
import org.neo4j.io.fs.FileSystemAbstraction;
import org.neo4j.io.pagecache.PageCache;
import org.neo4j.io.pagecache.context.CursorContext;
import org.neo4j.io.pagecache.context.CursorContextFactory;
import org.neo4j.io.pagecache.tracing.PageCacheTracer;
import org.neo4j.kernel.impl.index.schema.NullValue;

class VectorFilesIterator extends PrefetchingResourceIterator<VectorFile> {
    protected final BlockDatabaseLayout blockDatabaseLayout;
    protected final GBPTree<VectorStoresLayout.Key, NullValue> tree;
    protected final CursorContext cursorContext;
    protected final Seeker<VectorStoresLayout.Key, NullValue> seek;

    VectorFilesIterator(
            GBPTree<VectorStoresLayout.Key, NullValue> tree,
            BlockDatabaseLayout blockDatabaseLayout,
            CursorContext cursorContext) {
        this.tree = tree;
        this.blockDatabaseLayout = blockDatabaseLayout;
        this.cursorContext = cursorContext;
        VectorStoresLayout.Key low = VectorStoresLayout.VECTOR_STORES_LAYOUT.newKey();
        VectorStoresLayout.Key high = VectorStoresLayout.VECTOR_STORES_LAYOUT.newKey();
        VectorStoresLayout.VECTOR_STORES_LAYOUT.initializeAsLowest(low);
        VectorStoresLayout.VECTOR_STORES_LAYOUT.initializeAsHighest(high);
        try {
            // Because the seeker is opened here, an IOException surfaces during construction,
            // rethrown unchecked, before any element is fetched; the lowest and highest keys make
            // the range cover every stored entry.
            this.seek = tree.seek(low, high, cursorContext);
        } catch (IOException ioe) {
            throw new UncheckedIOException(ioe);
        }
    }

    @Override
    protected VectorFile fetchNextOrNull() {
        try {
            // Returning null once the seeker is exhausted signals that no keys remain.
            if (!seek.next()) {
                return null;
            }
        } catch (IOException ioe) {
            throw new UncheckedIOException(ioe);
        }

        VectorStoresLayout.Key key = seek.key();
        return blockDatabaseLayout.vectorFile(key.coordinateType, key.dimensions);
    }

    @Override
    public void close() {
        try {
            if (seek != null) {
                seek.close();
            }
        } catch (IOException ioe) {
            throw new UncheckedIOException(ioe);
        }
    }

    static ResourceIterator<VectorFile> standalone(
            FileSystemAbstraction filesystem,
            BlockDatabaseLayout blockDatabaseLayout,
            String databaseName,
            PageCache pageCache,
            CursorContext cursorContext) {
        // Open options come from a config that sets only the database format to block, so the tree
        // is opened as a block-format store whatever the caller's own configuration is.
        final ImmutableSet<OpenOption> immutableOpenOptionSet = Stores.openOptions(
                Config.newBuilder()
                        .set(GraphDatabaseSettings.db_format, "block")
                        .build(),
                pageCache);
        GBPTree<VectorStoresLayout.Key, NullValue> tree = AbstractVectorStoreHolder.instantiateVectorStoresTree(
                pageCache,
                filesystem,
                blockDatabaseLayout.vectorStoresStore(),
                RecoveryCleanupWorkCollector.ignore(),
                true,
                immutableOpenOptionSet,
                databaseName,
                CursorContextFactory.NULL_CONTEXT_FACTORY,
                PageCacheTracer.NULL,
                EmptyDependencyResolver.EMPTY_RESOLVER);
        VectorFilesIterator i = new VectorFilesIterator(tree, blockDatabaseLayout, cursorContext);
        // The iterator is closed before the tree, so the seeker is released while its tree is
        // still open.
        return Iterators.resourceIterator(
                i,
                () -> IOUtils.closeAllUnchecked(i, tree)
                );
    }

    static ResourceIterator<VectorFile> standaloneOrEmpty(
            FileSystemAbstraction fileSystem,
            BlockDatabaseLayout blockDatabaseLayout,
            String databaseName,
            PageCache pageCache,
            CursorContext cursorContext) {
        try {
            return standalone(fileSystem, blockDatabaseLayout, databaseName, pageCache, cursorContext);
        } catch (TreeFileNotFoundException tfnfe) {
            return Iterators.emptyResourceIterator();
        }
    }
}
