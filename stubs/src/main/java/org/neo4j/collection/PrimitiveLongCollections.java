/*
 * Stand-in for the host kernel's helpers on primitive long iteration.
 */
package org.neo4j.collection;

import java.util.NoSuchElementException;
import org.eclipse.collections.api.iterator.LongIterator;

public final class PrimitiveLongCollections {
    private PrimitiveLongCollections() {}

    /**
     * An iterator whose subclass finds each next value in fetchNext and hands it over through
     * next(long); fetchNext gives false when there are no more.
     */
    public abstract static class AbstractPrimitiveLongBaseIterator implements LongIterator {
        private boolean hasNextDecided;
        private boolean hasNext;
        private long next;

        @Override
        public boolean hasNext() {
            if (!hasNextDecided) {
                hasNext = fetchNext();
                hasNextDecided = true;
            }
            return hasNext;
        }

        @Override
        public long next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            hasNextDecided = false;
            return next;
        }

        protected abstract boolean fetchNext();

        protected boolean next(long nextItem) {
            next = nextItem;
            return true;
        }
    }
}
