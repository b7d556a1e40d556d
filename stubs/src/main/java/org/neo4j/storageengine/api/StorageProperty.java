/*
 * Stand-in for the host kernel's property of an entity: a property key and its value; an
 * undefined property (no value) stands for a removal.
 */
package org.neo4j.storageengine.api;

import org.neo4j.values.storable.Value;

public interface StorageProperty {
    int propertyKeyId();

    Value value();

    boolean isDefined();
}
