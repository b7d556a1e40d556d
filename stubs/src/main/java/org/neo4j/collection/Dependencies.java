/*
 * Stand-in for the host kernel's set of dependencies: the given objects, each found by any type
 * it has.
 */
package org.neo4j.collection;

import java.util.List;
import java.util.Optional;
import org.neo4j.common.DependencyResolver;

public class Dependencies implements DependencyResolver {
    private final List<Object> dependencies;

    private Dependencies(List<Object> dependencies) {
        this.dependencies = dependencies;
    }

    public static Dependencies dependenciesOf(Object... dependencies) {
        return new Dependencies(List.of(dependencies));
    }

    @Override
    public <T> Optional<T> resolveOptionalDependency(Class<T> type) {
        return dependencies.stream().filter(type::isInstance).map(type::cast).findFirst();
    }
}
