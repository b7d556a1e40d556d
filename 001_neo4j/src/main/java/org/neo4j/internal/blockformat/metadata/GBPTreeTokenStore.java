/*
 * Stores named tokens in a GB+Tree keyed by token id, splitting names whose UTF-8 bytes exceed one
 * partition across several consecutive ids. writeToken slices the encoded name and puts the slices
 * under id, id+1, and so on. loadTokens and loadToken walk entries in key order and rebuild each
 * name in a shared, heap-tracked buffer through handleLoadedToken. removeToken reads the first
 * entry to learn how many ids to delete, and consistencyCheck walks the tree again to report
 * broken partition runs. Writes and removals are synchronized on the store instance.
 */
package org.neo4j.internal.blockformat.metadata;

import java.io.IOException;
import java.nio.file.OpenOption;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.mutable.MutableObject;
import org.eclipse.collections.api.factory.Lists;
import org.eclipse.collections.api.list.MutableList;
import org.eclipse.collections.api.set.ImmutableSet;
import org.eclipse.collections.impl.block.factory.HashingStrategies;
import org.neo4j.annotations.documented.Documented;
import org.neo4j.annotations.documented.ReporterFactory;
import org.neo4j.common.DependencyResolver;
import org.neo4j.configuration.Config;
import org.neo4j.index.internal.gbptree.RecoveryCleanupWorkCollector;
import org.neo4j.internal.blockformat.BlockByteBuffer;
import org.neo4j.internal.helpers.progress.ProgressMonitorFactory;
import org.neo4j.internal.id.IdGeneratorFactory;
import org.neo4j.internal.id.IdType;
import org.neo4j.internal.kernel.api.TokenWrite;
import org.neo4j.internal.kernel.api.exceptions.schema.IllegalTokenNameException;
import org.neo4j.io.fs.FileSystemAbstraction;
import org.neo4j.io.pagecache.PageCache;
import org.neo4j.io.pagecache.PageCacheOpenOptions;
import org.neo4j.io.pagecache.context.CursorContext;
import org.neo4j.io.pagecache.context.CursorContextFactory;
import org.neo4j.io.pagecache.impl.muninn.StoreFile;
import org.neo4j.io.pagecache.tracing.PageCacheTracer;
import org.neo4j.memory.MemoryTracker;
import org.neo4j.string.UTF8;
import org.neo4j.token.api.NamedToken;
import org.neo4j.token.api.TokenType;

/**
 * Token store implementation that uses GBPTree.
 */
public class GBPTreeTokenStore extends BaseGBPTreeStore<TokenKey, TokenValue> {
    /**
     * Maximum number of name bytes in one entry; names are sliced at this size when written, and
     * the read buffer is sized as numberOfPartitions times this value.
     */
    public static final int PARTITION_MAX_LENGTH = TokenLayout.BYTES_PER_PARTITION;
    /**
     * Charged for the partition buffers that rebuild names, which each load method releases before
     * returning.
     */
    private final MemoryTracker memoryTracker;
    public final TokenType tokenType;

    public GBPTreeTokenStore(
            String databaseName,
            PageCache pageCache,
            FileSystemAbstraction fs,
            StoreFile storeFile,
            Config config,
            IdGeneratorFactory idGeneratorFactory,
            IdType idType,
            int highestId,
            RecoveryCleanupWorkCollector recoveryCleanupWorkCollector,
            boolean readOnly,
            CursorContextFactory contextFactory,
            PageCacheTracer pageCacheTracer,
            ImmutableSet<OpenOption> openOptions,
            MemoryTracker memoryTracker,
            TokenType tokenType,
            DependencyResolver databaseDependencies)
            throws IOException {
        this(
                databaseName,
                new TokenLayout(),
                pageCache,
                fs,
                storeFile,
                config,
                idGeneratorFactory,
                idType,
                highestId,
                recoveryCleanupWorkCollector,
                readOnly,
                contextFactory,
                pageCacheTracer,
                openOptions,
                memoryTracker,
                tokenType,
                databaseDependencies);
    }

