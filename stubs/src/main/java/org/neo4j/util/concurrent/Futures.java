/*
 * Stand-in for the host kernel's future helpers: wait for every future and collect the results,
 * failing with the first task's failure.
 */
package org.neo4j.util.concurrent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public final class Futures {
    private Futures() {}

    public static <T> List<T> getAllResults(Collection<? extends Future<T>> futures) throws ExecutionException {
        List<T> results = new ArrayList<>(futures.size());
        ExecutionException failure = null;
        for (Future<T> future : futures) {
            try {
                results.add(await(future));
            } catch (ExecutionException e) {
                if (failure == null) {
                    failure = e;
                }
            }
        }
        if (failure != null) {
            throw failure;
        }
        return results;
    }

    public static void getAll(Collection<? extends Future<?>> futures) throws ExecutionException {
        ExecutionException failure = null;
        for (Future<?> future : futures) {
            try {
                await(future);
            } catch (ExecutionException e) {
                if (failure == null) {
                    failure = e;
                }
            }
        }
        if (failure != null) {
            throw failure;
        }
    }

    private static <T> T await(Future<T> future) throws ExecutionException {
        try {
            return future.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new ExecutionException(e);
        }
    }
}
