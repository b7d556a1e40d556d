/*
 * Stand-in for the host kernel's property cursor: the selected properties of a node or a
 * relationship, one key and value at a time.
 */
package org.neo4j.storageengine.api;

import org.neo4j.values.storable.Value;
import org.neo4j.values.storable.ValueGroup;

public interface StoragePropertyCursor extends StorageCursor {
    void initNodeProperties(Reference reference, PropertySelection selection, long ownerReference);

    void initNodeProperties(StorageNodeCursor nodeCursor, PropertySelection selection);

    void initRelationshipProperties(Reference reference, PropertySelection selection, long ownerReference);

    void initRelationshipProperties(StorageRelationshipCursor relationshipCursor, PropertySelection selection);

    int propertyKey();

    ValueGroup propertyType();

    Value propertyValue();
}