    /**
     * Takes the TokenLayout explicitly; the public constructor delegates here with a new
     * TokenLayout.
     */
    GBPTreeTokenStore(
            String databaseName,
            TokenLayout tokenLayout,
            PageCache pageCache,
            FileSystemAbstraction fs,
            StoreFile storeFile,
            Config config,
            IdGeneratorFactory idGeneratorFactory,
            IdType idType,
            int highestId,
            RecoveryCleanupWorkCollector recoveryCleanupWorkCollector,
            boolean readOnly,
            CursorContextFactory contextFactory,
            PageCacheTracer pageCacheTracer,
            ImmutableSet<OpenOption> openOptions,
            MemoryTracker memoryTracker,
            TokenType tokenType,
            DependencyResolver databaseDependencies)
            throws IOException {
        // MULTI_VERSIONED is removed from the open options before the base store opens the tree,
        // whatever the caller passed.
        super(
                databaseName,
                "GB+Tree TokenStore",
                tokenLayout,
                pageCache,
                fs,
                storeFile,
                config,
                idGeneratorFactory,
                idType,
                highestId,
                recoveryCleanupWorkCollector,
                readOnly,
                contextFactory,
                pageCacheTracer,
                openOptions.newWithout(PageCacheOpenOptions.MULTI_VERSIONED),
                databaseDependencies);
        this.memoryTracker = memoryTracker;
        this.tokenType = tokenType;
    }

    @Override
    protected long idOf(TokenKey tokenKey) {
        return tokenKey.id;
    }

    public int getHighId() {
        return (int) idGenerator().getHighId();
    }

    public List<NamedToken> loadTokens(CursorContext cursorContext) {
        return loadTokens(false, cursorContext);
    }

    /**
     * Visits every entry in key order, and the callback always returns false, so the walk never
     * stops early. The slices of one name arrive as consecutive keys, so partitionBuffer keeps the
     * bytes gathered so far between callbacks, and a token is added only at its last partition.
     */
    public List<NamedToken> loadTokens(boolean lenient, CursorContext cursorContext) {
        MutableList<NamedToken> tokens = Lists.mutable.empty();
        MutableObject<BlockByteBuffer> partitionBuffer = new MutableObject<>();
        visitEntries(
                cursorContext,
                true,
                (key, value) -> {
                    try {
                        NamedToken loadedToken = handleLoadedToken(key, value, partitionBuffer);
                        if (loadedToken != null) {
                            tokens.add(loadedToken);
                        }
                    } catch (RuntimeException e) {
                        // if lenient, then recover from failure by skipping this invalid entry
                        if (!lenient) {
                            throw e;
                        }
                        // Rewinds the buffer so bytes from the failed name are not kept for later
                        // partitions to append to.
                        if (partitionBuffer.getValue() != null) {
                            partitionBuffer.getValue().position(0);
                        }
                    }
                    return false;
                });
        // Drops the buffer and returns its whole capacity to the memory tracker, matching what
        // handleLoadedToken charged.
        if (partitionBuffer.getValue() != null) {
            int capacity = partitionBuffer.getValue().capacity();
            partitionBuffer.setValue(null);
            memoryTracker.releaseHeap(capacity);
        }

        // Lenient loading can keep conflicting entries, so the list is reduced to one token per
        // name and then one per id, keeping the earliest in key order each time. Example: (1,"A"),
        // (2,"A"), (3,"B") becomes (1,"A"), (3,"B").
        if (lenient) {
            // Will deduplicate
            return tokens.distinct(HashingStrategies.fromFunction(NamedToken::name))
                    .distinct(HashingStrategies.fromIntFunction(NamedToken::id));
        }

        return tokens;
    }

    /**
     * Returns null when no entry exists at id. For a partitioned name, the walk starts at its
     * first partition and moves forward one id per callback until the last partition completes the
     * name.
     */
    public NamedToken loadToken(int id, CursorContext cursorContext) {
        MutableObject<NamedToken> token = new MutableObject<>();
        TokenKey specificKey = new TokenKey().set(id);
        MutableObject<BlockByteBuffer> partitionBuffer = new MutableObject<>();
        visitEntries(cursorContext, true, specificKey, specificKey, (key, value) -> {
            NamedToken loadedToken = handleLoadedToken(key, value, partitionBuffer);
            // The name is still partial and more partitions follow, so the key passed as both
            // range bounds moves to the next id. Example: id 10 with 3 partitions reads keys 10,
            // 11 and 12.
            if (loadedToken == null && value.nextPartitionIsConsecutive) { // Dealing with partitioned token names
                specificKey.set(specificKey.id + 1);
                return false; // Continue iteration
            }
            token.setValue(loadedToken);
            return true; // Stop here
        });
        if (partitionBuffer.getValue() != null) {
            int capacity = partitionBuffer.getValue().capacity();
            partitionBuffer.setValue(null);
            memoryTracker.releaseHeap(capacity);
        }

        return token.getValue();
    }

