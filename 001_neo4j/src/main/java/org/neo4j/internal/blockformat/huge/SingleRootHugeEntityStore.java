/*
 * Persists huge-entity data (node and relationship properties plus node labels) as entries in one
 * GBPTree whose keys combine a type byte, an entity id and an element key. Reads build a key range
 * for one entity and type, seek it, and filter or collect entries; writes go through a
 * SingleRootUpdater that lazily opens a tree writer. Property entries use the type byte from
 * MultiRootHugeEntityStore.propertiesEntityTypeByte, while label entries use type 3 with the label
 * id as element key and no data. Per-entity create and delete calls do nothing because an entity
 * exists in the tree only through its entries. Checkpointing, compaction, consistency checking and
 * closing are passed through to the tree.
 */
package org.neo4j.internal.blockformat.huge;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.OpenOption;

import org.eclipse.collections.api.factory.primitive.IntLists;
import org.eclipse.collections.api.set.ImmutableSet;
import org.eclipse.collections.impl.list.mutable.FastList;
import org.neo4j.annotations.documented.ReporterFactory;
import org.neo4j.common.DependencyResolver;
import org.neo4j.common.EntityType;
import org.neo4j.configuration.Config;
import org.neo4j.index.internal.gbptree.GBPTree;
import org.neo4j.index.internal.gbptree.MultiRootGBPTree;
import org.neo4j.index.internal.gbptree.RecoveryCleanupWorkCollector;
import org.neo4j.index.internal.gbptree.Seeker;
import org.neo4j.index.internal.gbptree.StructureWriteLog;
import org.neo4j.index.internal.gbptree.TreeNodeLayoutFactory;
import org.neo4j.index.internal.gbptree.Writer;
import org.neo4j.internal.blockformat.BigPropertyValueStore;
import org.neo4j.internal.blockformat.BlockByteBuffer;
import org.neo4j.internal.blockformat.BlockFormatVersion;
import org.neo4j.internal.blockformat.BlockLayoutVersion;
import org.neo4j.internal.blockformat.PropertyValueFormat;
import org.neo4j.internal.blockformat.TrackedReusableBlockByteBuffer;
import org.neo4j.internal.blockformat.VectorStoreHolder;
import org.neo4j.internal.helpers.progress.ProgressMonitorFactory;
import org.neo4j.io.async.AsyncBlockAccessor;
import org.neo4j.io.fs.FileSystemAbstraction;
import org.neo4j.io.pagecache.PageCache;
import org.neo4j.io.pagecache.context.CursorContext;
import org.neo4j.io.pagecache.context.CursorContextFactory;
import org.neo4j.io.pagecache.impl.muninn.StoreFile;
import org.neo4j.io.pagecache.tracing.FileFlushEvent;
import org.neo4j.io.pagecache.tracing.PageCacheTracer;
import org.neo4j.kernel.lifecycle.LifecycleAdapter;
import org.neo4j.storageengine.api.PropertySelection;
import org.neo4j.storageengine.api.cursor.StoreCursors;
import org.neo4j.util.VisibleForTesting;
import org.neo4j.values.storable.Value;
import org.neo4j.values.storable.Values;

/**
 * HugeEntityStore that stores all the entries in a single root.
 */
public final class SingleRootHugeEntityStore extends LifecycleAdapter implements HugeEntityStore {
    /**
     * Gives visitEntities the lowest and highest possible keys so a single seek covers the whole
     * tree.
     */
    private final SingleRootHugeEntityLayout layout;
    private final GBPTree<HugeEntityKey, HugeEntityValue> tree;
    private final StoreFile storeFile;
    private final BigPropertyValueStore bigPropertyValueStore;
    private final VectorStoreHolder vectorStores;
    /**
     * Checked against the updater's version before every put; removals skip this check.
     */
    private final BlockLayoutVersion blockLayoutVersion;

