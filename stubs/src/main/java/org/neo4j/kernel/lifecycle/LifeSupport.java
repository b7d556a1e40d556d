/*
 * Stand-in for the host kernel's life support: moves the lifecycles added to it through their
 * steps together, starting in order of addition and stopping in reverse. A lifecycle added later
 * is brought to the current step at once.
 */
package org.neo4j.kernel.lifecycle;

import java.util.ArrayList;
import java.util.List;

public class LifeSupport implements Lifecycle {
    private enum Status {
        NONE,
        INITIALIZED,
        STARTED,
        STOPPED,
        SHUTDOWN
    }

    private final List<Lifecycle> instances = new ArrayList<>();
    private Status status = Status.NONE;

    public synchronized <T extends Lifecycle> T add(T instance) {
        try {
            if (status == Status.INITIALIZED || status == Status.STARTED || status == Status.STOPPED) {
                instance.init();
            }
            if (status == Status.STARTED) {
                instance.start();
            }
        } catch (Exception e) {
            throw new RuntimeException("Failed to add " + instance, e);
        }
        instances.add(instance);
        return instance;
    }

    /** Removes the instance and shuts it down; false if it was not added. */
    public synchronized boolean remove(Lifecycle instance) {
        if (!instances.remove(instance)) {
            return false;
        }
        try {
            if (status == Status.STARTED) {
                instance.stop();
            }
            instance.shutdown();
        } catch (Exception e) {
            throw new RuntimeException("Failed to remove " + instance, e);
        }
        return true;
    }

    @Override
    public synchronized void init() {
        if (status == Status.NONE) {
            for (Lifecycle instance : instances) {
                run(() -> instance.init(), instance);
            }
            status = Status.INITIALIZED;
        }
    }

    @Override
    public synchronized void start() {
        init();
        if (status != Status.STARTED) {
            for (Lifecycle instance : instances) {
                run(() -> instance.start(), instance);
            }
            status = Status.STARTED;
        }
    }

    @Override
    public synchronized void stop() {
        if (status == Status.STARTED) {
            RuntimeException failure = null;
            for (Lifecycle instance : instances.reversed()) {
                failure = runCollecting(() -> instance.stop(), instance, failure);
            }
            status = Status.STOPPED;
            if (failure != null) {
                throw failure;
            }
        }
    }

    @Override
    public synchronized void shutdown() {
        stop();
        if (status != Status.SHUTDOWN) {
            RuntimeException failure = null;
            for (Lifecycle instance : instances.reversed()) {
                failure = runCollecting(() -> instance.shutdown(), instance, failure);
            }
            status = Status.SHUTDOWN;
            if (failure != null) {
                throw failure;
            }
        }
    }

    private interface Step {
        void run() throws Exception;
    }

    private static void run(Step step, Lifecycle instance) {
        try {
            step.run();
        } catch (Exception e) {
            // A failing step comes out as a plain RuntimeException in this stub, whereas the host
            // kernel's life support throws its LifecycleException.
            throw new RuntimeException("Lifecycle step failed for " + instance, e);
        }
    }

    private static RuntimeException runCollecting(Step step, Lifecycle instance, RuntimeException failure) {
        try {
            step.run();
        } catch (Exception e) {
            RuntimeException wrapped = new RuntimeException("Lifecycle step failed for " + instance, e);
            if (failure == null) {
                return wrapped;
            }
            failure.addSuppressed(wrapped);
        }
        return failure;
    }
}
