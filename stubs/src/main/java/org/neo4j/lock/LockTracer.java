/*
 * Stand-in for the host kernel's tracer of lock waits; only passed along.
 */
package org.neo4j.lock;

public interface LockTracer {}
