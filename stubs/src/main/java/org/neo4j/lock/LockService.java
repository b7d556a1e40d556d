/*
 * Stand-in for the host kernel's lock service, through whose clients recovery applies commands in
 * parallel without two of them touching the same records.
 */
package org.neo4j.lock;

public interface LockService {
    /** One holder of locks; close releases them all. */
    interface Client extends AutoCloseable {
        void acquireNodeLock(long nodeId, LockType type);

        /** Locks an id of a resource kind that the caller numbers itself. */
        void acquireCustomLock(int resourceType, long id, LockType type);

        @Override
        void close();
    }
}
