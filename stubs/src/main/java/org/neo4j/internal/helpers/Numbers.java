/*
 * Stand-in for the host kernel's number helpers.
 */
package org.neo4j.internal.helpers;

public final class Numbers {
    private Numbers() {}

    /** The smallest power of two at or above the value, which must be positive. */
    public static int ceilingPowerOfTwo(int value) {
        return value <= 1 ? 1 : Integer.highestOneBit(value - 1) << 1;
    }

    public static String getOverflowMessage(Object value, String type) {
        return "Value " + value + " is too big to fit in " + type;
    }
}
