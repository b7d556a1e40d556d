/*
 * Parser error for a value that cannot be read as the target type, optionally keeping the cause.
 */
package org.neo4j.internal.blockformat.importer.exceptions;

public final class NotParsableValueException extends InternalParserException {

	public NotParsableValueException(String message) {
		super(message);
	}
	
	public NotParsableValueException(String message, Exception e) {
		super(message, e);
	}
}
