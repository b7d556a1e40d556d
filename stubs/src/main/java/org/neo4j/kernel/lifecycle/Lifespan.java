/*
 * Stand-in for the host kernel's lifespan: a started life support that close shuts down, for
 * try-with-resources.
 */
package org.neo4j.kernel.lifecycle;

public class Lifespan implements AutoCloseable {
    private final LifeSupport life = new LifeSupport();

    public Lifespan() {
        life.start();
    }

    public <T extends Lifecycle> T add(T instance) {
        return life.add(instance);
    }

    @Override
    public void close() {
        life.shutdown();
    }
}
