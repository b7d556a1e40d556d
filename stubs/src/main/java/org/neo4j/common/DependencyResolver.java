/*
 * Stand-in for the host kernel's dependency resolver: looks up an optional service by its type.
 */
package org.neo4j.common;

import java.util.Optional;

public interface DependencyResolver {
    <T> Optional<T> resolveOptionalDependency(Class<T> type);
}
