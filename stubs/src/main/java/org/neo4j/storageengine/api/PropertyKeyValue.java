/*
 * Stand-in for the host kernel's plain property: a key with its value.
 */
package org.neo4j.storageengine.api;

import org.neo4j.values.storable.Value;
import org.neo4j.values.storable.Values;

public record PropertyKeyValue(int propertyKeyId, Value value) implements StorageProperty {
    @Override
    public boolean isDefined() {
        return value != Values.NO_VALUE;
    }
}
