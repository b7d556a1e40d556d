/*
 * Stand-in for the host kernel's cursor of entities that have properties.
 */
package org.neo4j.storageengine.api;

public interface StorageEntityCursor extends StorageCursor {
    boolean hasProperties();

    Reference propertiesReference();

    /** Positions the property cursor at this entity's selected properties. */
    void properties(StoragePropertyCursor propertyCursor, PropertySelection selection);

    /** The id of the current entity. */
    long entityReference();
}
