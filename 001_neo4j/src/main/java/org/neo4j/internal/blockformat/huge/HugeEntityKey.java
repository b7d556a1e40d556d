/*
 * Key of the single-root huge entity tree: what the entry is for (node properties 1, relationship
 * properties 2, node labels 3), the entity id, and the property key or label id.
 */
package org.neo4j.internal.blockformat.huge;

class HugeEntityKey {
    byte type;
    long entityId;
    int elementKey;

    HugeEntityKey() {}

    HugeEntityKey(byte type, long entityId, int elementKey) {
        this.type = type;
        this.entityId = entityId;
        this.elementKey = elementKey;
    }
}
