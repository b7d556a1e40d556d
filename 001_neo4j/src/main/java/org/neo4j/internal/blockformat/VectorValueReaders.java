/*
 * Finds the reader of the vector store for a coordinate type and dimension count. readerFor always
 * gives a reader; maybeReaderFor gives null where there is no such store (implementations decide
 * what each of them does for a store they do not know).
 */
package org.neo4j.internal.blockformat;

import java.io.IOException;
import java.io.UncheckedIOException;

import org.neo4j.common.EntityType;
import org.neo4j.graphdb.Vector;
import org.neo4j.memory.MemoryTracker;
import org.neo4j.storageengine.api.cursor.StoreCursors;

public interface VectorValueReaders {
    VectorValueReader readerFor(Vector.CoordinateType coordinateType, int dimensions);

    VectorValueReader maybeReaderFor(Vector.CoordinateType coordinateType, int dimensions);

    default VectorValueReader readerFor(VectorStoreIdType idType) {
        return readerFor(idType.coordinate(), idType.dimensions());
    }

    default VectorValueReader maybeReaderFor(VectorStoreIdType idType) {
        return maybeReaderFor(idType.coordinate(), idType.dimensions());
    }

    /**
     * Reads vector records of one store, checking that each belongs to the expected owner.
     */
    interface VectorValueReader {
        /**
         * A reader of a store that holds nothing: every record is missing and invalid.
         */
        VectorValueReader EMPTY = new VectorValueReader() {
            @Override
            public VectorPropertyValueRecord read(
                    long id,
                    long expectedOwnerId,
                    EntityType expectedOwnerType,
                    MemoryTracker memoryTracker,
                    StoreCursors storeCursors) {
                return null;
            }

            @Override
            public boolean validate(
                    long id, long expectedOwnerId, EntityType expectedOwnerType, StoreCursors storeCursors) {
                return false;
            }
        };

        /**
         * The record, or null when it is not found.
         */
        VectorPropertyValueRecord read(
                long id,
                long expectedOwnerId,
                EntityType expectedOwnerType,
                MemoryTracker memoryTracker,
                StoreCursors storeCursors)
                throws IOException;

        boolean validate(long id, long expectedOwnerId, EntityType expectedOwnerType, StoreCursors storeCursors)
                throws IOException;

        /**
         * The record whoever owns it, or null when it is not found.
         */
        default VectorPropertyValueRecord readWithoutOwnerCheck(
                long id, MemoryTracker memoryTracker, StoreCursors storeCursors) {
            try {
                return read(id, -1L, null, memoryTracker, storeCursors);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }
}
