/*
 * Stand-in for the host kernel's job scheduler implementation: jobs run at once on threads of
 * their own, delayed and recurring jobs on a scheduled pool; close stops them all.
 */
package org.neo4j.scheduler;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadPoolJobScheduler implements JobScheduler, AutoCloseable {
    private final AtomicInteger threadCounter = new AtomicInteger();
    private final ExecutorService immediate = Executors.newCachedThreadPool(this::newThread);
    private final ScheduledExecutorService delayed = Executors.newScheduledThreadPool(1, this::newThread);

    private Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, "job-" + threadCounter.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    }

    private static Runnable named(Group group, Runnable job) {
        return () -> {
            Thread thread = Thread.currentThread();
            String name = thread.getName();
            thread.setName(group.threadName() + "-" + name);
            try {
                job.run();
            } finally {
                thread.setName(name);
            }
        };
    }

    @Override
    public JobHandle<?> schedule(Group group, Runnable job) {
        return handle(immediate.submit(named(group, job)));
    }

    @Override
    public JobHandle<?> schedule(Group group, Runnable job, long initialDelay, TimeUnit unit) {
        return handle(delayed.schedule(named(group, job), initialDelay, unit));
    }

    @Override
    public JobHandle<?> scheduleRecurring(Group group, Runnable job, long period, TimeUnit unit) {
        return scheduleRecurring(group, job, 0, period, unit);
    }

    @Override
    public JobHandle<?> scheduleRecurring(Group group, Runnable job, long initialDelay, long period, TimeUnit unit) {
        return handle(delayed.scheduleAtFixedRate(named(group, job), initialDelay, period, unit));
    }

    private static <T> JobHandle<T> handle(Future<T> future) {
        return new JobHandle<>() {
            @Override
            public void cancel() {
                future.cancel(false);
            }

            @Override
            public T get() throws InterruptedException, ExecutionException {
                return future.get();
            }
        };
    }

    @Override
    public void close() {
        delayed.shutdownNow();
        immediate.shutdownNow();
    }
}
