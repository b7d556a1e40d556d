/*
 * Stand-in for the host kernel's kinds of lockable resources.
 */
package org.neo4j.lock;

public enum ResourceType {
    RELATIONSHIP,
    NODE_RELATIONSHIPS,
    NODE_LOCAL_IDS
}
