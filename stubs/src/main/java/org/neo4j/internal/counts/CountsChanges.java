/*
 * Stand-in for the host kernel's pending counts changes: deltas per counts key, added up as
 * transactions apply. Freezing hands them to a fresh fork as its previous changes; a key that the
 * fork changes again starts from its previous delta, so the current delta of a key, where there is
 * one, holds the whole pending change. The checkpoint that writes the previous changes clears them.
 */
package org.neo4j.internal.counts;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

public class CountsChanges {
    protected final ConcurrentMap<CountsKey, AtomicLong> changes;
    protected volatile Map<CountsKey, AtomicLong> previousChanges;

    public CountsChanges() {
        this(new ConcurrentHashMap<>());
    }

    protected CountsChanges(ConcurrentMap<CountsKey, AtomicLong> changes) {
        this.changes = changes;
    }

    /** An empty instance of the same kind. */
    protected CountsChanges fork() {
        return new CountsChanges();
    }

    public void add(CountsKey key, long delta) {
        changes.computeIfAbsent(key, k -> new AtomicLong(previous(k))).addAndGet(delta);
    }

    /** The whole pending delta of the key. */
    public long get(CountsKey key) {
        AtomicLong value = changes.get(key);
        return value != null ? value.get() : previous(key);
    }

    private long previous(CountsKey key) {
        Map<CountsKey, AtomicLong> previous = previousChanges;
        AtomicLong value = previous == null ? null : previous.get(key);
        return value == null ? 0 : value.get();
    }

    /** A fork that takes the changes made so far as its previous changes. */
    public CountsChanges freezeAndFork() {
        CountsChanges fork = fork();
        fork.previousChanges = changes;
        return fork;
    }

    /** The current changes, without the previous ones. */
    public Map<CountsKey, AtomicLong> changes() {
        return changes;
    }

    /** Every key with a pending change, current or previous. */
    public Set<CountsKey> changedKeys() {
        Set<CountsKey> keys = new HashSet<>(changes.keySet());
        Map<CountsKey, AtomicLong> previous = previousChanges;
        if (previous != null) {
            keys.addAll(previous.keySet());
        }
        return keys;
    }

    public void clearPreviousChanges() {
        previousChanges = null;
    }
}
