/*
 * Stand-in for the host kernel's reader of a value index.
 */
package org.neo4j.kernel.api.index;

import org.neo4j.io.pagecache.context.CursorContext;
import org.neo4j.values.storable.Value;

public interface ValueIndexReader extends AutoCloseable {
    /** How many entries the index has for the entity with exactly these values of these keys. */
    long countIndexedEntities(long entityId, CursorContext cursorContext, int[] propertyKeyIds, Value... values);

    @Override
    void close();
}
