/*
 * Keeps property entries for nodes and relationships, and label sets for nodes, in one multi-root
 * GBPTree in which every pair of root type and entity id owns a separate root. Reads build a
 * HugeEntityRootKey, open that root with tree.access and seek a range of HugeEntityDataKey, where
 * the data key is the property key or label id. Writes go through MultiRootUpdater, which keeps
 * one writer open on whichever root it touched last. Roots are created and deleted per entity
 * through the create/delete methods. Checkpoint, compaction, consistency checking, cache clearing
 * and closing are handed straight to the tree.
 */
package org.neo4j.internal.blockformat.huge;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.OpenOption;

import org.eclipse.collections.api.factory.primitive.IntLists;
import org.eclipse.collections.api.list.MutableList;
import org.eclipse.collections.api.list.primitive.MutableIntList;
import org.eclipse.collections.api.set.ImmutableSet;
import org.eclipse.collections.impl.list.mutable.FastList;
import org.neo4j.annotations.documented.ReporterFactory;
import org.neo4j.common.DependencyResolver;
import org.neo4j.common.EntityType;
import org.neo4j.configuration.Config;
import org.neo4j.function.ThrowingFunction;
import org.neo4j.index.internal.gbptree.MultiRootGBPTree;
import org.neo4j.index.internal.gbptree.RecoveryCleanupWorkCollector;
import org.neo4j.index.internal.gbptree.RootLayerConfiguration;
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
import org.neo4j.io.ByteUnit;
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
 * Huge entity store using a GBPTree implementation supporting multiple roots.
 */
public final class MultiRootHugeEntityStore extends LifecycleAdapter implements HugeEntityStore {

    // Root types identifying what an entity's root holds
    private static final byte PROPERTIES_ENTITY_TYPE_NODE = 1;
    /**
     * Each root type byte has to agree in three places: the roots opened here,
     * propertiesEntityTypeByte and the switch in visitEntities, which throws on any value it does
     * not know.
     */
    private static final byte PROPERTIES_ENTITY_TYPE_RELATIONSHIP = 2;
    private static final byte LABELS_ENTITY_TYPE_NODE = 3;

    /**
     * Built from the block layout version and used both as the tree's data layout and to set up
     * the lowest and highest keys for full-range seeks.
     */
    private final HugeEntityDataLayout layout;
    private final MultiRootGBPTree<HugeEntityRootKey, HugeEntityDataKey, HugeEntityValue> tree;
    private final StoreFile storeFile;
    /**
     * Along with vectorStores, handed to PropertyValueFormat.read whenever a stored property value
     * is decoded.
     */
    private final BigPropertyValueStore bigPropertyValueStore;
    private final VectorStoreHolder vectorStores;

    public MultiRootHugeEntityStore(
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
        this.layout = new HugeEntityDataLayout(blockLayoutVersion);
        // The root layer is configured for multiple roots using HugeEntityRootLayout, and a size
        // of one kibibyte is passed with it, so each entity's data sits under its own root and not
        // behind a key prefix.
        this.tree = new MultiRootGBPTree<>(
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
                "HugeEntityStore",
                contextFactory,
                RootLayerConfiguration.multipleRoots(new HugeEntityRootLayout(), (int) ByteUnit.kibiBytes(1)),
                cacheTracer,
                databaseDependencies,
                TreeNodeLayoutFactory.getInstance(),
                StructureWriteLog.structureWriteLog(fs, storeFile, config),
                false);
    }

