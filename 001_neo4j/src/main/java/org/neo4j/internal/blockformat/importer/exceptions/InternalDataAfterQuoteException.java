/*
 * Parser error for data found after a closing quote, carrying the buffer offset where it occurs.
 */
package org.neo4j.internal.blockformat.importer.exceptions;

public final class InternalDataAfterQuoteException extends InternalParserException {

    private final int offset;

    public InternalDataAfterQuoteException(int offset) {
        this.offset = offset;
    }

    public int offset() {
        return this.offset;
    }
}
