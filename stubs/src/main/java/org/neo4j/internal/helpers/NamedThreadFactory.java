/*
 * Stand-in for the host kernel's thread factory that names its threads after a prefix and a number.
 */
package org.neo4j.internal.helpers;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class NamedThreadFactory implements ThreadFactory {
    private final String threadNamePrefix;
    private final AtomicInteger threadCounter = new AtomicInteger();

    public NamedThreadFactory(String threadNamePrefix) {
        this.threadNamePrefix = threadNamePrefix;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, threadNamePrefix + "-" + threadCounter.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    }
}
