/*
 * Keeps count changes in a ConcurrentSkipListMap ordered by the given comparator, so that a key
 * range can be read back in order. seek takes the range [from, to) from both the previous changes,
 * if there are any, and the current ones, and merges the two in a ChangesSeeker. fork creates an
 * empty instance with the same comparator. When both maps hold the same key, the current value
 * wins.
 */
package org.neo4j.internal.blockformat.counts;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicLong;

import org.neo4j.index.internal.gbptree.Seeker;
import org.neo4j.internal.counts.CountsChanges;
import org.neo4j.internal.counts.CountsKey;

/**
 * Ordered {@link CountsChanges} that can produce a sorted {@link Seeker} over a key range, merging the previous
 * and the current changes.
 */
class SortedCountsChanges extends CountsChanges {
    private final Comparator<CountsKey> comparator;

    SortedCountsChanges(Comparator<CountsKey> comparator) {
        super(new ConcurrentSkipListMap<>(comparator));
        this.comparator = comparator;
    }

    @Override
    protected CountsChanges fork() {
        return new SortedCountsChanges(comparator);
    }

    ChangesSeeker seek(CountsKey from, CountsKey to) {
        // These casts rely on the maps being the ConcurrentSkipListMap instances that this class's
        // constructor creates.
        var prev = (ConcurrentSkipListMap<CountsKey, AtomicLong>) previousChanges;
        var changes = (ConcurrentSkipListMap<CountsKey, AtomicLong>) this.changes;
        var itr1 = prev != null ? toItr(prev, from, to) : Collections.<Map.Entry<CountsKey, AtomicLong>>emptyIterator();
        var itr2 = toItr(changes, from, to);
        return new ChangesSeeker(itr2, itr1, comparator);
    }

    private Iterator<Map.Entry<CountsKey, AtomicLong>> toItr(
            ConcurrentSkipListMap<CountsKey, AtomicLong> changes, CountsKey from, CountsKey to) {
        // from is inclusive and to is exclusive.
        return changes.subMap(from, true, to, false).entrySet().iterator();
    }

    /**
     * A two-way merge that holds at most one lookahead entry from each iterator.
     */
    static class ChangesSeeker implements Seeker<CountsKey, Long> {
        private final Iterator<Map.Entry<CountsKey, AtomicLong>> iterator;
        private final Iterator<Map.Entry<CountsKey, AtomicLong>> prevIterator;
        private final Comparator<CountsKey> comparator;
        private Map.Entry<CountsKey, AtomicLong> currentEntry;
        private Map.Entry<CountsKey, AtomicLong> entry;
        private Map.Entry<CountsKey, AtomicLong> prevEntry;

        ChangesSeeker(
                Iterator<Map.Entry<CountsKey, AtomicLong>> iterator,
                Iterator<Map.Entry<CountsKey, AtomicLong>> prevIterator,
                Comparator<CountsKey> comparator) {
            this.iterator = iterator;
            this.prevIterator = prevIterator;
            this.comparator = comparator;
        }

        @Override
        public boolean next() {
            if (entry == null && iterator.hasNext()) {
                entry = iterator.next();
            }
            if (prevEntry == null && prevIterator.hasNext()) {
                prevEntry = prevIterator.next();
            }

            if (prevEntry != null && entry != null) {
                var compare = comparator.compare(prevEntry.getKey(), entry.getKey());
                if (compare == 0) {
                    currentEntry = entry;
                    prevEntry = null;
                    entry = null;
                } else if (compare > 0) {
                    currentEntry = entry;
                    entry = null;
                } else {
                    currentEntry = prevEntry;
                    prevEntry = null;
                }
            } else {
                // Once one side is exhausted, whatever the other side holds is emitted; when both
                // are null, next returns false.
                currentEntry = prevEntry != null ? prevEntry : entry;
                prevEntry = null;
                entry = null;
            }
            return currentEntry != null;
        }

        @Override
        public CountsKey key() {
            return currentEntry != null ? currentEntry.getKey() : null;
        }

        @Override
        public Long value() {
            return unboxedValue();
        }

        public long unboxedValue() {
            // Read live from the AtomicLong at the time of the call; 0 when there is no current
            // entry.
            return currentEntry != null ? currentEntry.getValue().get() : 0L;
        }

        @Override
        public void close() {}
    }
}
