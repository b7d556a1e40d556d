/*
 * Runs an action while holding a spin latch keyed by node id and type, so actions with the same
 * pair never overlap while other pairs proceed.
 */
package org.neo4j.internal.blockformat;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.neo4j.function.ThrowingAction;

public class ZeroRelationshipDegreesLatches {
    // todo: consider a striped lock here instead
    private final Set<LockKey> latches = ConcurrentHashMap.newKeySet();

    <E extends Exception> void withLatch(long nodeId, int type, ThrowingAction<E> action) throws E {
        LockKey key = new LockKey(nodeId, type);
        // add fails while another thread holds the key; finally releases it even if the action
        // throws.
        while (!latches.add(key)) {
            Thread.onSpinWait();
        }
        try {
            action.apply();
        } finally {
            latches.remove(key);
        }
    }

    private record LockKey(long nodeId, int type) {}
}
