/*
 * Stand-in for the host kernel's reference made of a long id, with the null reference that points
 * nowhere.
 */
package org.neo4j.storageengine.api;

public record LongReference(long id) implements Reference {
    public static final LongReference NULL_REFERENCE = new LongReference(-1);
}
