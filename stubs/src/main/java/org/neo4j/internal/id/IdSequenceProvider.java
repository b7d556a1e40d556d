/*
 * Stand-in for the host kernel's provider of the id sequence of each id type. The type parameter
 * is only named by callers, as a wildcard.
 */
package org.neo4j.internal.id;

public interface IdSequenceProvider<T> {
    IdSequence getIdSequence(IdType idType);
}
