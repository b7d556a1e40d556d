/*
 * Stand-in for the host kernel's resource locker of a transaction: exclusive locks on resources
 * by type and id, taken blocking or only when free, and released one acquisition at a time.
 * NO_LOCKS takes none, for a single writer.
 */
package org.neo4j.lock;

public interface ResourceLocker {
    ResourceLocker NO_LOCKS = new ResourceLocker() {
        @Override
        public boolean tryExclusiveLock(ResourceType resourceType, long resourceId) {
            return true;
        }

        @Override
        public void acquireExclusive(LockTracer tracer, ResourceType resourceType, long... resourceIds) {}

        @Override
        public void releaseExclusive(ResourceType resourceType, long... resourceIds) {}
    };

    /** Takes the lock if it is free or already held by this locker; never waits. */
    boolean tryExclusiveLock(ResourceType resourceType, long resourceId);

    /** Takes the locks, waiting for them as long as it takes. */
    void acquireExclusive(LockTracer tracer, ResourceType resourceType, long... resourceIds);

    /** Undoes one acquisition of each of the locks. */
    void releaseExclusive(ResourceType resourceType, long... resourceIds);
}
