/*
 * Makes a new vector store at once, outside any transaction, by adding it to the holder that the
 * supplier gives; the holder may be built after the creator, as the stores that own it are.
 */
package org.neo4j.internal.blockformat;

import java.io.IOException;
import java.util.function.Supplier;

import org.neo4j.graphdb.Vector;

@FunctionalInterface
public interface DirectVectorStoreCreator {
    void create(Vector.CoordinateType coordinateType, int dimensions) throws IOException;

    static DirectVectorStoreCreator of(Supplier<VectorStoreHolder> holder) {
        return (coordinateType, dimensions) -> holder.get().createAndAddVectorStore(coordinateType, dimensions);
    }
}
