/*
 * Stand-in for the host kernel's storage cursor: moves to the next item, and can be reset and closed.
 */
package org.neo4j.storageengine.api;

public interface StorageCursor extends AutoCloseable {
    boolean next();

    void reset();

    @Override
    void close();
}
