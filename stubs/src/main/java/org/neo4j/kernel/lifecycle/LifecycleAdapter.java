/*
 * Stand-in for the host kernel's lifecycle with nothing to do in each step, for components that
 * act in some steps only.
 */
package org.neo4j.kernel.lifecycle;

import org.neo4j.function.ThrowingAction;

public class LifecycleAdapter implements Lifecycle {
    @Override
    public void init() throws Exception {}

    @Override
    public void start() throws Exception {}

    @Override
    public void stop() throws Exception {}

    @Override
    public void shutdown() throws Exception {}

    /** A lifecycle that runs the action when it is shut down. */
    public static LifecycleAdapter onShutdown(ThrowingAction<? extends Exception> action) {
        return new LifecycleAdapter() {
            @Override
            public void shutdown() throws Exception {
                action.apply();
            }
        };
    }
}
