/*
 * Stand-in for the host kernel's least-frequently-used cache: holds up to a maximum number of
 * entries and evicts the least used one to make room. The removal callback sees every evicted
 * entry and every entry dropped by clear. Thread safe.
 */
package org.neo4j.internal.helpers.collection;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.function.BiConsumer;
import java.util.function.Function;

public class LfuCache<K, V> {
    private final String name;
    private final int maxSize;
    private final BiConsumer<K, V> onRemoval;
    private final Map<K, Entry<K, V>> entries = new HashMap<>();
    private final TreeSet<Entry<K, V>> byUse =
            new TreeSet<>(Comparator.<Entry<K, V>>comparingLong(entry -> entry.uses).thenComparingLong(entry -> entry.sequence));
    private long nextSequence;

    private static final class Entry<K, V> {
        final K key;
        final V value;
        final long sequence;
        long uses;

        Entry(K key, V value, long sequence) {
            this.key = key;
            this.value = value;
            this.sequence = sequence;
        }
    }

    public LfuCache(String name, int maxSize) {
        this(name, maxSize, (key, value) -> {});
    }

    public LfuCache(String name, int maxSize, BiConsumer<K, V> onRemoval) {
        if (maxSize <= 0) {
            throw new IllegalArgumentException(name + ": the maximum size must be positive, not " + maxSize);
        }
        this.name = name;
        this.maxSize = maxSize;
        this.onRemoval = onRemoval;
    }

    public synchronized V get(K key) {
        Entry<K, V> entry = entries.get(key);
        if (entry == null) {
            return null;
        }
        byUse.remove(entry);
        entry.uses++;
        byUse.add(entry);
        return entry.value;
    }

    public synchronized void put(K key, V value) {
        Entry<K, V> previous = entries.remove(key);
        if (previous != null) {
            byUse.remove(previous);
            if (previous.value != value) {
                onRemoval.accept(key, previous.value);
            }
        }
        while (entries.size() >= maxSize) {
            Entry<K, V> leastUsed = byUse.pollFirst();
            entries.remove(leastUsed.key);
            onRemoval.accept(leastUsed.key, leastUsed.value);
        }
        Entry<K, V> entry = new Entry<>(key, value, nextSequence++);
        entries.put(key, entry);
        byUse.add(entry);
    }

    /** The cached value, loaded once when absent. */
    public synchronized V computeIfAbsent(K key, Function<? super K, ? extends V> loader) {
        V value = get(key);
        if (value == null) {
            value = loader.apply(key);
            put(key, value);
        }
        return value;
    }


    public synchronized void clear() {
        entries.forEach((key, entry) -> onRemoval.accept(key, entry.value));
        entries.clear();
        byUse.clear();
    }

    @Override
    public String toString() {
        return name + entries.keySet();
    }
}
