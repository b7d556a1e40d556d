/*
 * Holds a reusable little-endian ByteBuffer that is only reallocated when a larger capacity is
 * requested.
 */
package org.neo4j.internal.blockformat.counts;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class TreeDegreeValue {
    ByteBuffer data;

    void ensureCapacity(int capacity) {
        if (data == null || data.capacity() < capacity) {
            data = ByteBuffer.allocate(capacity).order(ByteOrder.LITTLE_ENDIAN);
        } else {
            // Reuse sets the limit to capacity but keeps the current position.
            data.limit(capacity);
        }
    }
}
