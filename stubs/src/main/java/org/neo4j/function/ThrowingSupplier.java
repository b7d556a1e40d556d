/*
 * Stand-in for the host kernel's supplier that may throw a checked exception.
 */
package org.neo4j.function;

@FunctionalInterface
public interface ThrowingSupplier<T, E extends Exception> {
    T get() throws E;
}
