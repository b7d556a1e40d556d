/*
 * Stand-in for the host kernel's lifecycle that owns a life support of its own and moves it
 * through each step.
 */
package org.neo4j.kernel.lifecycle;

public abstract class LifeContainer implements Lifecycle {
    protected final LifeSupport life = new LifeSupport();

    @Override
    public void init() {
        life.init();
    }

    @Override
    public void start() {
        life.start();
    }

    @Override
    public void stop() {
        life.stop();
    }

    @Override
    public void shutdown() {
        life.shutdown();
    }
}
