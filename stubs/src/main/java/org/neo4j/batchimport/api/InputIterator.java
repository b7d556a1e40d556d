/*
 * Stand-in for the host kernel's iterator over import input: several threads each keep a chunk of
 * their own and fill it from this shared iterator until it is exhausted.
 */
package org.neo4j.batchimport.api;

import java.io.Closeable;
import java.io.IOException;

import org.neo4j.batchimport.api.input.InputChunk;

public interface InputIterator extends Closeable {
    InputChunk newChunk();

    /** Fills the chunk with the next part of the input; false when there is none left. Thread safe. */
    boolean next(InputChunk chunk) throws IOException;
}
