/*
 * Stand-in for the host kernel's error on creating a root of a multi-root tree that already exists.
 */
package org.neo4j.index.internal.gbptree;

public class DataTreeAlreadyExistsException extends RuntimeException {
    public DataTreeAlreadyExistsException(String message) {
        super(message);
    }
}
