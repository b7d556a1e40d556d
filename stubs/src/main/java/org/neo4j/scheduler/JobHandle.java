/*
 * Stand-in for the host kernel's handle of a scheduled job: cancel it or wait for its result.
 */
package org.neo4j.scheduler;

import java.util.concurrent.ExecutionException;

public interface JobHandle<T> {
    /** A handle of no job: cancelling it does nothing and waiting returns at once. */
    JobHandle<?> EMPTY = new JobHandle<>() {
        @Override
        public void cancel() {}

        @Override
        public Object get() {
            return null;
        }
    };

    void cancel();

    T get() throws InterruptedException, ExecutionException;
}