    public SingleRootHugeEntityStore(
            PageCache pageCache,
            FileSystemAbstraction fs,
            StoreFile storeFile,
            RecoveryCleanupWorkCollector recoveryCleanupWorkCollector,
            boolean readOnly,
            CursorContextFactory contextFactory,
            PageCacheTracer cacheTracer,
            Config config,
            String databaseName,
            BigPropertyValueStore bigPropertyValueStore,
            VectorStoreHolder vectorStores,
            ImmutableSet<OpenOption> openOptions,
            BlockLayoutVersion blockLayoutVersion,
            DependencyResolver databaseDependencies) {
        this.storeFile = storeFile;
        this.bigPropertyValueStore = bigPropertyValueStore;
        this.vectorStores = vectorStores;
        this.blockLayoutVersion = blockLayoutVersion;
        // The layout is built from blockLayoutVersion before the tree is opened, so the tree uses
        // this version's key and value format.
        layout = new SingleRootHugeEntityLayout(blockLayoutVersion);

        tree = new GBPTree<>(
                pageCache,
                fs,
                storeFile,
                layout,
                MultiRootGBPTree.NO_MONITOR,
                MultiRootGBPTree.NO_HEADER_READER,
                recoveryCleanupWorkCollector,
                readOnly,
                openOptions,
                databaseName,
                "HugeEntityStore S",
                contextFactory,
                cacheTracer,
                databaseDependencies,
                TreeNodeLayoutFactory.getInstance(),
                StructureWriteLog.structureWriteLog(fs, storeFile, config));
    }

