/*
 * Thrown when a write does not fit the target buffer, or an index, position or limit lies outside
 * it. Callers catch it to move data elsewhere, for example from a record into a bigger store.
 */
package org.neo4j.internal.blockformat;

public class BufferFullException extends RuntimeException {
    public BufferFullException(String message) {
        super(message);
    }

    /**
     * The message is the format with the arguments filled in, or the format as it is when there
     * are none.
     */
    public BufferFullException(Throwable cause, String format, Object... args) {
        super(args.length == 0 ? format : String.format(format, args), cause);
    }
}
