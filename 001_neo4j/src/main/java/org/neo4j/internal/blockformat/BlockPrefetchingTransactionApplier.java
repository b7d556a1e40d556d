/*
 * Collects, per store file, the page ids that the visited block commands will touch, and on close
 * submits them to the page prefetcher as catchup prefetches. visit routes each block command back
 * to one of the handle methods through accept. Those methods turn ids into page ids with each
 * store's idPage and add them to sets that are created on first use. close then submits one sorted
 * array per non-empty store, one per vector store file, and a lazily computed list of dense-store
 * root pages. Only visiting and closing are supported; the direct application entry points throw.
 */
package org.neo4j.internal.blockformat;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.collections.api.factory.primitive.LongLists;
import org.eclipse.collections.api.list.primitive.MutableLongList;
import org.eclipse.collections.api.set.primitive.MutableLongSet;
import org.eclipse.collections.impl.set.mutable.primitive.LongHashSet;
import org.neo4j.collection.trackable.HeapTrackingArrayList;
import org.neo4j.io.pagecache.context.CursorContext;
import org.neo4j.io.pagecache.impl.muninn.StoreFile;
import org.neo4j.io.pagecache.prefetch.PagePrefetcher;
import org.neo4j.io.pagecache.prefetch.PagesSupplier;
import org.neo4j.io.pagecache.prefetch.PrefetchSource;
import org.neo4j.storageengine.api.StorageCommand;

/**
 * Collects the pages touched by the visited block commands and, when closed, submits them to the
 * page prefetcher as catchup prefetches, so that they can be loaded ahead of the actual application.
 */
public class BlockPrefetchingTransactionApplier extends BlockCommand.Dispatcher.Adapter implements BlockApplier {
    private final PagePrefetcher pagePrefetcher;
    private final Stores stores;

    /**
     * Each page set stays null until a command adds to it, so close can skip stores that no
     * command touched; being sets, two ids on the same page yield a single page id.
     */
    private MutableLongSet x1Pages;
    private MutableLongSet dynamicNodePages;
    private MutableLongSet dynamicRelationshipPages;
    private MutableLongSet bigPropertyValuePages;
    private MutableLongSet relationshipIdMapPages;
    /**
     * One set per vector store file, because the vector record's id type decides which store, and
     * so which file, its page belongs to.
     */
    private final Map<StoreFile, MutableLongSet> vectorPages = new HashMap<>();
    /**
     * Holds node ids rather than page ids: the root page of each dense node is only looked up when
     * the prefetcher asks for the pages.
     */
    private MutableLongSet denseNodes;

    public BlockPrefetchingTransactionApplier(PagePrefetcher pagePrefetcher, Stores stores) {
        this.pagePrefetcher = pagePrefetcher;
        this.stores = stores;
    }

    @Override
    public void close() throws IOException {
        // Each call below is a no-op for a store whose set was never created.
        submit(stores.x1Store.storeFile, x1Pages);
        submit(stores.dynamicRelationshipStore.storeFile, dynamicRelationshipPages);
        submit(stores.dynamicNodeStore.storeFile, dynamicNodePages);
        submit(stores.bigPropertyValueStore.storeFile, bigPropertyValuePages);
        submit(stores.relationshipIdMapStore.storeFile, relationshipIdMapPages);

        // Map entries are StoreFile to page set, matching submit's parameters, so every vector
        // store file gets its own submission.
        vectorPages.forEach(this::submit);

        // Roots are only resolved when the dense store reports that its roots can be prefetched;
        // otherwise the collected node ids are dropped.
        if (denseNodes != null && stores.denseStore.prefetchableRoots()) {
            // Passes a supplier instead of an array, so the root lookups run later with the cursor
            // context the prefetcher hands in.
            pagePrefetcher.submit(PrefetchSource.CATCHUP, stores.denseStore.storeFile(), new PagesSupplier() {
                @Override
                public long[] pageIds(CursorContext context) {
                    MutableLongList pageIds = LongLists.mutable.withInitialCapacity(denseNodes.size());
                    // Nodes whose root lookup comes back empty add no page.
                    denseNodes.forEach(nodeId -> {
                        stores.denseStore.rootPageId(nodeId, context).ifPresent(pageIds::add);
                    });
                    // Sorted like the other submissions; for example roots 40, 7, 19 are returned
                    // as 7, 19, 40.
                    return pageIds.toSortedArray();
                }

                @Override
                public boolean canCausePageFault() {
                    // Working out the page ids reads the dense store through rootPageId, so
                    // producing this list may itself fault pages in.
                    return true;
                }
            });
        }
    }

