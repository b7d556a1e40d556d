/*
 * Stand-in for the host kernel's incremental 64-bit hash: a state is started from a seed, updated
 * with one long at a time in the way of XXH64's rounds, and mixed at the end.
 */
package org.neo4j.hashing;

public interface HashFunction {
    long initialise(long seed);

    long update(long intermediateHash, long value);

    long finalise(long intermediateHash);

    default int toInt(long hash) {
        return (int) (hash ^ (hash >>> 32));
    }

    static HashFunction incrementalXXH64() {
        return XXH64.INSTANCE;
    }

    /** The incremental XXH64-style function. */
    final class XXH64 implements HashFunction {
        private static final HashFunction INSTANCE = new XXH64();
        private static final long P1 = 0x9E3779B185EBCA87L;
        private static final long P2 = 0xC2B2AE3D27D4EB4FL;
        private static final long P3 = 0x165667B19E3779F9L;
        private static final long P4 = 0x85EBCA77C2B2AE63L;
        private static final long P5 = 0x27D4EB2F165667C5L;

        private XXH64() {}

        @Override
        public long initialise(long seed) {
            return seed + P5;
        }

        @Override
        public long update(long hash, long value) {
            long k = Long.rotateLeft(value * P2, 31) * P1;
            return Long.rotateLeft(hash ^ k, 27) * P1 + P4;
        }

        @Override
        public long finalise(long hash) {
            hash ^= hash >>> 33;
            hash *= P2;
            hash ^= hash >>> 29;
            hash *= P3;
            return hash ^ (hash >>> 32);
        }
    }
}
