/*
 * Stand-in for the host kernel's index providers: gives the indexes of a database their
 * capability, their populators and their accessors. Each index lives in its own file,
 * indexes/index-ID in the database directory (see FileIndexAccessor); an index is opened once and
 * its accessor shared until the map is closed, which writes every open index to its file.
 */
package org.neo4j.kernel.impl.api.index;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.neo4j.internal.schema.IndexCapability;
import org.neo4j.internal.schema.IndexConfigCompleter;
import org.neo4j.internal.schema.IndexDescriptor;
import org.neo4j.internal.schema.IndexType;
import org.neo4j.internal.schema.StorageEngineIndexingBehaviour;
import org.neo4j.kernel.api.index.IndexAccessor;
import org.neo4j.kernel.api.index.IndexPopulator;
import org.neo4j.kernel.api.index.IndexUpdater;
import org.neo4j.kernel.impl.index.schema.FileIndexAccessor;
import org.neo4j.kernel.impl.index.schema.TokenIndexAccessor;
import org.neo4j.kernel.impl.index.schema.ValueIndexAccessor;
import org.neo4j.storageengine.api.IndexEntryUpdate;
import org.neo4j.values.storable.Value;

public class IndexProviderMap implements IndexConfigCompleter, AutoCloseable {
    /** Value indexes give back their values and hold every value but vectors. */
    private static final IndexCapability VALUE_CAPABILITY = new IndexCapability() {
        @Override
        public boolean supportsReturningValues() {
            return true;
        }

        @Override
        public boolean areValuesAccepted(Value... values) {
            return ValueIndexAccessor.accepts(values);
        }
    };

    private final Path directory;
    private final Map<Long, FileIndexAccessor> open = new ConcurrentHashMap<>();

    public IndexProviderMap(Path databaseDirectory) {
        this.directory = databaseDirectory.resolve("indexes");
    }

    @Override
    public IndexDescriptor completeConfiguration(IndexDescriptor index, StorageEngineIndexingBehaviour indexingBehaviour) {
        return index.withIndexCapability(isTokenIndex(index) ? IndexCapability.NO_CAPABILITY : VALUE_CAPABILITY);
    }

    /** Whether the index has a file and is neither being populated nor failed. */
    public boolean isOnline(IndexDescriptor index) {
        FileIndexAccessor accessor = open.get(index.getId());
        if (accessor == null && !Files.exists(file(index))) {
            return false;
        }
        byte state = accessor != null ? accessor.state() : FileIndexAccessor.readState(file(index));
        return state != FileIndexAccessor.POPULATING && state != FileIndexAccessor.FAILED;
    }

    /** Starts the index anew, empty and populating, in place of what the index had. */
    public IndexPopulator getPopulator(IndexDescriptor index) {
        drop(index);
        FileIndexAccessor accessor = create(index, true);
        open.put(index.getId(), accessor);
        return new IndexPopulator() {
            @Override
            public void add(Collection<? extends IndexEntryUpdate> updates) {
                try (IndexUpdater updater = accessor.newUpdater()) {
                    updates.forEach(updater::process);
                }
            }

            @Override
            public void close(boolean populationCompletedSuccessfully) {
                accessor.setState(populationCompletedSuccessfully ? FileIndexAccessor.ONLINE : FileIndexAccessor.FAILED);
                accessor.close();
            }
        };
    }

    public IndexAccessor getOnlineAccessor(IndexDescriptor index) {
        return open.computeIfAbsent(index.getId(), id -> create(index, false));
    }

    /** Forgets the index and deletes its file. */
    public void drop(IndexDescriptor index) {
        open.remove(index.getId());
        try {
            Files.deleteIfExists(file(index));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void close() {
        open.values().forEach(FileIndexAccessor::close);
        open.clear();
    }

    private FileIndexAccessor create(IndexDescriptor index, boolean create) {
        return isTokenIndex(index)
                ? new TokenIndexAccessor(file(index), create)
                : new ValueIndexAccessor(file(index), create);
    }

    private Path file(IndexDescriptor index) {
        return directory.resolve("index-" + index.getId());
    }

    private static boolean isTokenIndex(IndexDescriptor index) {
        return index.getIndexType() == IndexType.LOOKUP;
    }
}
