/*
 * Stand-in for the host kernel's unchecked exception for failures of the storage underneath.
 */
package org.neo4j.exceptions;

public class UnderlyingStorageException extends RuntimeException {
    public UnderlyingStorageException(String message) {
        super(message);
    }

    public UnderlyingStorageException(Throwable cause) {
        super(cause);
    }

    public UnderlyingStorageException(String message, Throwable cause) {
        super(message, cause);
    }
}
