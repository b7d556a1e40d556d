/*
 * Stand-in for the host kernel's value merger, which decides what a merge into an existing key
 * stores.
 */
package org.neo4j.index.internal.gbptree;

public interface ValueMerger<KEY, VALUE> {
    /**
     * MERGED stores existingValue as the merger changed it in place, UNCHANGED keeps the entry and
     * REMOVED removes it.
     */
    MergeResult merge(KEY existingKey, KEY newKey, VALUE existingValue, VALUE newValue);

    enum MergeResult {
        MERGED,
        UNCHANGED,
        REMOVED
    }
}
