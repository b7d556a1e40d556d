/*
 * Stand-in for the host kernel's property size calculator: the storage engine's estimate of how
 * many bytes a set of property values takes, used when estimating an input.
 */
package org.neo4j.batchimport.api.input;

import org.neo4j.io.pagecache.context.CursorContext;
import org.neo4j.memory.MemoryTracker;
import org.neo4j.values.storable.Value;

public interface PropertySizeCalculator {
    long calculateSize(Value[] values, CursorContext cursorContext, MemoryTracker memoryTracker);
}
