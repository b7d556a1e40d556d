/*
 * Mutable key of the token tree: the id of one token entry, ordered as a signed int.
 */
package org.neo4j.internal.blockformat.metadata;

class TokenKey implements Comparable<TokenKey> {
    int id;

    TokenKey set(int id) {
        this.id = id;
        return this;
    }

    @Override
    public int compareTo(TokenKey other) {
        return Integer.compare(id, other.id);
    }

    @Override
    public String toString() {
        return "TokenKey[id:" + id + "]";
    }
}
