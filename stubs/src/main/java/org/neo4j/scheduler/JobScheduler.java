/*
 * Stand-in for the host kernel's job scheduler: runs jobs at once, after a delay or at a fixed
 * rate, each in the thread group of its job group.
 */
package org.neo4j.scheduler;

import java.util.concurrent.TimeUnit;

public interface JobScheduler {
    JobHandle<?> schedule(Group group, Runnable job);

    JobHandle<?> schedule(Group group, Runnable job, long initialDelay, TimeUnit unit);

    JobHandle<?> scheduleRecurring(Group group, Runnable job, long period, TimeUnit unit);

    JobHandle<?> scheduleRecurring(Group group, Runnable job, long initialDelay, long period, TimeUnit unit);
}
