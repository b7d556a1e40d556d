/*
 * Wraps DefaultIdGeneratorFactory for the import. Every open and create goes to the delegate
 * first, and generators for the XD_RELATIONSHIP and XD_NODE id types are then wrapped in
 * InMemoryXdIdGenerator. The wrapper is recorded per id type so that get returns it instead of the
 * delegate's generator, while all other id types pass through untouched. visit and clearCache
 * always throw UnsupportedOperationException.
 */
package org.neo4j.internal.blockformat.importer;

import java.io.IOException;
import java.nio.file.OpenOption;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

import org.eclipse.collections.api.set.ImmutableSet;
import org.neo4j.configuration.Config;
import org.neo4j.index.internal.gbptree.RecoveryCleanupWorkCollector;
import org.neo4j.internal.blockformat.BlockStoreIdType;
import org.neo4j.internal.blockformat.InMemoryXdIdGenerator;
import org.neo4j.internal.id.DefaultIdGeneratorFactory;
import org.neo4j.internal.id.IdGenerator;
import org.neo4j.internal.id.IdGeneratorFactory;
import org.neo4j.internal.id.IdSlotDistribution;
import org.neo4j.internal.id.IdType;
import org.neo4j.io.fs.FileSystemAbstraction;
import org.neo4j.io.pagecache.PageCache;
import org.neo4j.io.pagecache.context.CursorContext;
import org.neo4j.io.pagecache.context.CursorContextFactory;
import org.neo4j.io.pagecache.impl.muninn.StoreFile;
import org.neo4j.io.pagecache.tracing.PageCacheTracer;

public class BlockImportIdGeneratorFactory implements IdGeneratorFactory {
    private final IdGeneratorFactory actual;
    /**
     * Wrappers keyed by id type. A later open or create for the same type replaces the earlier
     * entry, so get returns the newest wrapper.
     */
    private final Map<IdType, IdGenerator> overridden = new ConcurrentHashMap<>();

    public BlockImportIdGeneratorFactory(FileSystemAbstraction fs, PageCacheTracer pageCacheTracer, String dbName) {
        // The delegate is built with RecoveryCleanupWorkCollector.ignore() as its cleanup
        // collector and receives the same file system, tracer and database name.
        this.actual = new DefaultIdGeneratorFactory(fs, RecoveryCleanupWorkCollector.ignore(), pageCacheTracer, dbName);
    }

    @Override
    public IdGenerator open(
            PageCache pageCache,
            StoreFile storeFile,
            IdType idType,
            LongSupplier highIdScanner,
            long maxId,
            boolean readOnly,
            Config config,
            CursorContextFactory contextFactory,
            ImmutableSet<OpenOption> openOptions,
            IdSlotDistribution slotDistribution)
            throws IOException {
        IdGenerator actualIdGenerator = actual.open(
                pageCache,
                storeFile,
                idType,
                highIdScanner,
                maxId,
                readOnly,
                config,
                contextFactory,
                openOptions,
                slotDistribution);
        // Wrapping happens only after the delegate has opened the file, so the in-memory wrapper
        // is built around an already-initialised generator.
        return potentiallyWrap(actualIdGenerator, slotDistribution);
    }

    @Override
    public IdGenerator create(
            PageCache pageCache,
            StoreFile storeFile,
            IdType idType,
            long highId,
            boolean throwIfFileExists,
            long maxId,
            boolean readOnly,
            Config config,
            CursorContextFactory contextFactory,
            ImmutableSet<OpenOption> openOptions,
            IdSlotDistribution slotDistribution)
            throws IOException {
        IdGenerator actualIdGenerator = actual.create(
                pageCache,
                storeFile,
                idType,
                highId,
                throwIfFileExists,
                maxId,
                readOnly,
                config,
                contextFactory,
                openOptions,
                slotDistribution);
        return potentiallyWrap(actualIdGenerator, slotDistribution);
    }

    private IdGenerator potentiallyWrap(IdGenerator actualIdGenerator, IdSlotDistribution slotDistribution) {
        IdType idType = actualIdGenerator.idType();
        // Decides on the type reported by the returned generator, compared by identity, not on the
        // idType argument.
        if (idType == BlockStoreIdType.XD_RELATIONSHIP || idType == BlockStoreIdType.XD_NODE) {
            // Passes the slot distribution's ids-per-entry setting to the wrapper.
            final var overriddenIdGenerator = new InMemoryXdIdGenerator(actualIdGenerator, slotDistribution.idsPerEntry());
            this.overridden.put(idType, overriddenIdGenerator);
            return overriddenIdGenerator;
        }
        return actualIdGenerator;
    }

    @Override
    public IdGenerator get(IdType idType) {
        // getOrDefault evaluates actual.get(idType) before the map lookup, so the delegate is
        // queried even when a wrapper exists.
        return overridden.getOrDefault(idType, actual.get(idType));
    }

    @Override
    public void visit(Consumer<IdGenerator> visitor) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void clearCache(boolean allocationEnabled, CursorContext cursorContext) {
        throw new UnsupportedOperationException();
    }
}
