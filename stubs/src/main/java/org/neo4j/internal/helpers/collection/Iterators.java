/*
 * Stand-in for the host kernel's iterator helpers: counting, filtering, and iterators that hold a
 * resource until closed.
 */
package org.neo4j.internal.helpers.collection;

import java.util.Collections;
import java.util.Iterator;
import java.util.function.Predicate;

import org.neo4j.graphdb.Resource;
import org.neo4j.graphdb.ResourceIterator;

public final class Iterators {
    private Iterators() {}

    public static long count(Iterator<?> iterator) {
        long count = 0;
        while (iterator.hasNext()) {
            iterator.next();
            count++;
        }
        return count;
    }

    public static <T> Iterator<T> filter(Predicate<? super T> filter, Iterator<T> iterator) {
        return new PrefetchingIterator<>() {
            @Override
            protected T fetchNextOrNull() {
                while (iterator.hasNext()) {
                    T element = iterator.next();
                    if (filter.test(element)) {
                        return element;
                    }
                }
                return null;
            }
        };
    }

    public static <T> ResourceIterator<T> asResourceIterator(Iterable<T> iterable) {
        return resourceIterator(iterable.iterator(), () -> {});
    }

    /** The iterator's elements; closing it closes the resource. */
    public static <T> ResourceIterator<T> resourceIterator(Iterator<T> iterator, Resource resource) {
        return new ResourceIterator<>() {
            @Override
            public boolean hasNext() {
                return iterator.hasNext();
            }

            @Override
            public T next() {
                return iterator.next();
            }

            @Override
            public void close() {
                resource.close();
            }
        };
    }

    public static <T> ResourceIterator<T> emptyResourceIterator() {
        return resourceIterator(Collections.emptyIterator(), () -> {});
    }
}
