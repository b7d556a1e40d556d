/*
 * Runs the work of a consistency check on a number of threads: splits id ranges into chunks of
 * ids, runs a collection of tasks and waits for all of them, or takes tasks one by one while they
 * are found. Every failure of a task goes to the exception handler, which cancels the check, and
 * makes the waiting end in a ConsistencyCheckIncompleteException.
 */
package org.neo4j.internal.blockformat.consistency;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.neo4j.consistency.checking.ConsistencyCheckIncompleteException;
import org.neo4j.function.ThrowingAction;
import org.neo4j.internal.blockformat.consistency.BlockConsistencyChecker.ContextTag;
import org.neo4j.internal.helpers.collection.LongRange;

class ParallelExecution {
    private final int numberOfThreads;
    private final ExceptionHandler handler;
    private final int idsPerChunk;

    ParallelExecution(int numberOfThreads, ExceptionHandler handler, int idsPerChunk) {
        this.numberOfThreads = Math.max(1, numberOfThreads);
        this.handler = handler;
        this.idsPerChunk = idsPerChunk;
    }

    Collection<ThrowingAction<Exception>> partition(LongRange range, RangeOperation operation) {
        return partition(range, operation, idsPerChunk);
    }

    /**
     * One task per chunk [from, to) of the range, each chunk starting idsPerChunk ids after the
     * one before; last is true for the final chunk.
     */
    Collection<ThrowingAction<Exception>> partition(LongRange range, RangeOperation operation, int idsPerChunk) {
        List<ThrowingAction<Exception>> tasks = new ArrayList<>();
        for (long from = range.from(); from < range.to(); from += idsPerChunk) {
            long to = Math.min(from + idsPerChunk, range.to());
            tasks.add(operation.apply(from, to, to == range.to()));
        }
        return tasks;
    }

    void run(ContextTag tag, Collection<? extends ThrowingAction<Exception>> tasks)
            throws ConsistencyCheckIncompleteException {
        try (var executor = executor(tag)) {
            tasks.forEach(executor::submit);
        }
    }

    TaskExecutor executor(ContextTag tag) {
        return new TaskExecutor(tag);
    }

    @FunctionalInterface
    interface ExceptionHandler {
        void handle(Throwable failure);
    }

    @FunctionalInterface
    interface RangeOperation {
        ThrowingAction<Exception> apply(long from, long to, boolean last);
    }

    /**
     * Takes tasks until it is closed; close waits for every task taken.
     */
    class TaskExecutor implements AutoCloseable {
        private final ExecutorService service;
        private final AtomicReference<Throwable> failure = new AtomicReference<>();

        private TaskExecutor(ContextTag tag) {
            var threadNumber = new AtomicInteger();
            service = Executors.newFixedThreadPool(numberOfThreads, task -> {
                var thread = new Thread(task, tag.name() + "-" + threadNumber.incrementAndGet());
                thread.setDaemon(true);
                return thread;
            });
        }

        void submit(ThrowingAction<Exception> task) {
            service.execute(() -> {
                try {
                    task.apply();
                } catch (Throwable e) {
                    failure.compareAndSet(null, e);
                    handler.handle(e);
                }
            });
        }

        @Override
        public void close() throws ConsistencyCheckIncompleteException {
            service.close();
            Throwable first = failure.get();
            if (first != null) {
                throw new ConsistencyCheckIncompleteException(
                        first instanceof Exception exception ? exception : new RuntimeException(first));
            }
        }
    }
}
