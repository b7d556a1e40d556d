/*
 * Stand-in for the host kernel's error on opening a read-only tree whose file does not exist.
 */
package org.neo4j.index.internal.gbptree;

public class TreeFileNotFoundException extends RuntimeException {
    public TreeFileNotFoundException(String message) {
        super(message);
    }
}
