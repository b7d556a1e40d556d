/*
 * Stand-in for the host kernel's array of longs indexed by long, which every index reads as the
 * default value until set. Access is thread safe, compareAndSet atomic.
 */
package org.neo4j.internal.batchimport.cache;

public interface LongArray extends AutoCloseable {
    long get(long index);

    void set(long index, long value);

    boolean compareAndSet(long index, long expected, long update);

    /** Sets every index back to the default value. */
    void clear();

    @Override
    void close();
}
