/*
 * Stand-in for the host kernel's relationship direction as seen from a node.
 */
package org.neo4j.graphdb;

public enum Direction {
    OUTGOING,
    INCOMING,
    BOTH
}
