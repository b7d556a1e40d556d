/*
 * Stand-in for the host kernel's importer into one token lookup index: writers take the token
 * updates of the entities the import writes, and closing the importer stores the index.
 * EMPTY_IMPORTER is for an index that is not there; its writers drop everything.
 */
package org.neo4j.batchimport.api;

import java.io.IOException;

import org.neo4j.storageengine.api.IndexEntryUpdate;

public interface IndexImporter extends AutoCloseable {
    IndexImporter EMPTY_IMPORTER = new IndexImporter() {
        @Override
        public Writer writer(boolean parallel) {
            return update -> {};
        }

        @Override
        public void close() {}
    };

    /** A writer for one thread; parallel when other writers write to the index at the same time. */
    Writer writer(boolean parallel);

    @Override
    void close() throws IOException;

    interface Writer extends AutoCloseable {
        void process(IndexEntryUpdate update);

        @Override
        default void close() {}
    }
}
