/*
 * Stand-in for the host kernel's accessor of an online index: takes its updates and reads its
 * entries. Value indexes answer the value reads and token lookup indexes the token reads.
 * Closing an accessor writes its entries to its file.
 */
package org.neo4j.kernel.api.index;

import org.neo4j.io.pagecache.context.CursorContext;
import org.neo4j.kernel.impl.index.schema.ConsistencyCheckable;
import org.neo4j.kernel.impl.index.schema.IndexUsageTracking;

public interface IndexAccessor extends ConsistencyCheckable, AutoCloseable {
    IndexUpdater newUpdater();

    /** All entries in index key order, in that many parts that follow each other. */
    IndexEntriesReader[] newAllEntriesValueReader(int partitions, CursorContext cursorContext);

    ValueIndexReader newValueReader(IndexUsageTracking usageTracking);

    /** The entries of the entities in [fromEntityId, toEntityId). */
    AllEntriesTokenReader newAllEntriesTokenReader(long fromEntityId, long toEntityId, CursorContext cursorContext);

    @Override
    void close();
}
