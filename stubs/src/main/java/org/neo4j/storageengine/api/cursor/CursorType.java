/*
 * Stand-in for the host kernel's kind of cached store cursor, numbered by value.
 */
package org.neo4j.storageengine.api.cursor;

public interface CursorType {
    int value();
}
