/*
 * Finds every big-value record still referenced by scanning all nodes and their outgoing
 * relationships, collecting the big-value pointers among their properties, and following each
 * pointer's record chain in the big value store. Both the pointers and the reached record ids are
 * buffered and sorted in batches of batchSize, so within a batch the store is read, and the
 * visitor is called, in ascending order. The visitor gets each record as its id plus its number of
 * ids. accept returns the highest id covered by any reached record, or -1 when no big value is
 * referenced.
 */
package org.neo4j.internal.blockformat;

import java.io.IOException;

import org.apache.commons.lang3.mutable.MutableLong;
import org.eclipse.collections.api.factory.primitive.LongLists;
import org.eclipse.collections.api.iterator.MutableLongIterator;
import org.eclipse.collections.api.list.primitive.MutableLongList;
import org.neo4j.graphdb.Direction;
import org.neo4j.internal.id.FreeIds;
import org.neo4j.internal.id.IdUtils;
import org.neo4j.io.pagecache.context.CursorContext;
import org.neo4j.memory.EmptyMemoryTracker;
import org.neo4j.memory.MemoryTracker;
import org.neo4j.storageengine.api.PropertySelection;
import org.neo4j.storageengine.api.RelationshipSelection;
import org.neo4j.storageengine.api.StorageEntityCursor;
import org.neo4j.values.storable.Value;

/**
 * Visits all "free ids" in another {@link BigPropertyValueStore} represented by that store's {@link Stores stores}.
 * A "free id" in a {@link BigPropertyValueStore} is a short concept in this context. It means that this store doesn't
 * know when a record is "free" or "unused". The only way it knows about records that are in use are by following known
 * id pointers from those records. And so "free ids" are all {@link BigPropertyValueRecord} which are reachable
 * by following those pointers. The highest id found is reported as well, in cases where a truncation of the store
 * could be an option.
 */
public class BigPropertyValueStoreFreeIds implements FreeIds {
    private final Stores stores;
    private final CursorContext ctx;
    private final int batchSize;
    private final MemoryTracker memoryTracker;

    BigPropertyValueStoreFreeIds(Stores stores, CursorContext ctx, int batchSize, MemoryTracker memoryTracker) {
        this.stores = stores;
        this.ctx = ctx;
        this.batchSize = batchSize;
        this.memoryTracker = memoryTracker;
    }

    /**
     * Always false, since every reported id belongs to a record reached through a pointer found on
     * a scanned node or relationship.
     */
    public boolean visitsDeletedIds() {
        return false;
    }

    @Override
    public long accept(IdVisitor visitor) throws IOException {
        // Shared with the chain visitor, which raises it for every record it is handed; it stays
        // -1 when no entity holds a big value.
        MutableLong highestIdFound = new MutableLong(-1);
        BlockCursorFactory cursorFactory =
                new BlockCursorFactory(stores, InternalErrorTracer.NO_TRACER, CursorAccessPatternTracer.NO_TRACING);
        // Resources close in reverse order, so the chain visitor closes first and flushes its
        // buffered ids after the body has followed the last pending pointers.
        try (BlockCachedStoreCursors cursors = new BlockCachedStoreCursors(stores, ctx);
                BlockNodeCursor nodeCursor = cursorFactory.allocateNodeCursor(ctx, cursors, memoryTracker);
                BlockRelationshipTraversalCursor relationshipCursor =
                        cursorFactory.allocateRelationshipTraversalCursor(ctx, cursors, memoryTracker);
                BlockPropertyCursor propertyCursor = cursorFactory.allocatePropertyCursor(ctx, cursors, memoryTracker);
                BigPropertyValueRecordChainVisitor bigValueRecordVisitor =
                        new BigPropertyValueRecordChainVisitor(visitor, highestIdFound, batchSize)) {
            // Start-record ids of big values waiting to be followed; one list serves all entities,
            // so a batch can span many nodes and relationships.
            var pendingBigValueStartRecordIds = LongLists.mutable.empty();
            nodeCursor.scan();
            while (nodeCursor.next()) {
                visitBigPropertyValues(
                        cursors, nodeCursor, propertyCursor, bigValueRecordVisitor, pendingBigValueStartRecordIds);

                // Only outgoing relationships are taken, so each relationship is reached from its
                // start node alone and its big values are not queued again from its end node.
                nodeCursor.relationships(relationshipCursor, RelationshipSelection.selection(Direction.OUTGOING));
                while (relationshipCursor.next()) {
                    visitBigPropertyValues(
                            cursors,
                            relationshipCursor,
                            propertyCursor,
                            bigValueRecordVisitor,
                            pendingBigValueStartRecordIds);
                }
            }

            // Pointers left below batchSize when the scan ends are followed here; any ids still
            // buffered after that reach the visitor when the chain visitor closes.
            if (!pendingBigValueStartRecordIds.isEmpty()) {
                flushPendingPointers(cursors, bigValueRecordVisitor, pendingBigValueStartRecordIds);
            }
        }
        return highestIdFound.longValue();
    }