    @Override
    public HugeEntityStore.HugeProperties readProperties(
            long entityId,
            EntityType entityType,
            PropertySelection selection,
            StoreCursors storeCursors,
            CursorContext cursorContext,
            boolean includeRawValues,
            TrackedReusableBlockByteBuffer reusedBigValueBuffer) {
        // Returns early without opening a seek when no property can match.
        if (selection.isEmpty()) {
            return EMPTY_PROPERTIES;
        }

        var type = MultiRootHugeEntityStore.propertiesEntityTypeByte(entityType);
        var from = new HugeEntityKey(type, entityId, selection.lowestKey());
        // The upper bound is exclusive, so adding one keeps highestKey itself in range; e.g. keys
        // 4..9 seek [4, 10).
        var to = new HugeEntityKey(type, entityId, selection.highestKey() + 1);
        try (var seek = tree.seek(from, to, cursorContext)) {
            var keys = IntLists.mutable.empty();
            var values = new FastList<Value>();
            FastList<BlockByteBuffer> rawValues = includeRawValues ? new FastList<>() : null;

            while (seek.next()) {
                int key = seek.key().elementKey;
                // The range is only bounded by the lowest and highest selected keys, so keys in
                // between that the selection does not contain are skipped here; e.g. a selection
                // of {4, 9} still walks past an entry with key 6.
                if (selection.test(key)) {
                    keys.add(key);
                    BlockByteBuffer buffer = seek.value().data;
                    // A selected key whose value is not wanted still gets a NO_VALUE placeholder,
                    // so keys and values stay aligned index for index.
                    if (selection.includeValue(key)) {
                        values.add(PropertyValueFormat.read(
                                buffer, bigPropertyValueStore, vectorStores, storeCursors, reusedBigValueBuffer));
                    } else {
                        values.add(Values.NO_VALUE);
                    }
                    // When raw values are requested they are taken from the same entry buffer,
                    // giving a third array aligned with keys; otherwise that array is null.
                    if (includeRawValues) {
                        rawValues.add(BlockByteBuffer.copyBuffer(buffer));
                    }
                }
            }
            return new HugeProperties(
                    keys.toArray(),
                    values.toArray(Value[]::new),
                    includeRawValues ? rawValues.toArray(BlockByteBuffer[]::new) : null);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    @VisibleForTesting
    public HugeEntityStore.HugeVersions readVersions(
            long entityId, EntityType entityType, PropertySelection selection, CursorContext cursorContext) {
        // Unlike readProperties there is no empty-selection shortcut, so an empty selection still
        // opens a seek.
        var type = MultiRootHugeEntityStore.propertiesEntityTypeByte(entityType);
        var from = new HugeEntityKey(type, entityId, selection.lowestKey());
        var to = new HugeEntityKey(type, entityId, selection.highestKey() + 1);
        try (var seek = tree.seek(from, to, cursorContext)) {
            var keys = IntLists.mutable.empty();
            var versions = new FastList<BlockFormatVersion>();

            while (seek.next()) {
                int key = seek.key().elementKey;
                // Versions come from each entry's value, so entries written by different updaters
                // can report different versions within one entity.
                if (selection.test(key)) {
                    keys.add(key);
                    versions.add(seek.value().version);
                }
            }
            return new HugeEntityStore.HugeVersions(keys.toArray(), versions.toArray(BlockFormatVersion[]::new));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public boolean hasProperties(long entityId, EntityType entityType, CursorContext cursorContext) {
        return hasEntries(entityId, cursorContext, MultiRootHugeEntityStore.propertiesEntityTypeByte(entityType));
    }

    /**
     * Shared by hasProperties and hasNodeLabels: it checks whether a seek limited to this type and
     * entity id yields a first entry and stops after one next().
     */
    private boolean hasEntries(long entityId, CursorContext cursorContext, byte type) {
        var from = new HugeEntityKey(type, entityId, 0);
        // The bounds span element key 0 to Integer.MIN_VALUE inside one type and entity id; the
        // result depends only on whether the seek finds any entry there.
        var to = new HugeEntityKey(type, entityId, Integer.MIN_VALUE);
        try (var seek = tree.seek(from, to, cursorContext)) {
            return seek.next();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Nothing is created because properties are plain entries in the shared tree; they appear when
     * an updater writes them.
     */
    @Override
    public void createHugeProperties(long entityId, EntityType entityType, CursorContext cursorContext) {
        // NOOP
    }

    /**
     * Nothing is deleted here; entries disappear only through removeProperty on an updater.
     */
    @Override
    public void deleteHugeProperties(long entityId, EntityType entityType, CursorContext cursorContext) {
        // NOOP
    }

    @Override
    public HugeStoreUpdater updater(BlockFormatVersion version, CursorContext cursorContext) {
        // Every call returns a new updater with its own lazily opened writer, and the caller must
        // close it to release the writer.
        return new SingleRootUpdater(version, cursorContext);
    }

    @Override
    public void createHugeNodeLabels(long entityId, CursorContext cursorContext) {
        // NOOP
    }

    @Override
    public void deleteHugeNodeLabels(long entityId, CursorContext cursorContext) {
        // NOOP
    }

    @Override
    public int[] readNodeLabels(long nodeId, CursorContext cursorContext) {
        // Labels are stored under type 3 with the label id as element key, so every element key in
        // the range is one label id.
        var from = new HugeEntityKey((byte) 3, nodeId, 0);
        var to = new HugeEntityKey((byte) 3, nodeId, Integer.MIN_VALUE);
        try (var seek = tree.seek(from, to, cursorContext)) {
            var result = IntLists.mutable.empty();
            while (seek.next()) {
                var key = seek.key();
                result.add(key.elementKey);
            }
            // Label ids come back in the order the seek returns them, and an unlabelled node gives
            // an empty array.
            return result.toArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public boolean hasNodeLabel(long nodeId, int label, CursorContext cursorContext) {
        var key = new HugeEntityKey((byte) 3, nodeId, label);
        // The same key is used as both bounds, so the seek looks at only this one label entry, and
        // any hit means the label is present.
        try (var seek = tree.seek(key, key, cursorContext)) {
            return seek.next();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public boolean hasNodeLabels(long nodeId, CursorContext cursorContext) {
        return hasEntries(nodeId, cursorContext, (byte) 3);
    }

    @Override
    public boolean consistencyCheck(
            ReporterFactory reporterFactory,
            CursorContextFactory contextFactory,
            int numThreads,
            ProgressMonitorFactory progressMonitorFactory) {
        return tree.consistencyCheck(reporterFactory, contextFactory, numThreads, progressMonitorFactory);
    }

    @Override
    public void visitEntities(CursorContext cursorContext, HugeEntityVisitor visitor) throws IOException {
        // Every type and entity is visited, so both bounds come from the layout's extremes and not
        // from a particular entity.
        HugeEntityKey low = new HugeEntityKey();
        HugeEntityKey high = new HugeEntityKey();
        layout.initializeAsLowest(low);
        layout.initializeAsHighest(high);
        // These starting values match no real key, so the first entry always triggers a callback.
        byte previousType = -1;
        long previousEntityId = Long.MIN_VALUE;
        try (Seeker<HugeEntityKey, HugeEntityValue> seek = tree.seek(low, high, cursorContext)) {
            while (seek.next()) {
                HugeEntityKey key = seek.key();
                // The visitor is called once for each run of consecutive entries that share type
                // and entity id; e.g. entries (1,5,10), (1,5,12), (3,5,2) give nodeProperties(5)
                // and then nodeLabels(5).
                if (key.type != previousType || key.entityId != previousEntityId) {
                    previousType = key.type;
                    previousEntityId = key.entityId;
                    switch (key.type) {
                        case 1 -> visitor.nodeProperties(key.entityId);
                        case 2 -> visitor.relationshipProperties(key.entityId);
                        case 3 -> visitor.nodeLabels(key.entityId);
                        // A type byte other than 1, 2 or 3 ends the scan with an exception, and
                        // visitor calls already made stand.
                        default -> throw new IllegalArgumentException("Unknown entry type " + key.type);
                    }
                }
            }
        }
    }

    @Override
    public void checkpoint(
            FileFlushEvent.FileFlushEventProvider event,
            AsyncBlockAccessor asyncBlockAccessor,
            CursorContext cursorContext) {
        // The flush event is opened around the tree checkpoint and ends with it through
        // try-with-resources, even when the checkpoint throws.
        try (var fileEvent = event.beginFileFlush()) {
            tree.checkpoint(fileEvent, asyncBlockAccessor, cursorContext);
        }
    }

    @Override
    public long compact(
            FileFlushEvent.FileFlushEventProvider event,
            AsyncBlockAccessor asyncBlockAccessor,
            CursorContext cursorContext)
            throws IOException {
        try (var fileEvent = event.beginFileFlush()) {
            // Returns the long produced by the tree's compaction, with the flush event scoped in
            // the same way as checkpoint.
            return tree.compact(fileEvent, asyncBlockAccessor, cursorContext);
        }
    }

    @Override
    public StoreFile storeFile() {
        return storeFile;
    }

    @Override
    public void clearCache() {
        tree.clearCache();
    }

    @Override
    public void shutdown() throws Exception {
        // The lifecycle shutdown only closes the tree, so shutdown and close release the same
        // resource.
        close();
    }

    @Override
    public void close() throws IOException {
        tree.close();
    }

    /**
     * Writes all changes made through it with one version, and holds at most one open tree writer
     * at a time.
     */
    private class SingleRootUpdater implements HugeStoreUpdater {
        private final BlockFormatVersion version;
        private final CursorContext cursorContext;
        /**
         * Stays null until the first mutation, so an updater that makes no changes never opens a
         * writer.
         */
        private Writer<HugeEntityKey, HugeEntityValue> writer;

        SingleRootUpdater(BlockFormatVersion version, CursorContext cursorContext) {
            this.version = version;
            this.cursorContext = cursorContext;
        }

        @Override
        public void setProperty(long entityId, EntityType entityType, int key, BlockByteBuffer value)
                throws IOException {
            // The version is validated before the writer opens, so an invalid version fails
            // without acquiring a writer.
            blockLayoutVersion.assertValidVersion(version);
            initializeWriter();
            // put overwrites any existing entry for the same type, entity and key, which makes
            // setProperty both insert and update.
            writer.put(
                    new HugeEntityKey(MultiRootHugeEntityStore.propertiesEntityTypeByte(entityType), entityId, key),
                    new HugeEntityValue(version, value));
        }

        @Override
        public void removeProperty(long entityId, EntityType entityType, int key) throws IOException {
            initializeWriter();
            writer.remove(
                    new HugeEntityKey(MultiRootHugeEntityStore.propertiesEntityTypeByte(entityType), entityId, key));
        }

        @Override
        public void addNodeLabel(long nodeId, int label) throws IOException {
            // Labels carry the version but no data; presence of the key is the whole fact.
            blockLayoutVersion.assertValidVersion(version);
            initializeWriter();
            writer.put(new HugeEntityKey((byte) 3, nodeId, label), new HugeEntityValue(version, null));
        }

        @Override
        public void removeNodeLabel(long nodeId, int label) throws IOException {
            initializeWriter();
            writer.remove(new HugeEntityKey((byte) 3, nodeId, label));
        }

        /**
         * Opens a writer with argument 0 on first use and reuses it for later calls, so many
         * changes share one writer.
         */
        private void initializeWriter() throws IOException {
            if (writer == null) {
                writer = tree.writer(0, cursorContext);
            }
        }

        @Override
        public void close() throws IOException {
            if (writer != null) {
                writer.close();
                // The field is cleared after closing, so a second close does nothing and a later
                // mutation would open a fresh writer.
                writer = null;
            }
        }
    }
}
