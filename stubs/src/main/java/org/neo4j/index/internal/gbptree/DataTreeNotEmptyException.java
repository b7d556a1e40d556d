/*
 * Stand-in for the host kernel's error on deleting a root of a multi-root tree that still holds entries.
 */
package org.neo4j.index.internal.gbptree;

public class DataTreeNotEmptyException extends RuntimeException {
    public DataTreeNotEmptyException(String message) {
        super(message);
    }
}
