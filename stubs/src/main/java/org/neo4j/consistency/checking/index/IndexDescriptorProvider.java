/*
 * Stand-in for the host kernel's source of the index rules that a consistency check looks at.
 */
package org.neo4j.consistency.checking.index;

import org.neo4j.graphdb.ResourceIterator;
import org.neo4j.internal.schema.IndexDescriptor;
import org.neo4j.io.pagecache.context.CursorContext;
import org.neo4j.memory.MemoryTracker;

public interface IndexDescriptorProvider {
    ResourceIterator<IndexDescriptor> indexDescriptors(CursorContext cursorContext, MemoryTracker memoryTracker);
}
