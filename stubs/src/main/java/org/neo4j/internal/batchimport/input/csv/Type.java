/*
 * Stand-in for the host kernel's CSV header column types: node id, relationship start and end id,
 * property, label, relationship type, ignored column, and the action column that marks a row as a
 * creation, update or deletion.
 */
package org.neo4j.internal.batchimport.input.csv;

public enum Type {
    ID,
    START_ID,
    END_ID,
    PROPERTY,
    LABEL,
    TYPE,
    IGNORE,
    ACTION
}