    private void visitBigPropertyValues(
            BlockCachedStoreCursors cursors,
            StorageEntityCursor entityCursor,
            BlockPropertyCursor propertyCursor,
            BigPropertyValueStore.RecordChainVisitor bigValueRecordVisitor,
            MutableLongList pendingBigValueStartRecordIds) {
        // The single property cursor is repositioned for the node and then for each of its
        // relationships in turn.
        entityCursor.properties(propertyCursor, PropertySelection.ALL_PROPERTIES);
        // Only consider flushing when this entity added any big value pointers
        boolean hadAnyBigValues = false;
        while (propertyCursor.next()) {
            Value value = propertyCursor.rawPropertyValue();
            // Only properties whose raw value is a big-value pointer are queued, by the id of
            // their chain's first record; all other values are ignored.
            if (value instanceof PropertyValueFormat.BigPropertyReadPointerValue pointerValue) {
                pendingBigValueStartRecordIds.add(pointerValue.pointer());
                hadAnyBigValues = true;
            }
        }

        // Do we have enough "pending" big value pointers to flush?
        if (hadAnyBigValues && pendingBigValueStartRecordIds.size() >= batchSize) {
            // Example: with batchSize 100, an entity that takes the list from 99 to 101 pointers
            // flushes all 101. An entity without big values skips the check, because the size has
            // not changed since it was last below batchSize or cleared.
            flushPendingPointers(cursors, bigValueRecordVisitor, pendingBigValueStartRecordIds);
        }
    }

    // We want to sort the ids so that they're accessed in an order as similar to physical order as possible,
    // sort of like a one-lane elevator.
    private void flushPendingPointers(
            BlockCachedStoreCursors cursors,
            BigPropertyValueStore.RecordChainVisitor bigValueRecordVisitor,
            MutableLongList pendingBigValueStartRecordIds) {
        // Sorted in place; the list is cleared right after, so the new order is never seen
        // elsewhere.
        pendingBigValueStartRecordIds.sortThis();
        MutableLongIterator pointerIterator = pendingBigValueStartRecordIds.longIterator();
        while (pointerIterator.hasNext()) {
            // Use the BigPropertyValueStore like you normally would if you wanted to follow big value chains
            stores.bigPropertyValueStore.visitRecordChain(
                    cursors, pointerIterator.next(), false, bigValueRecordVisitor, EmptyMemoryTracker.INSTANCE);
        }
        // Now we've flushed this batch, make room for the next
        pendingBigValueStartRecordIds.clear();
    }

    /**
     * Like a {@link BigPropertyValueStore.RecordChainVisitor} but visits a batch of records at a time, as well as
     * keeps track of the highest id visited.
     */
    private static class BigPropertyValueRecordChainVisitor
            implements BigPropertyValueStore.RecordChainVisitor, AutoCloseable {
        private final IdVisitor idVisitor;
        private final MutableLong highestIdFound;
        private final int batchSize;
        /**
         * Combined id-and-count values waiting to be sorted and handed to idVisitor.
         */
        private final MutableLongList pendingIds = LongLists.mutable.empty();

        BigPropertyValueRecordChainVisitor(IdVisitor idVisitor, MutableLong highestIdFound, int batchSize) {
            this.idVisitor = idVisitor;
            this.highestIdFound = highestIdFound;
            this.batchSize = batchSize;
        }

        /**
         * Buffers each chain record as it is reached and tracks the last id it covers, handing a
         * sorted batch to idVisitor whenever batchSize values are waiting.
         */
        @Override
        public void accept(BigPropertyValueRecord record, long nextId) {
            // WARNING: because we flush the visited ids we're only sorted on a batch basis and not across all batches.
            // In fact we could "go back" to a record in a previous batch later on in a future batch, because ids
            // are visited as they are found when traversing chains of linked records.
            pendingIds.add(IdUtils.combinedIdAndNumberOfIds(record.id(), record.idSize(), true));
            // Example: a record with id 10 and idSize 3 covers ids 10 to 12, so highestIdFound
            // becomes at least 12.
            highestIdFound.setValue(Long.max(highestIdFound.longValue(), record.id() + record.idSize() - 1));
            if (pendingIds.size() >= batchSize) {
                flushPendingIds();
            }
        }

        /**
         * Hands over a final batch smaller than batchSize, which would otherwise never reach the
         * visitor.
         */
        @Override
        public void close() {
            if (!pendingIds.isEmpty()) {
                flushPendingIds();
            }
        }

        /**
         * Splits each sorted combined value back into an id and its number of ids for the visitor,
         * then clears the list so it can take the next batch.
         */
        private void flushPendingIds() {
            pendingIds.sortThis();
            pendingIds.forEach(l -> idVisitor.accept(
                    IdUtils.idFromCombinedId(l), IdUtils.numberOfIdsFromCombinedId(l)));
            pendingIds.clear();
        }
    }
}
