/*
 * Stand-in for the host kernel's error that an entity asked for does not exist.
 */
package org.neo4j.graphdb;

public class NotFoundException extends RuntimeException {
    public NotFoundException(String message) {
        super(message);
    }
}
