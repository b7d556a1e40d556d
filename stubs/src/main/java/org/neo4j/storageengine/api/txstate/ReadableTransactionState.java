/*
 * Stand-in for the host kernel's read view of a transaction's changes, which a visitor walks in a
 * fixed order: tokens, schema, created nodes, label and property changes, relationship changes,
 * deleted nodes.
 */
package org.neo4j.storageengine.api.txstate;

import org.neo4j.internal.kernel.api.exceptions.ConstraintViolationTransactionFailureException;

public interface ReadableTransactionState {
    void accept(TxStateVisitor visitor) throws ConstraintViolationTransactionFailureException;

    boolean hasChanges();

    boolean nodeIsAddedInThisBatch(long nodeId);

    boolean nodeIsDeletedInThisBatch(long nodeId);

    boolean relationshipIsAddedInThisBatch(long relationshipId);

    boolean relationshipIsDeletedInThisBatch(long relationshipId);
}
