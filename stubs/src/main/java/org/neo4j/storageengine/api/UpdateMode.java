/*
 * Stand-in for the host kernel's kinds of index entry update.
 */
package org.neo4j.storageengine.api;

public enum UpdateMode {
    ADDED,
    CHANGED,
    REMOVED
}
