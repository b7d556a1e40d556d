/*
 * Key of an entry under one root of the multi-root huge entity tree: the property key or label id.
 */
package org.neo4j.internal.blockformat.huge;

class HugeEntityDataKey {
    int key;

    HugeEntityDataKey() {}

    HugeEntityDataKey(int key) {
        this.key = key;
    }
}
