/*
 * Parser error for a quote character where none is allowed, carrying the offset of that quote.
 */
package org.neo4j.internal.blockformat.importer.exceptions;

public final class InternalIllegalQuoteException extends InternalParserException {

    private final int offset;

    public InternalIllegalQuoteException(int offset) {
        this.offset = offset;
    }

    public int offset() {
        return this.offset;
    }
}
