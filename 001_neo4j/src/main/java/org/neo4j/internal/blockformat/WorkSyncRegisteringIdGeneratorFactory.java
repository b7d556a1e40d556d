/*
 * An id generator factory that hands every generator it opens or creates to the id updates work
 * sync, so the import's batched id updates can be applied to it. Everything else is done by the
 * wrapped factory.
 */
package org.neo4j.internal.blockformat;

import java.io.IOException;
import java.nio.file.OpenOption;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

import org.eclipse.collections.api.set.ImmutableSet;
import org.neo4j.configuration.Config;
import org.neo4j.internal.id.IdGenerator;
import org.neo4j.internal.id.IdGeneratorFactory;
import org.neo4j.internal.id.IdSlotDistribution;
import org.neo4j.internal.id.IdType;
import org.neo4j.io.pagecache.PageCache;
import org.neo4j.io.pagecache.context.CursorContext;
import org.neo4j.io.pagecache.context.CursorContextFactory;
import org.neo4j.io.pagecache.impl.muninn.StoreFile;
import org.neo4j.storageengine.util.IdGeneratorUpdatesWorkSync;

/**
 * Only open and create register generators; get, visit and clearCache pass straight through. A
 * generator that the wrapped factory made in some other way reaches the work sync only if it was
 * also opened or created here.
 */
public class WorkSyncRegisteringIdGeneratorFactory implements IdGeneratorFactory {
    /**
     * The wrapped factory, which does all the actual id generator work.
     */
    private final IdGeneratorFactory actual;
    /**
     * Receives every generator that open or create returns.
     */
    private final IdGeneratorUpdatesWorkSync workSync;

    public WorkSyncRegisteringIdGeneratorFactory(IdGeneratorFactory actual, IdGeneratorUpdatesWorkSync workSync) {
        this.actual = actual;
        this.workSync = workSync;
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
        // Every argument goes to the wrapped factory unchanged. Registration happens only after
        // open returns, so if open throws, nothing is added to the work sync.
        return register(actual.open(
                pageCache,
                storeFile,
                idType,
                highIdScanner,
                maxId,
                readOnly,
                config,
                contextFactory,
                openOptions,
                slotDistribution));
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
        // Works the same way as open: when create throws, nothing is registered.
        return register(actual.create(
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
                slotDistribution));
    }

    /**
     * Adds the generator before returning it, so a caller never holds a generator from this
     * factory that the work sync lacks. Nothing here checks for duplicates, so opening the same
     * file twice registers two generators.
     */
    private IdGenerator register(IdGenerator idGenerator) {
        workSync.add(idGenerator);
        return idGenerator;
    }

    @Override
    public IdGenerator get(IdType idType) {
        // Only looks the generator up; registration happens in open and create, never here.
        return actual.get(idType);
    }

    @Override
    public void visit(Consumer<IdGenerator> visitor) {
        // Delegates directly, so the visitor sees whatever the wrapped factory holds, whether it
        // was registered here or not.
        actual.visit(visitor);
    }

    @Override
    public void clearCache(boolean allocationEnabled, CursorContext cursorContext) {
        // Passes both arguments through unchanged and leaves the work sync as it is.
        actual.clearCache(allocationEnabled, cursorContext);
    }
}
