/*
 * Stand-in for the host kernel's exception for deleting a node that still has relationships.
 */
package org.neo4j.internal.kernel.api.exceptions;

public class DeletedNodeStillHasRelationshipsException extends ConstraintViolationTransactionFailureException {
    private DeletedNodeStillHasRelationshipsException(long nodeId) {
        super("Cannot delete node<" + nodeId + ">, because it still has relationships. "
                + "To delete this node, you must first delete its relationships.");
    }

    public static DeletedNodeStillHasRelationshipsException nodeStillHasRelationships(long nodeId) {
        return new DeletedNodeStillHasRelationshipsException(nodeId);
    }
}
