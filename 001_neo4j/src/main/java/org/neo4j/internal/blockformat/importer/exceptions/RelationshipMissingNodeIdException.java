/*
 * Row processing error, carrying only a message, for a relationship row without a node ID.
 */
package org.neo4j.internal.blockformat.importer.exceptions;

public final class RelationshipMissingNodeIdException extends RowProcessingException {

	public RelationshipMissingNodeIdException(String message) {
		super(message);
	}
}
