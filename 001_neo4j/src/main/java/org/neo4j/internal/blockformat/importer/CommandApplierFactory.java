/*
 * Builds BlockTransactionApplier instances that all share one Stores, one KernelVersion and one
 * ZeroRelationshipDegreesLatches object created along with the factory. Each newApplier call
 * brings its own id and index update listeners, cursor context, store cursors and memory tracker.
 * Per-caller resources therefore stay separate, while the latches are common to every applier from
 * the same factory.
 */
package org.neo4j.internal.blockformat.importer;

import java.util.function.Function;

import org.neo4j.common.Subject;
import org.neo4j.internal.blockformat.BlockTransactionApplier;
import org.neo4j.internal.blockformat.Stores;
import org.neo4j.internal.blockformat.ZeroRelationshipDegreesLatches;
import org.neo4j.io.pagecache.context.CursorContext;
import org.neo4j.kernel.KernelVersion;
import org.neo4j.memory.MemoryTracker;
import org.neo4j.storageengine.api.IndexUpdatesListener;
import org.neo4j.storageengine.api.TransactionApplicationMode;
import org.neo4j.storageengine.api.cursor.StoreCursors;
import org.neo4j.storageengine.util.IdUpdateListener;

public class CommandApplierFactory {
    private final Stores stores;
    private final KernelVersion kernelVersion;
    private final ZeroRelationshipDegreesLatches zeroRelationshipDegreesLatches;

    public CommandApplierFactory(Stores stores, KernelVersion kernelVersion) {
        this.stores = stores;
        this.kernelVersion = kernelVersion;
        // There is one latches instance per factory, and every applier built by newApplier gets
        // this same object.
        this.zeroRelationshipDegreesLatches = new ZeroRelationshipDegreesLatches();
    }

    public BlockTransactionApplier newApplier(Function<CursorContext, IdUpdateListener> idUpdateListener,
                                              Function<CursorContext, IndexUpdatesListener> indexUpdateListener, CursorContext cursorContext,
                                              StoreCursors storeCursors, MemoryTracker memoryTracker) {
        // Every applier is built in TransactionApplicationMode.EXTERNAL with
        // Subject.AUTH_DISABLED. The null and false arguments are fixed here and never come from
        // the caller.
        return new BlockTransactionApplier(stores, kernelVersion, null, null, null, TransactionApplicationMode.EXTERNAL,
                idUpdateListener, indexUpdateListener, cursorContext, storeCursors, memoryTracker,
                zeroRelationshipDegreesLatches, null, Subject.AUTH_DISABLED, false);
    }

}
