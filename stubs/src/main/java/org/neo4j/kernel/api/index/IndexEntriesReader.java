/*
 * Stand-in for the host kernel's reader of all the entries of a value index, or of one part of
 * them: entity ids in index key order, each with its values.
 */
package org.neo4j.kernel.api.index;

import org.neo4j.values.storable.Value;

public interface IndexEntriesReader extends AutoCloseable {
    boolean hasNext();

    /** The entity of the next entry. */
    long next();

    /** The values of the entry that next() returned. */
    Value[] values();

    @Override
    void close();
}
