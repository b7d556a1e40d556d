/*
 * Stand-in for the host kernel's lifecycle of a component: init, start, stop and shutdown.
 */
package org.neo4j.kernel.lifecycle;

public interface Lifecycle {
    void init() throws Exception;

    void start() throws Exception;

    void stop() throws Exception;

    void shutdown() throws Exception;
}