    @Override
    public HugeProperties readProperties(
            long entityId,
            EntityType entityType,
            PropertySelection selection,
            StoreCursors storeCursors,
            CursorContext cursorContext,
            boolean includeRawValues,
            TrackedReusableBlockByteBuffer reusedBigValueBuffer) {
        // An empty selection returns the shared EMPTY_PROPERTIES without opening any root or seek.
        if (selection.isEmpty()) {
            return EMPTY_PROPERTIES;
        }
        var from = new HugeEntityDataKey();
        var to = new HugeEntityDataKey();
        // The range runs from the lowest selected key up to one past the highest, so it can still
        // include keys the selection does not want. With keys {3, 7} the seek covers 3..8 and
        // would also visit a stored key 5, which selection.test then rejects.
        initializeKeysFromSelection(selection, from, to);
        var rootKey = new HugeEntityRootKey(propertiesEntityTypeByte(entityType), entityId);
        try (var seek = tree.access(rootKey).seek(from, to, cursorContext)) {
            MutableIntList keys = IntLists.mutable.empty();
            MutableList<Value> values = new FastList<>();
            MutableList<BlockByteBuffer> rawValues = includeRawValues ? new FastList<>() : null;
            while (seek.next()) {
                int key = seek.key().key;
                // keys, values and rawValues grow together only in this branch, which keeps index
                // i pointing at the same property in all three returned arrays.
                if (selection.test(key)) {
                    keys.add(key);
                    BlockByteBuffer buffer = seek.value().data;
                    if (selection.includeValue(key)) {
                        values.add(
                                PropertyValueFormat.read(buffer, bigPropertyValueStore, vectorStores, storeCursors, reusedBigValueBuffer));
                    } else {
                        // A key that is selected but whose value is not wanted still gets a slot,
                        // filled with NO_VALUE, so the arrays stay aligned.
                        values.add(Values.NO_VALUE);
                    }
                    if (includeRawValues) {
                        // Raw bytes are collected with copyBuffer while the seeker is still open
                        // and are not kept as the seeker's own value buffer.
                        rawValues.add(BlockByteBuffer.copyBuffer(buffer));
                    }
                }
            }
            return new HugeProperties(
                    keys.toArray(), values.toArray(Value[]::new), includeRawValues ? rawValues.toArray(BlockByteBuffer[]::new) : null);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    @VisibleForTesting
    public HugeVersions readVersions(long entityId, EntityType entityType, PropertySelection selection, CursorContext cursorContext) {
        // Uses the same key-range and filtering rules as readProperties, but without the
        // empty-selection shortcut, and gathers each entry's stored BlockFormatVersion in place of
        // its value.
        var from = new HugeEntityDataKey();
        var to = new HugeEntityDataKey();
        initializeKeysFromSelection(selection, from, to);
        var rootKey = new HugeEntityRootKey(propertiesEntityTypeByte(entityType), entityId);
        try (var seek = tree.access(rootKey).seek(from, to, cursorContext)) {
            MutableIntList keys = IntLists.mutable.empty();
            MutableList<BlockFormatVersion> versions = new FastList<>();
            while (seek.next()) {
                int key = seek.key().key;
                if (selection.test(key)) {
                    keys.add(key);
                    versions.add(seek.value().version);
                }
            }
            return new HugeVersions(keys.toArray(), versions.toArray(BlockFormatVersion[]::new));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public boolean hasProperties(long entityId, EntityType entityType, CursorContext cursorContext) {
        var from = new HugeEntityDataKey();
        // The seek spans the whole key space of the entity's properties root, and the first next()
        // tells whether at least one entry exists.
        layout.initializeAsLowest(from);
        var to = new HugeEntityDataKey();
        layout.initializeAsHighest(to);
        var rootKey = new HugeEntityRootKey(propertiesEntityTypeByte(entityType), entityId);
        try (var seek = tree.access(rootKey).seek(from, to, cursorContext)) {
            return seek.next();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void createHugeProperties(long entityId, EntityType entityType, CursorContext cursorContext) throws IOException {
        tree.create(new HugeEntityRootKey(propertiesEntityTypeByte(entityType), entityId), cursorContext);
    }

    @Override
    public void deleteHugeProperties(long entityId, EntityType entityType, CursorContext cursorContext) throws IOException {
        tree.delete(new HugeEntityRootKey(propertiesEntityTypeByte(entityType), entityId), cursorContext);
    }

    @Override
    public HugeStoreUpdater updater(BlockFormatVersion version, CursorContext cursorContext) {
        // Each call returns a fresh updater, and every value it writes is stamped with the given
        // version.
        return new MultiRootUpdater(version, cursorContext);
    }

    @Override
    public void createHugeNodeLabels(long entityId, CursorContext cursorContext) throws IOException {
        tree.create(new HugeEntityRootKey(LABELS_ENTITY_TYPE_NODE, entityId), cursorContext);
    }

    @Override
    public void deleteHugeNodeLabels(long entityId, CursorContext cursorContext) throws IOException {
        tree.delete(new HugeEntityRootKey(LABELS_ENTITY_TYPE_NODE, entityId), cursorContext);
    }

    @Override
    public int[] readNodeLabels(long nodeId, CursorContext cursorContext) {
        // Label entries keep the label id as their data key, so reading the keys in seek order
        // gives the labels in key order.
        return readLabelData(nodeId, cursorContext, seek -> {
            MutableIntList result = IntLists.mutable.empty();
            while (seek.next()) {
                result.add(seek.key().key);
            }
            return result.toArray();
        });
    }

    @Override
    public boolean hasNodeLabel(long nodeId, int label, CursorContext cursorContext) {
        var key = new HugeEntityDataKey(label);
        // from and to are the same key object, so the seek is limited to this one label id; a
        // single next() answers whether the entry exists.
        return readLabelData(nodeId, key, key, cursorContext, Seeker::next);
    }

    @Override
    public boolean hasNodeLabels(long nodeId, CursorContext cursorContext) {
        return readLabelData(nodeId, cursorContext, Seeker::next);
    }

    /**
     * Shared by the whole-root label reads: it widens the range to the layout's lowest and highest
     * keys and then delegates.
     */
    private <T> T readLabelData(
            long nodeId, CursorContext cursorContext, ThrowingFunction<Seeker<HugeEntityDataKey, HugeEntityValue>, T, IOException> reader) {
        var from = new HugeEntityDataKey();
        var to = new HugeEntityDataKey();
        layout.initializeAsLowest(from);
        layout.initializeAsHighest(to);
        return readLabelData(nodeId, from, to, cursorContext, reader);
    }

    private <T> T readLabelData(
            long nodeId,
            HugeEntityDataKey from,
            HugeEntityDataKey to,
            CursorContext cursorContext,
            ThrowingFunction<Seeker<HugeEntityDataKey, HugeEntityValue>, T, IOException> reader) {
        // Every label read opens the LABELS_ENTITY_TYPE_NODE root for the node, and the seeker is
        // always closed after the reader function returns or throws.
        try (var seek = tree.access(new HugeEntityRootKey(LABELS_ENTITY_TYPE_NODE, nodeId)).seek(from, to, cursorContext)) {
            return reader.apply(seek);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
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
        // Each root key is sent to the visitor method for its type.
        // The callback returns false for every root it handles.
        tree.visitAllRoots(cursorContext, key -> {
            var root = key;
            switch (root.type) {
                case PROPERTIES_ENTITY_TYPE_NODE -> visitor.nodeProperties(root.entityId);
                case PROPERTIES_ENTITY_TYPE_RELATIONSHIP -> visitor.relationshipProperties(root.entityId);
                case LABELS_ENTITY_TYPE_NODE -> visitor.nodeLabels(root.entityId);
                default -> throw new IllegalArgumentException("Unknown root type " + root.type);
            }
            return false;
        });
    }

    /**
     * Shutdown in the lifecycle only closes the tree; nothing else is released here.
     */
    public void shutdown() throws Exception {
        close();
    }

    @Override
    public void close() throws IOException {
        tree.close();
    }

    @Override
    public void checkpoint(
            FileFlushEvent.FileFlushEventProvider event, AsyncBlockAccessor asyncBlockAccessor, CursorContext cursorContext) {
        // The flush event is opened around the tree call and closed by try-with-resources, whether
        // the checkpoint finishes or throws; compact does the same.
        try (var fileEvent = event.beginFileFlush()) {
            tree.checkpoint(fileEvent, asyncBlockAccessor, cursorContext);
        }
    }

    @Override
    public long compact(
            FileFlushEvent.FileFlushEventProvider event, AsyncBlockAccessor asyncBlockAccessor, CursorContext cursorContext)
            throws IOException {
        try (var fileEvent = event.beginFileFlush()) {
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

    /**
     * The switch covers every EntityType constant and has no default, so NODE maps to 1 and
     * RELATIONSHIP to 2.
     */
    static byte propertiesEntityTypeByte(EntityType entityType) {
        return switch (entityType) {
            case NODE -> PROPERTIES_ENTITY_TYPE_NODE;
            case RELATIONSHIP -> PROPERTIES_ENTITY_TYPE_RELATIONSHIP;
        };
    }

    /**
     * Writes for one root reuse a single open writer. Grouping calls by entity and by kind
     * (properties or labels) avoids closing and reopening writers, while interleaving entities
     * costs one writer swap per change.
     */
    public class MultiRootUpdater implements HugeStoreUpdater {

        private final CursorContext cursorContext;
        /**
         * One key instance and one value instance are reused for every write and changed in place
         * before each put or remove, so an updater must not be shared between threads.
         */
        private final HugeEntityDataKey writerKey = new HugeEntityDataKey();
        private final HugeEntityValue writerValue = new HugeEntityValue();
        private Writer<HugeEntityDataKey, HugeEntityValue> writer;
        private boolean currentIsProperties;
        /**
         * The starting values -1 and a null type cannot match any real target, so the first call
         * always opens a writer.
         */
        private long currentEntityId = -1;
        private EntityType currentEntityType;

        MultiRootUpdater(BlockFormatVersion version, CursorContext cursorContext) {
            this.cursorContext = cursorContext;
            writerValue.version = version;
        }

        @Override
        public void setProperty(long entityId, EntityType entityType, int key, BlockByteBuffer value) throws IOException {
            placeWriterAt(entityId, entityType, true);
            writerValue.data = value;
            writer.put(key(key), writerValue);
        }

        @Override
        public void removeProperty(long entityId, EntityType entityType, int key) throws IOException {
            placeWriterAt(entityId, entityType, true);
            writer.remove(key(key));
        }

        @Override
        public void addNodeLabel(long nodeId, int label) throws IOException {
            placeWriterAt(nodeId, EntityType.NODE, false);
            // Label entries store no payload bytes, but they carry the updater's version because
            // the shared value object is reused.
            writerValue.data = null;
            writer.put(key(label), writerValue);
        }

        @Override
        public void removeNodeLabel(long nodeId, int label) throws IOException {
            placeWriterAt(nodeId, EntityType.NODE, false);
            writer.remove(key(label));
        }

        private HugeEntityDataKey key(int key) {
            writerKey.key = key;
            return writerKey;
        }

        private void placeWriterAt(long entityId, EntityType entityType, boolean isProperties) throws IOException {
            // A writer is swapped whenever the entity id, the entity type or the properties/labels
            // flag changes. The previous writer is closed before the next one opens, so only one
            // is open at any time.
            if (currentEntityId != entityId || currentEntityType != entityType || currentIsProperties != isProperties) {
                if (writer != null) {
                    writer.close();
                }
                // Label writes always go to the LABELS_ENTITY_TYPE_NODE root, and property writes
                // go to the root chosen by entity type.
                var rootKey = isProperties ? propertiesEntityTypeByte(entityType) : LABELS_ENTITY_TYPE_NODE;
                writer = tree.access(new HugeEntityRootKey(rootKey, entityId)).writer(cursorContext);
                currentEntityId = entityId;
                currentEntityType = entityType;
                currentIsProperties = isProperties;
            }
        }

        @Override
        public void close() throws IOException {
            // Only the writer opened last is still open at this point, because every swap already
            // closed the one before it.
            if (writer != null) {
                writer.close();
            }
        }
    }

    private static void initializeKeysFromSelection(PropertySelection selection, HugeEntityDataKey from, HugeEntityDataKey to) {
        // highestKey plus one serves as the upper bound, and readProperties and readVersions then
        // filter the range with selection.test.
        from.key = selection.lowestKey();
        to.key = selection.highestKey() + 1;
    }
}
