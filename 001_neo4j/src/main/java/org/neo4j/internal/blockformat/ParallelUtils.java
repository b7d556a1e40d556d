/*
 * Static helpers that run a batch of tasks on a short-lived fixed thread pool and split an id
 * range into contiguous partitions for such tasks. Both runners wait for every task, close their
 * pool through try-with-resources, rethrow a task's IOException as is and wrap any other failure
 * cause in an IOException.
 */
package org.neo4j.internal.blockformat;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.eclipse.collections.api.factory.Lists;
import org.eclipse.collections.api.list.MutableList;
import org.neo4j.internal.helpers.NamedThreadFactory;
import org.neo4j.util.concurrent.Futures;

public interface ParallelUtils {

    static <RESULT> List<RESULT> runAllTasks(String name, List<Callable<RESULT>> partitions) throws IOException {
        // One thread per partition, so every task can run at once.
        return runAllTasks(name, partitions, partitions.size());
    }

    static <RESULT> List<RESULT> runAllTasks(String name, List<Callable<RESULT>> partitions, int numberOfThreads) throws IOException {
        if (partitions.isEmpty()) {
            return Collections.emptyList();
        }

        try (var executorService = Executors.newFixedThreadPool(numberOfThreads, new NamedThreadFactory(name))) {
            List<Future<RESULT>> tasks = executorService.invokeAll(partitions);
            return Futures.getAllResults(tasks);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching InterruptedException cleared, so callers
            // further up can still see it.
            Thread.currentThread().interrupt();
            throw new IOException(e);
        } catch (ExecutionException e) {
            if (e.getCause() instanceof IOException ioException) {
                throw ioException;
            }
            throw new IOException(e.getCause());
        }
    }

    static List<Partition> partitionIdSpace(long highId, int numPartitions, int minPartitionSize) {
        return partitionIdSpace(highId, numPartitions, minPartitionSize, 1);
    }

    static List<Partition> partitionIdSpace(
            long highId,
            int numPartitions,
            int minPartitionSize,
            int partitionSizeMultiple) {

        // Example: highId 100, numPartitions 3, minPartitionSize 10, multiple 8 gives ceilDiv 34,
        // padded to 40, so the partitions are [0,40), [40,80) and [80,100); the last one is cut at
        // highId.
        long idsPerPartition = Math.max(minPartitionSize, Math.ceilDiv(highId, numPartitions));
        // idsPerPartition should be a multiple of partitionSizeMultiple
        long rest = idsPerPartition % partitionSizeMultiple;
        if (rest > 0) {
            // Just pad up
            idsPerPartition += (partitionSizeMultiple - rest);
        }

        ArrayList<Partition> partitions = new ArrayList<>();

        long fromId = 0;
        // Stops early once highId is covered, so a large minimum size can give fewer partitions
        // than asked: highId 10, 4 partitions, minimum 8 gives only [0,8) and [8,10); highId 0
        // gives an empty list.
        for (int i = 0; i < numPartitions && fromId < highId; i++) {
            long toId = Math.min(fromId + idsPerPartition, highId);
            partitions.add(new Partition(fromId, toId, i));

            fromId = toId;
        }
        return partitions;
    }

    static void runAll(String name, List<Runnable> jobs, int workerPoolSize) throws IOException {
        if (jobs.isEmpty()) {
            return;
        }

        MutableList<Future<?>> tasks = Lists.mutable.empty();
        // Leaving this block closes the pool, which waits for all submitted jobs, so the futures
        // read below are already complete.
        try (var executorService = Executors.newFixedThreadPool(workerPoolSize, new NamedThreadFactory(name))) {
            jobs.forEach(job -> tasks.add(executorService.submit(job)));
        }
        try {
            Futures.getAll(tasks);
        } catch (ExecutionException e) {
            var cause = e.getCause();
            if (cause instanceof IOException ioException) {
                throw ioException;
            }
            // A Runnable cannot throw a checked exception, so an IOException wrapped in an
            // UncheckedIOException is unwrapped here and rethrown.
            if (cause instanceof UncheckedIOException uncheckedException) {
                throw uncheckedException.getCause();
            }
            throw new IOException(cause);
        }
    }

    /**
     * Half-open range [fromId, toId); partitionId is its position in the list, starting at 0.
     */
    record Partition(long fromId, long toId, int partitionId) {
    }
}