    /**
     * Sorts the set into a fresh array at submit time; a null set means nothing was collected for
     * that store.
     */
    private void submit(StoreFile storeFile, MutableLongSet pages) {
        if (pages != null) {
            pagePrefetcher.submit(PrefetchSource.CATCHUP, storeFile, pages.toSortedArray());
        }
    }

    @Override
    public boolean visit(StorageCommand command) throws IOException {
        // Only block commands are collected; accept dispatches to the handle overload for the
        // command's type and its result is returned.
        if (command instanceof BlockCommand bc) {
            return bc.accept(this);
        }
        return false;
    }

    @Override
    public void handle(NodeCommand command) throws IOException {
        // The node's page in the x1 store is needed both when a new x1 record is written and when
        // the node is deleted.
        if (command.x1 != null || command.mode == BlockCommand.Mode.DELETE) {
            x1Pages().add(stores.x1Store.idPage(command.nodeId));
        }
        if (command.xd != null) {
            dynamicNodePages().add(stores.dynamicNodeStore.idPage(command.xd.id));
        }
        // -1 means no dynamic record was removed; any other id adds the page the removed record
        // lives on.
        if (command.deletedXdId != -1) {
            // Also prefetch the page of the removed dynamic record
            dynamicNodePages().add(stores.dynamicNodeStore.idPage(command.deletedXdId));
        }
        // Both created and deleted value records are prefetched, since either case touches their
        // pages.
        processBigValueRecords(command.createdBigValueRecords);
        processBigValueRecords(command.deletedBigValueRecords);
        processVectorValueRecords(command.createdVectorValueRecords);
        processVectorValueRecords(command.deletedVectorValueRecords);
    }

    @Override
    public void handle(RelationshipsCommand command) throws IOException {
        if (command.x1 != null || command.mode == BlockCommand.Mode.DELETE) {
            x1Pages().add(stores.x1Store.idPage(command.nodeId));
        }
        if (command.xd != null) {
            dynamicRelationshipPages().add(stores.dynamicRelationshipStore.idPage(command.xd.id));
        }
        if (command.deletedXdId != -1) {
            // Also prefetch the page of the removed dynamic record
            dynamicRelationshipPages().add(stores.dynamicRelationshipStore.idPage(command.deletedXdId));
        }
        processBigValueRecords(command.createdBigValueRecords);
        processBigValueRecords(command.deletedBigValueRecords);
        processVectorValueRecords(command.createdVectorValueRecords);
        processVectorValueRecords(command.deletedVectorValueRecords);
        processSparseIdMappings(command.createdSparseIdMaps);
        processSparseIdMappings(command.deletedSparseIdMaps);
        // Runs after the per-record pages so the node id is only recorded for the dense root
        // lookup done at close.
        processDenseRelationships(command);
    }

    @Override
    public void handle(BlockCommand.GhostWrite ghostWrite) {
        // A ghost write already carries a page id, so it is added as is, with no idPage
        // conversion.
        x1Pages().add(ghostWrite.pageId);
    }

