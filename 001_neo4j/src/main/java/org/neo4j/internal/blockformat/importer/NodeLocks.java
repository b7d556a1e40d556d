/*
 * Provides a per-node spin lock stored as one bit in a shared long array, set and cleared with
 * VarHandle atomics; lock busy-waits with Thread.yield until its bit is free. Memory is capped at
 * 80 MiB by default, and node ids beyond what fits wrap onto the same longs.
 */
package org.neo4j.internal.blockformat.importer;

import java.lang.invoke.VarHandle;

import org.neo4j.internal.helpers.VarHandleUtils;
import org.neo4j.io.ByteUnit;

class NodeLocks {
    private static final int DEFAULT_MAX_MEMORY = (int) ByteUnit.mebiBytes(80);

    private static final VarHandle VH_lockBits = VarHandleUtils.arrayElementVarHandle(long[].class);

    // Lock bits for nodes, one long per 8 node ids. When the node id space needs more than
    // maxMemoryUsage bytes, several nodes share the same bit and contend for the same lock.
    private final long[] lockBits;
    private final int numberOfLongs;

    NodeLocks(long highNodeId) {
        this(highNodeId, DEFAULT_MAX_MEMORY);
    }

    NodeLocks(long highNodeId, int maxMemoryUsage) {
        long numLongsDesiredForAllNodes = Math.ceilDiv(highNodeId, Byte.SIZE);
        long numLongsMax = maxMemoryUsage / Long.BYTES;
        // For example, highNodeId 20 gives 3 longs. index() divides by this count, so locking
        // needs a positive highNodeId.
        numberOfLongs = Math.toIntExact(Long.min(numLongsDesiredForAllNodes, numLongsMax));
        lockBits = new long[numberOfLongs];
    }

    void lock(long nodeId) {
        int index = index(nodeId);
        long mask = mask(nodeId);
        while (true) {
            long expected = (long) VH_lockBits.getAcquire(lockBits, index);
            if ((expected & mask) != 0) {
                // Already locked
                Thread.yield();
                continue;
            }
            long update = expected | mask;
            // A weak compare-and-set may fail spuriously or lose a race, so the loop reads the
            // long again and retries.
            if ((boolean) VH_lockBits.weakCompareAndSetRelease(lockBits, index, expected, update)) {
                // Locked now
                return;
            }
            Thread.yield();
        }
    }

    void unlock(long nodeId) {
        int index = index(nodeId);
        long mask = mask(nodeId);
        // Clears only this node's bit, leaving any other bits held in the same long untouched.
        VarHandleUtils.consumeLong((long) VH_lockBits.getAndBitwiseAndRelease(lockBits, index, ~mask));
    }

    private int index(long nodeId) {
        return (int) ((nodeId / Byte.SIZE) % numberOfLongs);
    }

    private static long mask(long nodeId) {
        // Uses the low six bits of the id. For example, node 9 maps to long 1 and bit 9.
        return 1L << (int) (nodeId & (Long.SIZE - 1));
    }
}
