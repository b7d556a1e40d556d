/*
 * Stand-in for the host import tool's failure in the import input: bad data beyond what the
 * import tolerates, or input that cannot be read as given.
 */
package org.neo4j.internal.batchimport.input;

public class InputException extends RuntimeException {
    public InputException(String message) {
        super(message);
    }

    public InputException(String message, Throwable cause) {
        super(message, cause);
    }
}
