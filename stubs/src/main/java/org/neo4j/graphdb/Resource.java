/*
 * Stand-in for the host kernel's resource: something closed without a checked exception.
 */
package org.neo4j.graphdb;

public interface Resource extends AutoCloseable {
    @Override
    void close();
}
