/*
 * Stand-in for the host kernel's reader of the entries of a token lookup index in an entity range,
 * as ranges in ascending entity order.
 */
package org.neo4j.kernel.api.index;

import org.neo4j.kernel.impl.index.schema.EntityTokenRange;

public interface AllEntriesTokenReader extends Iterable<EntityTokenRange>, AutoCloseable {
    @Override
    void close();
}