    /**
     * Returns the decoded token for an unpartitioned entry or for the last partition of a name,
     * and null for the partitions before it. Each first partition rewinds the buffer to position 0
     * before its bytes are appended.
     */
    private NamedToken handleLoadedToken(TokenKey key, TokenValue value, MutableObject<BlockByteBuffer> partitionBuffer) {
        if (value.isPartitioned) {
            BlockByteBuffer buf = partitionBuffer.getValue();
            if (value.isFirstPartition) {
                // Reuses the buffer when it is large enough and replaces it otherwise. The new
                // size is charged before allocation and the old capacity is released only
                // afterwards, so both are counted while they are swapped. Example: a 3-partition
                // name read after a 2-partition one grows the buffer from 2 to 3 partition
                // lengths.
                if (buf == null || buf.capacity() < value.numberOfPartitions * PARTITION_MAX_LENGTH) {
                    int prevSize = buf != null ? buf.capacity() : 0;
                    memoryTracker.allocateHeap((long) value.numberOfPartitions * PARTITION_MAX_LENGTH);
                    buf = BlockByteBuffer.allocate(value.numberOfPartitions * PARTITION_MAX_LENGTH);
                    partitionBuffer.setValue(buf);
                    memoryTracker.releaseHeap(prevSize);
                }
                buf.position(0);
            }
            buf.put(value.nameBytes);
            assert value.nextPartitionIsConsecutive; // We should be reading the partition correct
            // The key here is the last partition, so subtracting numberOfPartitions - 1 gives the
            // id of the first partition, which is the token id. Example: keys 10, 11, 12 with 3
            // partitions give 12 - 2 = 10.
            if (value.isLastPartition) {
                return new NamedToken(
                    UTF8.decode(buf.array(), 0, buf.position()),
                    (key.id - (value.numberOfPartitions - 1))); // ID of first partition will be returned
            }
        } else {
            return new NamedToken(UTF8.decode(value.nameBytes), key.id, false);
        }
        return null;
    }

    /**
     * An invalid name for tokenType becomes an IOException wrapping the IllegalTokenNameException.
     * A name that fits one partition is a single entry at token.id(); a longer one covers that
     * many consecutive ids starting there.
     */
    public synchronized void writeToken(final NamedToken token, CursorContext cursorContext) throws IOException {
        try {
            TokenWrite.checkValidTokenName(token.name(), tokenType);
        } catch (IllegalTokenNameException e) {
            throw new IOException(e);
        }
        byte[] data = UTF8.encode(token.name());
        final int partitions = TokenNamePartitioner.numberOfPartitions(data);
        if (partitions == 1) {
            write(token.id(), writer -> {
                writer.put(
                    new TokenKey().set(token.id()),
                    new TokenValue().set(data));
            }, cursorContext);
        } else {
            write(token.id(), partitions, writer -> {
                for (int i = 0; i < partitions; i++) {
                    // Partition i holds bytes from i * PARTITION_MAX_LENGTH up to the smaller of
                    // (i + 1) * PARTITION_MAX_LENGTH and the name length, so only the last slice
                    // can be shorter.
                    byte[] partition = Arrays.copyOfRange(data,i * PARTITION_MAX_LENGTH,
                        Math.min((i + 1) * PARTITION_MAX_LENGTH, data.length));
                    TokenValue value = new TokenValue().setPartitioned(partition, partitions, i == 0, i == partitions - 1, true);
                    writer.put(new TokenKey().set(token.id() + i), value);
                }
            }, cursorContext);
        }
    }

    /**
     * Only the entry at token.id() is read; its partition count gives the exclusive end id.
     * Example: a name stored at 10 in 3 partitions sets to = 13 and removes ids 10 to 12.
     */
    public synchronized void removeToken(NamedToken token, CursorContext cursorContext) throws IOException {
        int id = token.id();
        TokenKey from = new TokenKey().set(id);
        TokenKey to = new TokenKey().set(-1);
        visitEntries(cursorContext, true, from, from, (key, value) -> {
            int partitions = value.isPartitioned ? value.numberOfPartitions : 1;
            to.set(key.id + partitions);
            return true; // Only visit first entry
        });

        // If no entry exists at id, to keeps its -1 marker and nothing is deleted.
        if (to.id != -1) { // Entry found
            int numIds = to.id - from.id;
            assert numIds == TokenNamePartitioner.numberOfPartitions(token.name());
            delete(id, numIds, from, to, cursorContext);
        }
    }

