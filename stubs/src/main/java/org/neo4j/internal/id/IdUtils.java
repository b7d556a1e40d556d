/*
 * Stand-in for the host kernel's packing of an id range into one long: the id in the high bits,
 * then a used flag, then the number of ids less one, so packed values sort in id order.
 */
package org.neo4j.internal.id;

public final class IdUtils {
    private static final int COUNT_BITS = 16;
    private static final long COUNT_MASK = (1L << COUNT_BITS) - 1;
    private static final int ID_SHIFT = COUNT_BITS + 1;

    private IdUtils() {}

    /** For ids below 2^46 and 1 to 65536 ids. */
    public static long combinedIdAndNumberOfIds(long id, int numberOfIds, boolean used) {
        return (id << ID_SHIFT) | (used ? 1L << COUNT_BITS : 0) | ((numberOfIds - 1) & COUNT_MASK);
    }

    public static long idFromCombinedId(long combinedId) {
        return combinedId >>> ID_SHIFT;
    }

    public static int numberOfIdsFromCombinedId(long combinedId) {
        return (int) (combinedId & COUNT_MASK) + 1;
    }
}
