/*
 * Stand-in for the host kernel's iterable helpers: iterables one after another.
 */
package org.neo4j.internal.helpers.collection;

import java.util.Arrays;
import java.util.Iterator;

public final class Iterables {
    private Iterables() {}

    @SafeVarargs
    public static <T> Iterable<T> concat(Iterable<? extends T>... iterables) {
        return () -> new PrefetchingIterator<>() {
            private final Iterator<Iterable<? extends T>> remaining = Arrays.asList(iterables).iterator();
            private Iterator<? extends T> current = java.util.Collections.emptyIterator();

            @Override
            protected T fetchNextOrNull() {
                while (!current.hasNext()) {
                    if (!remaining.hasNext()) {
                        return null;
                    }
                    current = remaining.next().iterator();
                }
                return current.next();
            }
        };
    }
}
