/*
 * Stand-in for the host kernel's int supplier that may throw a checked exception.
 */
package org.neo4j.function;

@FunctionalInterface
public interface ThrowingIntSupplier<E extends Exception> {
    int getAsInt() throws E;
}
