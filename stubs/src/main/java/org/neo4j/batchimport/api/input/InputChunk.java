/*
 * Stand-in for the host kernel's chunk of import input, owned by one thread: each next call feeds
 * one entity to the visitor.
 */
package org.neo4j.batchimport.api.input;

import java.io.Closeable;
import java.io.IOException;

public interface InputChunk extends Closeable {
    /** Visits the next entity of this chunk, ending with endOfEntity; false when the chunk is used up. */
    boolean next(InputEntityVisitor visitor) throws IOException;
}
