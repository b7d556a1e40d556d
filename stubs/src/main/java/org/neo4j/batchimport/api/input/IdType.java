/*
 * Stand-in for the host kernel's input id type: ids are arbitrary strings, integers, or the actual
 * node ids to use.
 */
package org.neo4j.batchimport.api.input;

public enum IdType {
    STRING,
    INTEGER,
    ACTUAL
}
