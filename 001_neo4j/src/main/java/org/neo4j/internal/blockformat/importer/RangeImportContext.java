/*
 * Bundles the per-range resources an import pass needs: store cursors, a graph-update
 * serialization context and an IdUpdates fed into the shared IdGeneratorUpdatesWorkSync. The
 * initial pass holds only these, while the applying pass also holds a BlockTransactionApplier
 * built from a CommandApplierFactory. Each factory method gives its context a new id sequence
 * provider and new commit serialization buffers over the same stores. Resources are created in
 * dependency order, and on failure whatever already exists is closed before the error is rethrown.
 * close releases everything in the reverse of creation order.
 */
package org.neo4j.internal.blockformat.importer;

import java.io.IOException;

import org.neo4j.internal.blockformat.BlockCachedStoreCursors;
import org.neo4j.internal.blockformat.BlockCommandSerialization;
import org.neo4j.internal.blockformat.BlockFormatVersion;
import org.neo4j.internal.blockformat.BlockTransactionApplier;
import org.neo4j.internal.blockformat.CommitSerializationBuffers;
import org.neo4j.internal.blockformat.GraphUpdates;
import org.neo4j.internal.blockformat.Stores;
import org.neo4j.internal.blockformat.Tombstones;
import org.neo4j.internal.blockformat.id.BlockTransactionIdSequenceProvider;
import org.neo4j.internal.id.IdSequenceProvider;
import org.neo4j.io.IOUtils;
import org.neo4j.io.pagecache.context.CursorContext;
import org.neo4j.memory.MemoryTracker;
import org.neo4j.storageengine.api.IndexUpdatesListener;
import org.neo4j.storageengine.util.IdGeneratorUpdatesWorkSync;

interface RangeImportContext extends AutoCloseable {

    BlockCachedStoreCursors storeCursors();

    GraphUpdates.SerializationContext serializationContext();

    IdUpdates idUpdates();

    @Override
    void close() throws IOException;

    static InitialPassContext initialPassContext(
            Stores stores,
            boolean multiversion,
            BlockCommandSerialization serialization,
            BlockFormatVersion version,
            IdGeneratorUpdatesWorkSync idUpdatesWorkSync,
            MemoryTracker memoryTracker,
            CursorContext cursorContext) {
        // Each context gets its own id sequence provider, built over the stores' id generator
        // supplier.
        IdSequenceProvider<?> idSequenceProvider = new BlockTransactionIdSequenceProvider(stores.idGeneratorSupplier);
        var commitSerializationBuffers = new CommitSerializationBuffers(stores);

        // Declared outside the try so the catch block can close whatever was created before a
        // failure; anything not yet created is still null.
        BlockCachedStoreCursors storeCursors = null;
        GraphUpdates.SerializationContext serializationContext = null;
        IdUpdates idUpdates = null;
        try {
            storeCursors = new BlockCachedStoreCursors(stores, cursorContext, !multiversion);
            // The serialization context reads through the same store cursors and cursor context
            // that this context owns, and uses no tombstones.
            serializationContext = GraphUpdates.serializationContext(
                    serialization,
                    version,
                    stores,
                    Tombstones.NONE,
                    commitSerializationBuffers,
                    storeCursors,
                    cursorContext,
                    memoryTracker,
                    idSequenceProvider,
                    multiversion);

            idUpdates = new IdUpdates(idUpdatesWorkSync);
            return new InitialPassContext(storeCursors, serializationContext, idUpdates);
        } catch (Throwable t) {
            // Closes in the reverse of creation order before rethrowing the original failure.
            IOUtils.closeAllUnchecked(idUpdates, serializationContext, storeCursors);
            throw t;
        }
    }

    record InitialPassContext(
            BlockCachedStoreCursors storeCursors,
            GraphUpdates.SerializationContext serializationContext,
            IdUpdates idUpdates)
            implements RangeImportContext {
        @Override
        public void close() throws IOException {
            // The IdUpdates goes first and the store cursors last, because the serialization
            // context was built on top of those cursors.
            IOUtils.closeAll(idUpdates, serializationContext, storeCursors);
        }
    }

    /**
     * Builds the same resources as initialPassContext, plus an applier wired to this context's
     * IdUpdates and the given index update listener. Unlike initialPassContext, the cursor context
     * and memory tracker come in the reverse argument order, and multiversion comes last.
     */
    static ApplyingPassContext applyingPassContext(
            Stores stores,
            BlockCommandSerialization serialization,
            BlockFormatVersion version,
            CommandApplierFactory commandApplierFactory,
            IdGeneratorUpdatesWorkSync idUpdatesWorkSync,
            IndexUpdatesListener indexUpdateListener,
            CursorContext cursorContext,
            MemoryTracker memoryTracker,
            boolean multiversion) {
        IdSequenceProvider<?> idSequenceProvider = new BlockTransactionIdSequenceProvider(stores.idGeneratorSupplier);
        var commitSerializationBuffers = new CommitSerializationBuffers(stores);

        BlockCachedStoreCursors storeCursors = null;
        GraphUpdates.SerializationContext serializationContext = null;
        IdUpdates idUpdates = null;
        try {
            storeCursors = new BlockCachedStoreCursors(stores, cursorContext, !multiversion);
            serializationContext = GraphUpdates.serializationContext(
                    serialization,
                    version,
                    stores,
                    Tombstones.NONE,
                    commitSerializationBuffers,
                    storeCursors,
                    cursorContext,
                    memoryTracker,
                    idSequenceProvider,
                    multiversion);

            idUpdates = new IdUpdates(idUpdatesWorkSync);
            // idUpdates is assigned twice, so it is not effectively final and cannot be captured
            // by the lambda below; this single-assignment copy can.
            var idUpdatesForApplier = idUpdates;
            // Whatever context argument the applier passes, both lambdas hand back the same
            // IdUpdates and listener, so all id changes go through this context's IdUpdates.
            var applier = commandApplierFactory.newApplier((ctx) -> idUpdatesForApplier, (ctx) -> indexUpdateListener, cursorContext, storeCursors, memoryTracker);
            return new ApplyingPassContext(storeCursors, serializationContext, idUpdates, applier);
        } catch (Throwable t) {
            // The applier is not in this list because a failure before or during its creation
            // means no applier exists to close.
            IOUtils.closeAllUnchecked(idUpdates, serializationContext, storeCursors);
            throw t;
        }
    }

    record ApplyingPassContext(
            BlockCachedStoreCursors storeCursors,
            GraphUpdates.SerializationContext serializationContext,
            IdUpdates idUpdates,
            BlockTransactionApplier applier)
            implements RangeImportContext {
        @Override
        public void close() throws IOException {
            // The applier is closed before the IdUpdates and the store cursors it was given, so it
            // no longer uses them once they are released.
            IOUtils.closeAll(applier, idUpdates, serializationContext, storeCursors);
        }
    }
}
