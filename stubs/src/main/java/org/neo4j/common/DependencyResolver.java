/*
 * Stand-in for the host kernel's dependency resolver, from which a component looks up the
 * services of its database.
 */
package org.neo4j.common;

public interface DependencyResolver {}
