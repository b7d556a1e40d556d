/*
 * Stand-in for the host kernel's dependency resolver that knows no services.
 */
package org.neo4j.common;

import java.util.Optional;

public final class EmptyDependencyResolver implements DependencyResolver {
    public static final DependencyResolver EMPTY_RESOLVER = new EmptyDependencyResolver();

    private EmptyDependencyResolver() {}

    @Override
    public <T> Optional<T> resolveOptionalDependency(Class<T> type) {
        return Optional.empty();
    }
}
