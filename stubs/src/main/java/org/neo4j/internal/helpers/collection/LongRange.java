/*
 * Stand-in for the host kernel's range of longs from one value (inclusive) to another
 * (exclusive).
 */
package org.neo4j.internal.helpers.collection;

public record LongRange(long from, long to) {
    public static LongRange range(long from, long to) {
        return new LongRange(from, to);
    }
}
