/*
 * Stand-in for the host kernel's dependency resolver, from which a component looks up the
 * services of its database.
 */
package org.neo4j.common;

import java.util.Optional;

public interface DependencyResolver {
    /** The service of the given type, if the database has one. */
    <T> Optional<T> resolveOptionalDependency(Class<T> type);
}
