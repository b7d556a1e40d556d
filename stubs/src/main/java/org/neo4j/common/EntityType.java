/*
 * Stand-in for the host kernel's entity kinds: nodes and relationships.
 */
package org.neo4j.common;

public enum EntityType {
    NODE,
    RELATIONSHIP
}
