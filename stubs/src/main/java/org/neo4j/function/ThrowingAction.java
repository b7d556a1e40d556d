/*
 * Stand-in for the host kernel's action that may throw a checked exception.
 */
package org.neo4j.function;

@FunctionalInterface
public interface ThrowingAction<E extends Exception> {
    void apply() throws E;
}
