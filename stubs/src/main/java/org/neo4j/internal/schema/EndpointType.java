/*
 * Stand-in for the host kernel's relationship endpoints: start node or end node.
 */
package org.neo4j.internal.schema;

public enum EndpointType {
    START,
    END
}
