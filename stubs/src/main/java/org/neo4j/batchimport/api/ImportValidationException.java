/*
 * Stand-in for the host kernel's failure of the check of the machine against an import.
 */
package org.neo4j.batchimport.api;

public class ImportValidationException extends RuntimeException {
    public ImportValidationException(String message) {
        super(message);
    }

    public ImportValidationException(String message, Throwable cause) {
        super(message, cause);
    }
}
