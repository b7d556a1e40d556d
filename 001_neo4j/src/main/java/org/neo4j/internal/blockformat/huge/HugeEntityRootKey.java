/*
 * Names one root of the multi-root huge entity tree: what it holds (node properties 1,
 * relationship properties 2, node labels 3) and for which entity.
 */
package org.neo4j.internal.blockformat.huge;

class HugeEntityRootKey {
    byte type;
    long entityId;

    HugeEntityRootKey(byte type, long entityId) {
        this.type = type;
        this.entityId = entityId;
    }

    @Override
    public String toString() {
        return "HugeEntityRootKey{type=" + type + ", entityId=" + entityId + "}";
    }
}