    private void processDenseRelationships(RelationshipsCommand command) {
        var hasDenseChanges = command.denseRelationships != null && !command.denseRelationships.isEmpty();
        // True for every non-delete command on a dense edge; such commands never add the node
        // through dense changes alone.
        var nodeJustNowTurningDense = command.isDenseEdge() && command.mode != BlockCommand.Mode.DELETE;
        var deletingDenseNode = command.mode == BlockCommand.Mode.DELETE && command.isDenseEdge();
        // For example, a delete on a dense edge is added even with no dense changes, while a
        // non-delete dense-edge command with dense changes is not.
        if ((hasDenseChanges && !nodeJustNowTurningDense) || deletingDenseNode) {
            denseNodes().add(command.nodeId);
        }
    }

    private void processBigValueRecords(HeapTrackingArrayList<BigPropertyValueRecord> valueRecords) {
        if (valueRecords == null) {
            return;
        }

        var pages = bigPropertyValuePages();
        for (var record : valueRecords) {
            pages.add(stores.bigPropertyValueStore.idPage(record.id()));
        }
    }

    private void processVectorValueRecords(HeapTrackingArrayList<VectorPropertyValueRecord> valueRecords) {
        if (valueRecords == null) {
            return;
        }

        var theVectorStores = stores.vectorStores;
        for (var record : valueRecords) {
            var idType = record.idType();
            // Vector records without a matching store for their coordinate and dimensions are
            // skipped rather than failing.
            var maybeStore = theVectorStores.maybeGet(idType.coordinate(), idType.dimensions());
            if (maybeStore != null) {
                vectorPages(maybeStore.storeFile()).add(maybeStore.idPage(record.id()));
            }
        }
    }

    private void processSparseIdMappings(List<RelationshipsCommand.IdMap> sparseIdMaps) {
        // Returns before creating the page set, so an empty list leaves relationshipIdMapPages
        // null and close submits nothing for it.
        if (sparseIdMaps == null || sparseIdMaps.isEmpty()) {
            return;
        }

        var pages = relationshipIdMapPages();
        for (var id : sparseIdMaps) {
            pages.add(stores.relationshipIdMapStore.idPage(id.relationshipId()));
        }
    }

    private MutableLongSet x1Pages() {
        if (x1Pages == null) {
            x1Pages = new LongHashSet();
        }
        return x1Pages;
    }

    private MutableLongSet dynamicNodePages() {
        if (dynamicNodePages == null) {
            dynamicNodePages = new LongHashSet();
        }
        return dynamicNodePages;
    }

    private MutableLongSet dynamicRelationshipPages() {
        if (dynamicRelationshipPages == null) {
            dynamicRelationshipPages = new LongHashSet();
        }
        return dynamicRelationshipPages;
    }

    private MutableLongSet bigPropertyValuePages() {
        if (bigPropertyValuePages == null) {
            bigPropertyValuePages = new LongHashSet();
        }
        return bigPropertyValuePages;
    }

    /**
     * Creates the set for a new store file on first use and returns the same set on later calls.
     */
    private MutableLongSet vectorPages(StoreFile storeFile) {
        return vectorPages.computeIfAbsent(storeFile, f -> new LongHashSet());
    }

    private MutableLongSet relationshipIdMapPages() {
        if (relationshipIdMapPages == null) {
            relationshipIdMapPages = new LongHashSet();
        }
        return relationshipIdMapPages;
    }

    private MutableLongSet denseNodes() {
        if (denseNodes == null) {
            denseNodes = new LongHashSet();
        }
        return denseNodes;
    }

    @Override
    public void beginTx(long transactionId, long appendIndex, boolean isLast) {
        // This applier only gathers pages; transaction boundaries are not tracked, so the call is
        // rejected outright.
        throw new UnsupportedOperationException("Can not be called on a prefetching applier");
    }

    @Override
    public void forDirectApplication(boolean counts, boolean degrees) {
        throw new UnsupportedOperationException("Can not be called on a prefetching applier");
    }
}
