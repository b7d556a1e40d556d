/*
 * Stand-in for the host kernel's panic state: once a fatal error is recorded, every later
 * assertion fails with it as the cause.
 */
package org.neo4j.monitoring;

public interface Panic {
    void panic(Throwable cause);

    <E extends Throwable> void assertNoPanic(Class<E> exceptionClass) throws E;
}
