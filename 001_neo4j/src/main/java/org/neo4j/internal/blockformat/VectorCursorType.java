/*
 * Gives each vector store id type a cursor type value placed after all block cursor types.
 */
package org.neo4j.internal.blockformat;

record VectorCursorType(VectorStoreIdType idType) implements BlockAndVectorCursorType {
    @Override
    public int value() {
        return BlockCursorTypes.count() + idType.uniqueId();
    }
}
