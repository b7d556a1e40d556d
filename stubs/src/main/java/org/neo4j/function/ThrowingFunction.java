/*
 * Stand-in for the host kernel's function that may throw a checked exception.
 */
package org.neo4j.function;

@FunctionalInterface
public interface ThrowingFunction<T, R, E extends Exception> {
    R apply(T t) throws E;
}
