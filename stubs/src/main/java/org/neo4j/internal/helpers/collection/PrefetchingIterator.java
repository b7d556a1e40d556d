/*
 * Stand-in for the host kernel's prefetching iterator: subclasses fetch the next element, or null
 * at the end, and the iterator keeps one element ahead so that hasNext and peek can answer.
 */
package org.neo4j.internal.helpers.collection;

import java.util.Iterator;
import java.util.NoSuchElementException;

public abstract class PrefetchingIterator<T> implements Iterator<T> {
    private boolean hasFetched;
    private T next;

    protected abstract T fetchNextOrNull();

    @Override
    public boolean hasNext() {
        return peek() != null;
    }

    /** The next element without moving past it; null at the end. */
    public T peek() {
        if (!hasFetched) {
            next = fetchNextOrNull();
            hasFetched = true;
        }
        return next;
    }

    @Override
    public T next() {
        T element = peek();
        if (element == null) {
            throw new NoSuchElementException();
        }
        hasFetched = false;
        next = null;
        return element;
    }
}
