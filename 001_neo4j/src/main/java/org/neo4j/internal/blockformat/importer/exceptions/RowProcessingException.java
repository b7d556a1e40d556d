/*
 * Sealed checked base for failures while processing one input row; only the node ID, relationship
 * type and parser errors may extend it.
 */
package org.neo4j.internal.blockformat.importer.exceptions;

public sealed class RowProcessingException extends java.lang.Exception permits RelationshipMissingNodeIdException, InternalParserException, MissingRelationshipTypeException {

	public RowProcessingException() {}
	public RowProcessingException(String message) {
		super(message);
	}
	public RowProcessingException(String message, Exception e) {
		super(message, e);
	}


}
