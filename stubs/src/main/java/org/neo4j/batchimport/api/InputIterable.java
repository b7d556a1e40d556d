/*
 * Stand-in for the host kernel's iterable of import input: each iterator() call reads the input
 * again from its start.
 */
package org.neo4j.batchimport.api;

public interface InputIterable {
    InputIterator iterator();
}
