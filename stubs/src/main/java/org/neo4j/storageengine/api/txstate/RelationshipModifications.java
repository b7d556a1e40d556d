/*
 * Stand-in for the host kernel's relationship changes of a transaction: the relationships created,
 * deleted and updated (properties set or removed), all together and split per node and type, as
 * each node sees them: outgoing, incoming or loop.
 */
package org.neo4j.storageengine.api.txstate;

import org.eclipse.collections.api.IntIterable;
import org.neo4j.storageengine.api.StorageProperty;

public interface RelationshipModifications {
    RelationshipBatch creations();

    RelationshipBatch deletions();

    RelationshipBatch updates();

    /** Visits each node with relationship changes, in ascending node id order. */
    void forEachSplit(IdsVisitor visitor);

    @FunctionalInterface
    interface IdsVisitor {
        void accept(NodeRelationshipIds nodeRelationships);
    }

    /** The relationship changes of one node. */
    interface NodeRelationshipIds {
        long nodeId();

        boolean hasCreations();

        boolean hasDeletions();

        boolean hasUpdates();

        /** Visits the created relationships per type, ascending, until the visitor returns true. */
        void forEachCreationSplitInterruptible(InterruptibleTypeIdsVisitor visitor);

        void forEachDeletionSplitInterruptible(InterruptibleTypeIdsVisitor visitor);

        void forEachUpdateSplitInterruptible(InterruptibleTypeIdsVisitor visitor);
    }

    @FunctionalInterface
    interface InterruptibleTypeIdsVisitor {
        /** Returns true to stop the visit. */
        boolean test(NodeRelationshipTypeIds relationships);
    }

    /** The changed relationships of one type at one node, by direction as the node sees them. */
    interface NodeRelationshipTypeIds {
        int type();

        RelationshipBatch out();

        RelationshipBatch in();

        RelationshipBatch loop();
    }

    /** Relationships, each with its type, end nodes and property changes. */
    interface RelationshipBatch {
        int size();

        <E extends Exception> void forEach(RelationshipVisitorWithProperties<E> visitor) throws E;
    }

    @FunctionalInterface
    interface RelationshipVisitorWithProperties<E extends Exception> {
        void visit(
                long relationshipId,
                int typeId,
                long startNodeId,
                long endNodeId,
                Iterable<StorageProperty> addedAndChangedProperties,
                IntIterable removedProperties)
                throws E;
    }
}
