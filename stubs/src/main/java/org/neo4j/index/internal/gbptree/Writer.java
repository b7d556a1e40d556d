/*
 * Stand-in for the host kernel's tree writer: puts, merges and removes entries. Keys and values
 * are copied, so the caller may reuse its objects.
 */
package org.neo4j.index.internal.gbptree;

import java.io.Closeable;

public interface Writer<KEY, VALUE> extends Closeable {
    /** Inserts the entry or overwrites the value of an equal key. */
    void put(KEY key, VALUE value);

    /** Removes the entry; returns its value, or null when there was none. */
    VALUE remove(KEY key);

    /** Inserts the entry, or, if the key exists, lets the merger decide the stored value. */
    void merge(KEY key, VALUE value, ValueMerger<KEY, VALUE> valueMerger);

    /** Like merge, but does nothing when the key does not exist. */
    void mergeIfExists(KEY key, VALUE value, ValueMerger<KEY, VALUE> valueMerger);

    /** Lets other writers in for a while; nothing holds them back in the stand-in. */
    void yield();
}
