/*
 * The vector stores of a database whose kernel version has no vectors yet: there are none, none
 * can be made, and it has no files.
 */
package org.neo4j.internal.blockformat;

import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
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
 * Stands in for a database without vectors. Calls that need an actual store throw
 * IllegalStateException. Lookups that can answer "absent" return null, or an empty reader or
 * writer. Maintenance, visiting, listing and closing do nothing, and counts and space are zero.
 */
class DisabledVectorStoreHolder implements VectorStoreHolder {
    private final StoreFile storeFile;

    /**
     * Kept only so that storeFile() can return it; nothing here reads or writes it.
     */
    DisabledVectorStoreHolder(StoreFile storeFile) {
        this.storeFile = storeFile;
    }

    @Override
    public boolean enabled() {
        return false;
    }

    @Override
    public VectorStore getOrCreateNew(Vector.CoordinateType coordinateType, int dimensions) {
        // A store can be neither fetched nor made, so asking for one to be created is refused the
        // same way as creating it directly.
        throw disabled();
    }

    @Override
    public void ensureAllowedToCreateStore(Vector.CoordinateType coordinateType, int dimensions) {
        throw disabled();
    }

    @Override
    public void createAndAddVectorStore(Vector.CoordinateType coordinateType, int dimensions) {
        throw disabled();
    }

    @Override
    public void removeVectorStore(
            Vector.CoordinateType coordinateType, int dimensions, TransactionApplicationMode mode) {}

    @Override
    public VectorStore maybeGet(Vector.CoordinateType coordinateType, int dimensions) {
        // Null tells the caller that no store exists, where get on the same arguments throws
        // instead.
        return null;
    }

    @Override
    public VectorStore get(Vector.CoordinateType coordinateType, int dimensions) {
        throw disabled();
    }

    @Override
    public VectorValueReaders.VectorValueReader readerFor(Vector.CoordinateType coordinateType, int dimensions) {
        // Reads get an empty reader rather than an exception, unlike get.
        return VectorValueReaders.VectorValueReader.EMPTY;
    }

    @Override
    public VectorValueReaders.VectorValueReader maybeReaderFor(Vector.CoordinateType coordinateType, int dimensions) {
        return null;
    }

    @Override
    public VectorValueWriters.VectorValueWriter writerFor(Vector.CoordinateType coordinateType, int dimensions) {
        return VectorValueWriters.VectorValueWriter.EMPTY;
    }

    @Override
    public void checkpoint(
            FileFlushEvent.FileFlushEventProvider flushEvent,
            AsyncBlockAccessor asyncBlockAccessor,
            CursorContext cursorContext) {}

    @Override
    public StoreFile storeFile() {
        return storeFile;
    }

    @Override
    public void idGenerators(Consumer<IdGenerator> visitor) {}

    @Override
    public <E extends Throwable> void visitAllStores(ThrowingConsumer<VectorStore, E> visitor) {}

    @Override
    public long estimateAvailableReservedSpace() {
        // No vector store reserves any space, so the estimate is zero.
        return 0;
    }

    @Override
    public boolean containsVectorData() {
        return false;
    }

    @Override
    public Collection<Path> listFiles(StorageFileSelection selection) {
        return List.of();
    }

    @Override
    public long numVectorStores() {
        return 0;
    }

    @Override
    public void close() {}

    /**
     * Returns the exception rather than throwing it, so each caller writes "throw disabled()" and
     * the compiler sees that path end.
     */
    private static IllegalStateException disabled() {
        return new IllegalStateException("Vector stores are not enabled in this database");
    }
}
