/*
 * Deletes nodes together with all their relationships by passing serialized delete commands to the
 * write context's transaction applier, one call per node. Label count decrements from each
 * deletion are gathered in a private CountsDelta and handed to the BatchingCounts only when close
 * runs. close must therefore be called for the counts to take effect.
 */
package org.neo4j.internal.blockformat.importer;

import java.io.Closeable;
import java.io.IOException;

import org.neo4j.internal.blockformat.BlockTransactionApplier;
import org.neo4j.internal.blockformat.GraphUpdates;
import org.neo4j.internal.blockformat.MutableNode;
import org.neo4j.internal.blockformat.MutableRelationships;
import org.neo4j.internal.blockformat.NodeCommand;
import org.neo4j.internal.kernel.api.exceptions.DeletedNodeStillHasRelationshipsException;
import org.neo4j.storageengine.api.CountsDelta;

/**
 * Deletes nodes together with their relationships and collects the label count changes, which are flushed on close.
 */
class NodeDeleter implements Closeable {
	private final BlockTransactionApplier applier;
	private final GraphUpdates.SerializationContext serializationContext;
	private final BatchingCounts countsUpdater;
	/**
	 * Accumulates count changes across every delete made through this instance.
	 */
	private final CountsDelta counts = new CountsDelta();

	NodeDeleter(RangeImportContext.ApplyingPassContext writeContext, BatchingCounts countsUpdater) {
		this.applier = writeContext.applier();
		this.serializationContext = writeContext.serializationContext();
		this.countsUpdater = countsUpdater;
	}

	void delete(long nodeId) throws IOException {
		// Delete the node
		NodeCommand command = MutableNode.delete().serialize(nodeId, serializationContext);
		applier.handle(command);

		// Delete all relationships of the node
		try {
			// Relationships of the node are removed right after the node itself, through the same
			// applier.
			applier.handle(MutableRelationships.delete().delete(nodeId, serializationContext));
		} catch (DeletedNodeStillHasRelationshipsException e) {
			// Shouldn't happen, since we just delete all relationships here as well.
			throw new IllegalStateException(e);
		}

		// Update counts for the labels on the deleted node
		CountsDeltaUpdates.nodeCounts(counts, command.removedAndAddedLabels().getLeft(), -1);
	}

	@Override
	public void close() throws IOException {
		// Hands the whole accumulated delta to the counts updater in a single flush.
		countsUpdater.flush(counts);
	}
}
