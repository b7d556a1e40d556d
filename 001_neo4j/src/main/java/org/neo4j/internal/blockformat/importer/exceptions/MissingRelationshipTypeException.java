/*
 * Row processing error, carrying only a message, for a row with no relationship type.
 */
package org.neo4j.internal.blockformat.importer.exceptions;

public final class MissingRelationshipTypeException extends RowProcessingException {

    public MissingRelationshipTypeException(String message) {
        super(message);
    }
}
