/*
 * Stand-in for the host kernel's factory of id generators, one per id type.
 */
package org.neo4j.internal.id;

import java.io.IOException;
import java.nio.file.OpenOption;
import java.util.function.Consumer;
import java.util.function.LongSupplier;
import org.eclipse.collections.api.set.ImmutableSet;
import org.neo4j.configuration.Config;
import org.neo4j.io.pagecache.PageCache;
import org.neo4j.io.pagecache.context.CursorContext;
import org.neo4j.io.pagecache.context.CursorContextFactory;
import org.neo4j.io.pagecache.impl.muninn.StoreFile;

public interface IdGeneratorFactory {
    /**
     * Opens the id file. A missing file is made anew from the high id that the scanner gives, and
     * its free ids are rebuilt from the store when the generator starts.
     */
    IdGenerator open(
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
            throws IOException;

    /** Makes a new id file with the given high id. */
    IdGenerator create(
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
            throws IOException;

    IdGenerator get(IdType idType);

    void visit(Consumer<IdGenerator> visitor);

    void clearCache(boolean allocationEnabled, CursorContext cursorContext);

    /**
     * Told when a transaction of a multi-versioned store is rolled back. These generators keep no
     * ids per transaction, so there is nothing to give back.
     */
    default void notifyTransactionRollback(long transactionId) {}
}
