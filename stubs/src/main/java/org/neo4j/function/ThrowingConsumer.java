/*
 * Stand-in for the host kernel's consumer that may throw any throwable.
 */
package org.neo4j.function;

@FunctionalInterface
public interface ThrowingConsumer<T, E extends Throwable> {
    void accept(T t) throws E;
}
