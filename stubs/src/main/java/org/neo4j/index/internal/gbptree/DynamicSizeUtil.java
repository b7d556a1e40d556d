/*
 * Stand-in for the host kernel's tree size rules for keys and values of varying size.
 */
package org.neo4j.index.internal.gbptree;

public final class DynamicSizeUtil {
    /** A page holds at least two entries, each with this many bytes of its own beside key and value. */
    private static final int ENTRY_OVERHEAD = 8;

    private DynamicSizeUtil() {}

    /** The largest key plus value size that a tree with pages of the given size accepts. */
    public static int keyValueSizeCapFromPageSize(int pageSize) {
        return pageSize / 2 - ENTRY_OVERHEAD;
    }
}
