/*
 * Stand-in for the host kernel's error on accessing a root of a multi-root tree that does not exist.
 */
package org.neo4j.index.internal.gbptree;

public class DataTreeNotFoundException extends RuntimeException {
    public DataTreeNotFoundException(String message) {
        super(message);
    }
}
