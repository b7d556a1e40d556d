/*
 * Stand-in for the host kernel's lock modes.
 */
package org.neo4j.lock;

public enum LockType {
    SHARED,
    EXCLUSIVE
}
