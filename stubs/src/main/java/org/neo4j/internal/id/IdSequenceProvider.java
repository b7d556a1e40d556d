/*
 * Stand-in for the host kernel's provider of the id sequence of each id type.
 */
package org.neo4j.internal.id;

public interface IdSequenceProvider {
    IdSequence getIdSequence(IdType idType);
}