    @Override
    public boolean consistencyCheck(
            ReporterFactory reporterFactory,
            CursorContextFactory contextFactory,
            int threads,
            ProgressMonitorFactory progressMonitorFactory) {
        // Runs only after the base check passes and returns false otherwise. Entries are walked in
        // key order. partitionRead counts the partitions still expected for the current name, and
        // prevPartitionTokenKey holds that name's first id, or -1 outside a name.
        if (super.consistencyCheck(reporterFactory, contextFactory, threads, progressMonitorFactory)) {
            final ConsistencyCheckContext checkContext = new ConsistencyCheckContext();
            final GBPTreeTokenStoreConsistencyReporting reporter =
                    reporterFactory.getClass(GBPTreeTokenStoreConsistencyReporting.class);
            try (final CursorContext context = contextFactory.create("Checker")) {
                visitEntries(context, true, (key, value) -> {
                    if (value.isPartitioned) {
                        if (value.isFirstPartition) {
                            if (checkContext.partitionRead != 0) { // Last token did not have a complete set of partitions
                                reporter.tokenNotComplete(checkContext.prevPartitionTokenKey);
                                checkContext.consistent = false;
                            }
                            // A first partition starts a new count, which is decremented at once
                            // for the partition itself. So a 3-partition name goes from 3 to 2 and
                            // reaches 0 on its last partition.
                            checkContext.partitionRead = value.numberOfPartitions;
                            checkContext.prevPartitionTokenKey = key.id;
                        }
                        --checkContext.partitionRead;
                        // Going below zero means a partition arrived when none was expected. With
                        // no open name, its first partition is missing; otherwise it lies past the
                        // count the first partition declared.
                        if (checkContext.partitionRead < 0) {
                            checkContext.consistent = false;
                            if (checkContext.prevPartitionTokenKey == -1) {
                                reporter.noFirstFound(key.id);
                            } else {
                                reporter.wrongNumPartitions(key.id, checkContext.prevPartitionTokenKey);
                            }
                            checkContext.partitionRead = 0;
                        }
                        // A last partition must bring the count to exactly 0; either way, the open
                        // name is closed.
                        if (value.isLastPartition) {
                            if (checkContext.partitionRead != 0) {
                                // Last found is not the correct one
                                reporter.lastFoundEarly(checkContext.prevPartitionTokenKey);
                                checkContext.foundInconsistencyReset();
                            }
                            checkContext.prevPartitionTokenKey = -1;
                        }
                    } else {
                        // An unpartitioned entry while partitions are still expected means the
                        // previous name was cut short.
                        if (checkContext.partitionRead != 0) { // Last token did not have a complete set of partitions
                            reporter.tokenNotComplete(checkContext.prevPartitionTokenKey);
                            checkContext.foundInconsistencyReset();
                        }
                    }
                    return false;
                });
                // Catches a partitioned name still open when the walk ends.
                if (checkContext.partitionRead != 0) { // Last token did not have a complete set of partitions
                    reporter.tokenNotComplete(checkContext.prevPartitionTokenKey);
                    checkContext.foundInconsistencyReset();
                }
            }
            return checkContext.consistent;
        }
        return false;
    }

    /**
     * Mutable state shared by the visitor callbacks of one check, because the lambda cannot
     * reassign local variables.
     */
    private static class ConsistencyCheckContext {
        boolean consistent = true;
        int partitionRead = 0;
        int prevPartitionTokenKey = -1;

        /**
         * Marks the store inconsistent and clears the tracking, so checking resumes as if outside
         * any name.
         */
        void foundInconsistencyReset() {
            consistent = false;
            partitionRead = 0;
            prevPartitionTokenKey = -1;
        }
    }

    /**
     * Reporter for partition errors, obtained from the ReporterFactory; each message's
     * placeholders take the ids passed in.
     */
    interface GBPTreeTokenStoreConsistencyReporting {
        @Documented("Encountered next token before reaching the end of previous partitioned token with id: %d.")
        void tokenNotComplete(int tokenId);

        @Documented("Encountered the end of partitioned token with id: %d before finding all partitions.")
        void lastFoundEarly(int tokenId);

        @Documented(
                "Encountered partition with partition id: %d belonging to another token while reading partitioned token with id: %d.")
        void wrongNumPartitions(int partitionId, int tokenId);

        @Documented("Encountered partitioned token with partition id: %d missing its first partition.")
        void noFirstFound(int partitionId);
    }

    @Override
    public String toString() {
        return String.format("%s[%s]", getClass().getSimpleName(), storeFile());
    }
}
