/*
 * The vector stores of a database, one per coordinate type and dimension count, and the file that
 * lists them.
 */
package org.neo4j.internal.blockformat;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Collection;
import java.util.function.Consumer;

import org.neo4j.function.ThrowingConsumer;
import org.neo4j.graphdb.Vector;
import org.neo4j.internal.id.IdGenerator;
import org.neo4j.io.async.AsyncBlockAccessor;
import org.neo4j.io.pagecache.context.CursorContext;
import org.neo4j.io.pagecache.impl.muninn.StoreFile;
import org.neo4j.io.pagecache.tracing.FileFlushEvent;
import org.neo4j.storageengine.api.StorageFileSelection;
import org.neo4j.storageengine.api.TransactionApplicationMode;

/**
 * Each store is addressed by a coordinate type and a dimension count, the same pair that
 * VectorStoreIdType carries, and the inherited readerFor and writerFor lookups take that pair too.
 */
public interface VectorStoreHolder extends VectorValueReaders, VectorValueWriters, AutoCloseable {
    /**
     * False where the database's kernel version has no vectors yet.
     */
    boolean enabled();

    VectorStore getOrCreateNew(Vector.CoordinateType coordinateType, int dimensions);

    /**
     * Takes the same pair as createAndAddVectorStore but returns nothing and declares no checked
     * exception, so any refusal can only surface as an unchecked exception.
     */
    void ensureAllowedToCreateStore(Vector.CoordinateType coordinateType, int dimensions);

    void createAndAddVectorStore(Vector.CoordinateType coordinateType, int dimensions) throws IOException;

    void removeVectorStore(Vector.CoordinateType coordinateType, int dimensions, TransactionApplicationMode mode)
            throws IOException;

    /**
     * The store, or null when there is none.
     */
    VectorStore maybeGet(Vector.CoordinateType coordinateType, int dimensions);

    /**
     * Unlike maybeGet, whose contract gives null when there is no store, this lookup leaves its
     * answer for an unknown pair to the implementation.
     */
    VectorStore get(Vector.CoordinateType coordinateType, int dimensions);

    /**
     * Takes a flush event provider and an async block accessor as well as the cursor context.
     */
    void checkpoint(
            FileFlushEvent.FileFlushEventProvider flushEvent,
            AsyncBlockAccessor asyncBlockAccessor,
            CursorContext cursorContext)
            throws IOException;

    StoreFile storeFile();

    void idGenerators(Consumer<IdGenerator> visitor);

    <E extends Throwable> void visitAllStores(ThrowingConsumer<VectorStore, E> visitor) throws E;

    long estimateAvailableReservedSpace();

    boolean containsVectorData();

    Collection<Path> listFiles(StorageFileSelection selection);

    long numVectorStores();

    /**
     * Redeclared without the checked Exception of AutoCloseable.close, so callers that close a
     * holder, including in try-with-resources, need not catch Exception.
     */
    @Override
    void close();
}
