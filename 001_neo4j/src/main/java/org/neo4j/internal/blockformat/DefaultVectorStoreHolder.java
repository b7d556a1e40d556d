/*
 * The vector stores of a database whose kernel version has vectors. A store that a value needs and
 * that is not there yet is made through the creator; reads and writes of a store that is not
 * there fail.
 */
package org.neo4j.internal.blockformat;

import java.io.IOException;
import java.io.UncheckedIOException;

import org.neo4j.graphdb.Vector;
import org.neo4j.index.internal.gbptree.RecoveryCleanupWorkCollector;

/**
 * Keeps its stores through the abstract holder, always reports itself enabled, and makes a missing
 * store on demand through the creator instead of failing as the disabled holder does.
 */
class DefaultVectorStoreHolder extends AbstractVectorStoreHolder {
    private final DirectVectorStoreCreator creator;

    DefaultVectorStoreHolder(Stores stores, DirectVectorStoreCreator creator) {
        // Everything but the creator comes from the Stores that own this holder; recovery cleanup
        // work runs at once rather than being collected for later.
        super(
                stores.fileSystem,
                stores.databaseLayout,
                stores.databaseLayout.getDatabaseName(),
                stores.pageCache,
                stores.idGeneratorSupplier,
                stores.readOnly,
                stores.contextFactory,
                stores.config,
                stores.layoutVersion(),
                stores.memoryTracker,
                stores.getLogProvider(),
                stores.databaseLayout.vectorStoresStore(),
                RecoveryCleanupWorkCollector.immediate(),
                stores.pageCacheTracer,
                stores.openOptions,
                false,
                false,
                stores.dependencies);
        this.creator = creator;
    }

    @Override
    public void init() {
        super.init();
        // Runs only after the superclass init has finished, so that init has already taken place
        // when the holder is set up.
        instantiateHolder();
    }

    @Override
    public boolean enabled() {
        return true;
    }

    @Override
    public synchronized VectorStore getOrCreateNew(Vector.CoordinateType coordinateType, int dimensions) {
        if (maybeGet(coordinateType, dimensions) == null) {
            try {
                creator.create(coordinateType, dimensions);
            } catch (IOException e) {
                // The interface method throws no checked exceptions, so an I/O failure while
                // making the store is rethrown unchecked.
                throw new UncheckedIOException(e);
            }
        }
        // Looks the store up again, whether it was already there or was just made by the creator.
        return get(coordinateType, dimensions);
    }

    @Override
    public VectorValueReaders.VectorValueReader readerFor(Vector.CoordinateType coordinateType, int dimensions) {
        // Never creates a store: the store found for the type and dimensions serves as the reader
        // itself.
        return get(coordinateType, dimensions);
    }

    @Override
    public VectorValueWriters.VectorValueWriter writerFor(Vector.CoordinateType coordinateType, int dimensions) {
        return get(coordinateType, dimensions);
    }
}
