/*
 * Stand-in for the host kernel's asynchronous block access used while flushing files; only the
 * empty accessor, under which every flush is synchronous, exists here.
 */
package org.neo4j.io.async;

public interface AsyncBlockAccessor {
    AsyncBlockAccessor EMPTY_ASYNC_BLOCK_ACCESSOR = new AsyncBlockAccessor() {};
}
