/*
 * Stand-in for the host kernel's visitor of a transaction's changes: tokens, schema, nodes with
 * their labels and properties, and relationship changes.
 */
package org.neo4j.storageengine.api.txstate;

import org.eclipse.collections.api.IntIterable;
import org.eclipse.collections.api.set.primitive.IntSet;
import org.neo4j.internal.kernel.api.exceptions.ConstraintViolationTransactionFailureException;
import org.neo4j.internal.schema.ConstraintDescriptor;
import org.neo4j.internal.schema.IndexDescriptor;
import org.neo4j.storageengine.api.StorageProperty;

public interface TxStateVisitor extends AutoCloseable {
    void visitCreatedLabelToken(int id, String name, boolean internal);

    void visitCreatedPropertyKeyToken(int id, String name, boolean internal);

    void visitCreatedRelationshipTypeToken(int id, String name, boolean internal);

    void visitAddedIndex(IndexDescriptor index);

    void visitRemovedIndex(IndexDescriptor index);

    void visitAddedConstraint(ConstraintDescriptor constraint);

    void visitRemovedConstraint(ConstraintDescriptor constraint);

    void visitCreatedNode(long id);

    void visitDeletedNode(long id) throws ConstraintViolationTransactionFailureException;

    void visitNodeLabelChanges(long id, IntSet added, IntSet removed);

    void visitNodePropertyChanges(
            long id, Iterable<StorageProperty> added, Iterable<StorageProperty> changed, IntIterable removed);

    void visitRelationshipModifications(RelationshipModifications modifications)
            throws ConstraintViolationTransactionFailureException;

    @Override
    void close();

    /** A visitor that does nothing, for visitors that care about some changes only. */
    class Adapter implements TxStateVisitor {
        @Override
        public void visitCreatedLabelToken(int id, String name, boolean internal) {}

        @Override
        public void visitCreatedPropertyKeyToken(int id, String name, boolean internal) {}

        @Override
        public void visitCreatedRelationshipTypeToken(int id, String name, boolean internal) {}

        @Override
        public void visitAddedIndex(IndexDescriptor index) {}

        @Override
        public void visitRemovedIndex(IndexDescriptor index) {}

        @Override
        public void visitAddedConstraint(ConstraintDescriptor constraint) {}

        @Override
        public void visitRemovedConstraint(ConstraintDescriptor constraint) {}

        @Override
        public void visitCreatedNode(long id) {}

        @Override
        public void visitDeletedNode(long id) throws ConstraintViolationTransactionFailureException {}

        @Override
        public void visitNodeLabelChanges(long id, IntSet added, IntSet removed) {}

        @Override
        public void visitNodePropertyChanges(
                long id, Iterable<StorageProperty> added, Iterable<StorageProperty> changed, IntIterable removed) {}

        @Override
        public void visitRelationshipModifications(RelationshipModifications modifications)
                throws ConstraintViolationTransactionFailureException {}

        @Override
        public void close() {}
    }
}
