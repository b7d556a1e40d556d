/*
 * Sealed base for field parse errors; only the two quote errors and NotParsableValueException may
 * extend it, so handling them can be exhaustive.
 */
package org.neo4j.internal.blockformat.importer.exceptions;

public abstract sealed class InternalParserException extends RowProcessingException permits InternalDataAfterQuoteException, InternalIllegalQuoteException, NotParsableValueException {

	public InternalParserException() {}

	public InternalParserException(String message) {
		super(message);
	}
	
	public InternalParserException(String message, Exception e) {
		super(message, e);
	}
}
