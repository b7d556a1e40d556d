/*
 * Checks schema constraints while a block-format import writes entities, then completes the
 * affected indexes and deletes the entities that broke them. Each range gets its own handler from
 * newHandler. The handler checks nodes and relationships through per-range schema monitors and
 * sends index updates to writers taken from the two shared lookup index importers. When a handler
 * closes, it adds its violating relationship ids to a shared list. After all ranges are done,
 * completeSchemaAndDeleteViolatingData validates and writes the indexes, adds the relationships of
 * violating nodes, deletes those relationships, and then deletes the nodes.
 */
package org.neo4j.internal.blockformat.importer;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntFunction;

import org.apache.commons.lang3.mutable.MutableBoolean;
import org.eclipse.collections.api.factory.Lists;
import org.eclipse.collections.api.factory.primitive.LongSets;
import org.eclipse.collections.api.list.MutableList;
import org.eclipse.collections.api.set.primitive.IntSet;
import org.eclipse.collections.api.set.primitive.LongSet;
import org.eclipse.collections.api.set.primitive.MutableLongSet;
import org.eclipse.collections.impl.factory.primitive.IntSets;
import org.neo4j.batchimport.api.DetailedProgressReportBase;
import org.neo4j.batchimport.api.IndexImporter;
import org.neo4j.batchimport.api.IndexImporterFactory;
import org.neo4j.batchimport.api.input.ApplicationMode;
import org.neo4j.batchimport.api.input.Collector;
import org.neo4j.common.EntityType;
import org.neo4j.graphdb.Direction;
import org.neo4j.internal.batchimport.SchemaMonitor;
import org.neo4j.internal.batchimport.SchemaMonitors;
import org.neo4j.internal.blockformat.BlockCachedStoreCursors;
import org.neo4j.internal.blockformat.BlockCommandSerialization;
import org.neo4j.internal.blockformat.BlockFormatVersion;
import org.neo4j.internal.blockformat.BlockRelationshipTraversalCursor;
import org.neo4j.internal.blockformat.CursorAccessPatternTracer;
import org.neo4j.internal.blockformat.MutableRelationships;
import org.neo4j.internal.helpers.progress.ProgressListener;
import org.neo4j.internal.helpers.progress.ProgressMonitorFactory;
import org.neo4j.internal.schema.IndexType;
import org.neo4j.internal.schema.SchemaDescriptors;
import org.neo4j.io.IOUtils;
import org.neo4j.io.fs.FileSystemAbstraction;
import org.neo4j.io.pagecache.PageCacheOpenOptions;
import org.neo4j.io.pagecache.context.CursorContext;
import org.neo4j.io.pagecache.context.CursorContextFactory;
import org.neo4j.io.pagecache.tracing.PageCacheTracer;
import org.neo4j.memory.MemoryTracker;
import org.neo4j.storageengine.api.RelationshipDirection;
import org.neo4j.storageengine.api.RelationshipSelection;
import org.neo4j.storageengine.api.StorageProperty;

/**
 * Opens both lookup index importers in its constructor and holds them until close, so close has to
 * run even if completion never does; every handler writer and every deletion pass writes through
 * these importers.
 */
class SchemaEntryWritingStep implements AutoCloseable {
    /**
     * One shared empty token set, used for every unused int-set slot of the SchemaMonitor entities
     * and relationships built below, so no new empty set is made per check.
     */
    private static final IntSet EMPTY_INTS = IntSets.immutable.empty();

    private final FileSystemAbstraction fs;
    private final BlockImportLogicHelpers.ImportStoresContext importStoresContext;
    private final BlockCommandSerialization serialization;
    private final BlockFormatVersion version;
    private final CommandApplierFactory commandApplierFactory;
    private final IndexImporterFactory indexImporterFactory;
    private final SchemaMonitors nodeSchemaMonitors;
    private final SchemaMonitors relationshipSchemaMonitors;
    private final SchemaMonitors relationshipEndpointLabelSchemaMonitors;
    private final BlockBatchImporterLogic.BatchingTokens relationshipTypeTokens;
    private final ProgressMonitorFactory progressFactory;
    private final Collector badCollector;
    private final DetailedProgressReportBase detailedProgressReport;
    private final MemoryTracker memoryTracker;
    private final CursorContextFactory contextFactory;
    /**
     * Importer for the node label lookup index, shared by every handler's label writer and by node
     * deletion.
     */
    private final IndexImporter nodeLookupIndexer;
    /**
     * Importer for the relationship type lookup index, shared by every handler's type writer and
     * by both deletion passes.
     */
    private final IndexImporter relsLookupIndexer;

    /**
     * Holds one non-empty id set per closed handler. Handlers append to it while holding its
     * monitor, but deleteRelationships reads it without locking, so every handler has to be closed
     * before completion starts or its ids are not deleted.
     */
    private final MutableList<LongSet> violatingRelationshipIdsPerRange;

    SchemaEntryWritingStep(
            FileSystemAbstraction fs,
            BlockImportLogicHelpers.ImportStoresContext importStoresContext,
            BlockCommandSerialization serialization,
            BlockFormatVersion version,
            CommandApplierFactory commandApplierFactory,
            IndexImporterFactory indexImporterFactory,
            SchemaMonitors nodeSchemaMonitors,
            SchemaMonitors relationshipSchemaMonitors,
            SchemaMonitors relationshipEndpointLabelSchemaMonitors,
            BlockBatchImporterLogic.BatchingTokens relationshipTypeTokens,
            ProgressMonitorFactory progressFactory,
            Collector badCollector,
            DetailedProgressReportBase detailedProgressReport,
            MemoryTracker memoryTracker,
            CursorContextFactory contextFactory)
            throws IOException {
        this.fs = fs;
        this.importStoresContext = importStoresContext;
        this.serialization = serialization;
        this.version = version;
        this.commandApplierFactory = commandApplierFactory;
        this.indexImporterFactory = indexImporterFactory;
        this.nodeSchemaMonitors = nodeSchemaMonitors;
        this.relationshipSchemaMonitors = relationshipSchemaMonitors;
        this.relationshipEndpointLabelSchemaMonitors = relationshipEndpointLabelSchemaMonitors;
        this.relationshipTypeTokens = relationshipTypeTokens;
        this.progressFactory = progressFactory;
        this.badCollector = badCollector;
        this.detailedProgressReport = detailedProgressReport;
        this.memoryTracker = memoryTracker;
        this.contextFactory = contextFactory;
        // This cursor context is only used to resolve the two index descriptors and is closed once
        // both importers exist.
        try (var cursorContext = contextFactory.create("SchemaEntryWritingStepLookupFinders")) {
            this.nodeLookupIndexer = indexImporter(EntityType.NODE, cursorContext);
            this.relsLookupIndexer = indexImporter(EntityType.RELATIONSHIP, cursorContext);
        }

        violatingRelationshipIdsPerRange = Lists.mutable.empty();
    }

    /**
     * Each range gets its own handler with its own writers and monitors, made for that range index
     * by each SchemaMonitors.
     */
    SchemaHandler newHandler(int rangeIx) {
        return new SchemaHandlerImpl(rangeIx);
    }

    void completeSchemaAndDeleteViolatingData(BatchingCounts countsUpdater) throws IOException {
        // Counts the entity types that have affected indexes, from 0 to 2, so that together they
        // fill the progress bar. For example, if both node and relationship indexes are affected,
        // the count is 2 and fraction is 0.5, so each completeIndexes call gets 0.35 for
        // validation and 0.15 for writing.
        int completingEntityTypes =
                (nodeSchemaMonitors.affectedIndexes().isEmpty() ? 0 : 1)
                        + (relationshipSchemaMonitors
                        .affectedIndexes()
                        .isEmpty()
                        ? 0
                        : 1);
        var violatingNodeIds = LongSets.mutable.empty();
        var violatingRelationshipIds = LongSets.mutable.empty();
        // With nothing to complete, no progress part is started and the completeIndexes calls
        // return at once.
        try (var progress = completingEntityTypes == 0
                ? ProgressListener.NONE
                : progressFactory.singlePart("Complete indexes", 1_000L)) {
            float fraction = completingEntityTypes == 0 ? 1.0f : 1.0f / completingEntityTypes;
            // The node set is passed both as the set to fill and as the write exclusions.
            // Validation fills it before writeToTarget runs, so nodes found violating are left out
            // of the index writes. Relationships are passed an empty exclusion set instead.
            completeIndexes(nodeSchemaMonitors, violatingNodeIds, violatingNodeIds, progress, fraction);
            completeIndexes(relationshipSchemaMonitors, violatingRelationshipIds, LongSets.immutable.empty(), progress,
                    fraction);
        }

        // Relationships attached to the violating nodes are violating too, so collect them as well
        gatherRelationshipsAttachedToNodes(violatingNodeIds, violatingRelationshipIds);

        // Delete collected relationships
        deleteRelationships(relsLookupIndexer, countsUpdater, violatingRelationshipIds);

        // The nodes themselves
        deleteUniquenessFailingNodes(nodeLookupIndexer, relsLookupIndexer, countsUpdater, violatingNodeIds);
    }

    @Override
    public void close() throws IOException {
        // Closes only the two shared importers; handler writers and monitors are closed by each
        // handler's own close.
        IOUtils.closeAll(nodeLookupIndexer, relsLookupIndexer);
    }

    /**
     * Uses the lookup index for any token of the entity type from the schema cache when one
     * exists. Otherwise it gets a descriptor from BlockImportLogicHelpers. The importer is opened
     * with a no-op page cache tracer and the stores' own open options.
     */
    private IndexImporter indexImporter(EntityType entityType, CursorContext cursorContext) throws IOException {
        var stores = importStoresContext.stores();
        var indexDescriptor = stores
                .schemaCache
                .indexForSchemaAndType(SchemaDescriptors.forAnyEntityTokens(entityType), IndexType.LOOKUP);
        if (indexDescriptor == null) {
            indexDescriptor = BlockImportLogicHelpers.lookupIndexDescriptor(
                    entityType, stores, serialization.kernelVersion(), cursorContext);
        }
        return indexImporterFactory.getImporter(
                indexDescriptor,
                stores.databaseLayout,
                fs,
                importStoresContext.pageCache(),
                contextFactory,
                PageCacheTracer.NULL,
                stores.openOptions,
                stores.indexingBehaviour);
    }

    /**
     * For each violating node, walks every relationship of every type and direction and adds it to
     * the relationship set. Only ids newly added are reported to the bad collector, so each
     * relationship is reported once. For example, if nodes 5 and 9 are both violating and linked
     * by relationship 40, visiting 5 reports 40 and visiting 9 finds it already in the set and
     * skips it.
     */
    private void gatherRelationshipsAttachedToNodes(LongSet nodeIds, MutableLongSet relationshipIds) {
        // With no violating nodes, no cursors are opened at all.
        if (nodeIds.isEmpty()) {
            return;
        }

        var stores = importStoresContext.stores();
        // A token client used to turn each relationship type id into the name that the
        // bad-relationship report needs.
        var relationshipTypeClient = relationshipTypeTokens.newClient();
        try (var cursorContext = contextFactory.create("GatherViolatingNodeRelationships");
                var storeCursors = new BlockCachedStoreCursors(stores, cursorContext);
                var relationshipCursor = new BlockRelationshipTraversalCursor(
                        stores, CursorAccessPatternTracer.NO_TRACING, cursorContext, storeCursors, memoryTracker)) {
            for (var nodeIterator = nodeIds.longIterator(); nodeIterator.hasNext(); ) {
                var nodeId = nodeIterator.next();
                relationshipCursor.init(nodeId, nodeId, RelationshipSelection.ALL_RELATIONSHIPS);
                while (relationshipCursor.next()) {
                    if (relationshipIds.add(relationshipCursor.currentRelationshipId())) {
                        // The direction seen from the visited node decides which end is reported
                        // as start and which as end. For example, outgoing from node 5 to 9 is
                        // reported as 5 to 9, and incoming from 9 is reported as 9 to 5.
                        boolean outgoing = relationshipCursor.currentDirection().matches(Direction.OUTGOING);
                        var otherNodeId = relationshipCursor.currentOtherNodeId();
                        // Reports the relationship with null id groups and -1 as line number. The
                        // visited node id is passed as the extra node argument.
                        badCollector.collectBadRelationship(
                                outgoing ? nodeId : otherNodeId,
                                null,
                                relationshipTypeClient.getName(relationshipCursor.currentType()),
                                outgoing ? otherNodeId : nodeId,
                                null,
                                nodeId,
                                null,
                                -1);
                    }
                }
            }
        }
    }

    /**
     * Validation runs first and reports violations to the bad collector, then returns the
     * violating ids, which are added to the caller's set. writeToTarget then writes the index
     * entries, skipping the exclusion ids. The part of the progress given to this call is split
     * 70/30 between the two steps.
     */
    private void completeIndexes(
            SchemaMonitors schemaMonitors,
            MutableLongSet violatingEntityIds,
            LongSet writeToTargetExclusions,
            ProgressListener progress,
            float fraction)
            throws IOException {
        // An entity type with no affected indexes is skipped, so it uses none of the progress
        // fraction.
        if (schemaMonitors.affectedIndexes().isEmpty()) {
            return;
        }

        violatingEntityIds.addAll(schemaMonitors.validate(
                badCollector, ProgressMonitorFactory.mappedFraction(progress, 0.7f * fraction)));
        schemaMonitors.writeToTarget(
                null, writeToTargetExclusions, ProgressMonitorFactory.mappedFraction(progress, 0.3f * fraction));
    }

    /**
     * Deletes every node in the set through an applying-pass write context. Its update listener
     * sends changes to both lookup index writers and to a node schema monitor for range 0, so
     * label and type lookup entries are removed along with the nodes. Each deletion takes one node
     * from the detailed progress statistics.
     */
    private void deleteUniquenessFailingNodes(
            IndexImporter nodeLookupIndexer,
            IndexImporter relsLookupIndexer,
            BatchingCounts countsUpdater,
            LongSet violatingUniqueNodeIds)
            throws IOException {
        // An empty set returns before any writer or context is opened.
        if (violatingUniqueNodeIds.isEmpty()) {
            return;
        }

        // Whether the store was opened multi-versioned is read from the open options and passed on
        // to the write context.
        var multiversion =
                importStoresContext.stores().openOptions.contains(PageCacheOpenOptions.MULTI_VERSIONED);
        // Resources close in reverse order, so the node deleter closes first. After it come the
        // write context, the listener, the monitor and the writers it writes through.
        try (var cursorContext = contextFactory.create("DeleteNodes");
                var labelLookupIndexWriter = nodeLookupIndexer.writer(true);
                var relationshipTypeLookupIndexWriter = relsLookupIndexer.writer(true);
                var schemaMonitor = nodeSchemaMonitors.newMonitor(0);
                var indexUpdateListener =
                        new IndexImporterUpdateListener(labelLookupIndexWriter, relationshipTypeLookupIndexWriter, schemaMonitor);
                var writeContext = RangeImportContext.applyingPassContext(
                        importStoresContext.stores(),
                        serialization,
                        version,
                        commandApplierFactory,
                        importStoresContext.idUpdatesWorkSync(),
                        indexUpdateListener,
                        cursorContext,
                        memoryTracker,
                        multiversion);
                var nodeDeleter = new NodeDeleter(writeContext, countsUpdater)) {
            for (var nodeIterator = violatingUniqueNodeIds.longIterator(); nodeIterator.hasNext(); ) {
                var nodeId = nodeIterator.next();
                nodeDeleter.delete(nodeId);
                detailedProgressReport.nodeStats().unregister();
            }
        }
    }

    /**
     * Deletes both the ids passed in and every per-range set that closed handlers published.
     * asPerNodeDeletions combines them into deletions grouped per node. The count taken from the
     * statistics is the sum of all set sizes. For example, 3 passed ids plus range sets of 2 and 4
     * unregisters 9.
     */
    private void deleteRelationships(
            IndexImporter relsLookupIndexer, BatchingCounts countsUpdater, LongSet relationshipIds)
            throws IOException {
        // Returns early only when both sources are empty; a non-empty per-range list alone is
        // enough to run the deletion.
        if (relationshipIds.isEmpty() && violatingRelationshipIdsPerRange.isEmpty()) {
            return;
        }

        var multiversion =
                importStoresContext.stores().openOptions.contains(PageCacheOpenOptions.MULTI_VERSIONED);
        // The listener gets no label writer because deleting relationships only touches the
        // relationship type lookup index.
        try (var cursorContext = contextFactory.create("DeleteRelationships");
                var relationshipTypeLookupIndexWriter = relsLookupIndexer.writer(true);
                var schemaMonitor = relationshipSchemaMonitors.newMonitor(0);
                var indexUpdateListener = new IndexImporterUpdateListener(
                        null, relationshipTypeLookupIndexWriter, schemaMonitor);
                var writeContext = RangeImportContext.applyingPassContext(
                        importStoresContext.stores(),
                        serialization,
                        version,
                        commandApplierFactory,
                        importStoresContext.idUpdatesWorkSync(),
                        indexUpdateListener,
                        cursorContext,
                        memoryTracker,
                        multiversion);
                var relationshipDeletions =
                        new RelationshipDeletions(importStoresContext.stores(), contextFactory, memoryTracker);
                var relationshipDeleter = new RelationshipDeleter(
                        writeContext, importStoresContext.stores(), cursorContext, memoryTracker, countsUpdater)) {
            relationshipDeleter.delete(
                    relationshipDeletions.asPerNodeDeletions(relationshipIds, violatingRelationshipIdsPerRange));

            long numDeleted = relationshipIds.size();
            for (var perRangeViolations : violatingRelationshipIdsPerRange) {
                numDeleted += perRangeViolations.size();
            }
            //noinspection resource
            detailedProgressReport.relationshipStats().unregister(numDeleted);
        }
    }

    /**
     * Contract for one range's checks. Each check method returns true when the entity passes or
     * when no monitor applies. Closing a handler publishes its violating relationships and closes
     * its writers and monitors.
     */
    interface SchemaHandler extends AutoCloseable {
        IndexImporterUpdateListener updateListener();

        boolean hasNodeConstraintChecks();

        boolean checkNodeConstraints(
                long nodeId,
                IntSet labelIds,
                List<StorageProperty> properties,
                Object inputId,
                String source,
                long lineNumber,
                IntFunction<String> propertyNameLookup);

        boolean checkNonEndpointRelationshipConstraints(
                long start,
                int type,
                long end,
                List<StorageProperty> properties,
                IntFunction<String> typeNameLookup,
                IntFunction<String> propertyNameLookup);

        boolean checkEndpointRelationshipConstraints(
                long nodeId, MutableRelationships.Relationship relationship, IntFunction<String> typeNameLookup);

        void deleteRelationshipForLowerRange(
                MutableRelationships.Relationship relationship, IntFunction<String> typeNameLookup);

        @Override
        void close() throws IOException;
    }

    /**
     * Inner class, so it shares the outer step's importers, monitor sets, bad collector and shared
     * violation list.
     */
    class SchemaHandlerImpl implements SchemaHandler {
        /**
         * Relationships this range found violating or deleted for a lower range. They are added to
         * the shared list on close, but only if the set is non-empty.
         */
        private final MutableLongSet violatingRelationshipIds = LongSets.mutable.empty();
        private final IndexImporter.Writer labelLookupIndexWriter;
        private final IndexImporter.Writer relationshipTypeLookupIndexWriter;
        private final SchemaMonitor nodeSchemaMonitor;
        private final SchemaMonitor relationshipSchemaMonitor;
        private final SchemaMonitor relationshipEndpointLabelSchemaMonitor;

        /**
         * Opens its own writer on each shared lookup importer and gets a monitor for this range
         * from each of the three monitor sets.
         */
        SchemaHandlerImpl(int rangeIx) {
            this.labelLookupIndexWriter = nodeLookupIndexer.writer(true);
            this.relationshipTypeLookupIndexWriter = relsLookupIndexer.writer(true);
            this.nodeSchemaMonitor = nodeSchemaMonitors.newMonitor(rangeIx);
            this.relationshipSchemaMonitor = relationshipSchemaMonitors.newMonitor(rangeIx);
            this.relationshipEndpointLabelSchemaMonitor = relationshipEndpointLabelSchemaMonitors.newMonitor(rangeIx);
        }

        @Override
        public IndexImporterUpdateListener updateListener() {
            // Each call creates a new listener, but all of them share this handler's two writers
            // and its node and relationship monitors.
            return new IndexImporterUpdateListener(
                    labelLookupIndexWriter,
                    relationshipTypeLookupIndexWriter,
                    nodeSchemaMonitor,
                    relationshipSchemaMonitor);
        }

        @Override
        public boolean hasNodeConstraintChecks() {
            // False only when the node monitor is the NO_MONITOR placeholder.
            return !canSkipChecks(nodeSchemaMonitor);
        }

        @Override
        public boolean checkNodeConstraints(
                long nodeId,
                IntSet labelIds,
                List<StorageProperty> properties,
                Object inputId,
                String source,
                long lineNumber,
                IntFunction<String> propertyNameLookup) {
            if (canSkipChecks(nodeSchemaMonitor)) {
                return true;
            }

            // A mutable holder, because both callbacks below are lambdas that have to mark the
            // node invalid; either one firing makes the method return false.
            var valid = new MutableBoolean(true);
            // Describes the node as newly created with the given properties and label ids. The
            // other token slots are empty, and there are no existing properties.
            var entity = new SchemaMonitor.Entity(
                    inputId,
                    nodeId,
                    properties,
                    List.of(),
                    null,
                    false,
                    EMPTY_INTS,
                    EMPTY_INTS,
                    labelIds,
                    EMPTY_INTS,
                    BatchNodeWorker.propertyKeysToBeDefaulted(
                            importStoresContext.stores(),
                            labelIds,
                            properties,
                            conflictingTypeConstraint -> {
                                // A property-type constraint conflict found while working out the
                                // properties to default counts as a violation. It is reported with
                                // the constraint's description, resolved through the store's token
                                // name lookup.
                                valid.setFalse();
                                badCollector.collectEntityViolatingConstraint(
                                        inputId,
                                        nodeId,
                                        namedProperties(properties, propertyNameLookup),
                                        conflictingTypeConstraint.userDescription(
                                                importStoresContext.stores().tokenNameLookup),
                                        EntityType.NODE,
                                        source,
                                        lineNumber);
                            }),
                    ApplicationMode.CREATE,
                    source,
                    lineNumber);
            // No existing property keys are looked up because the node is new. Violations are
            // reported with the id, source and line of the violating entity, but with this call's
            // property list.
            nodeSchemaMonitor.handle(
                    entity,
                    SchemaMonitor.NO_EXISTING_PROPERTY_KEYS_LOOKUP,
                    (violatingEntity, constraintDescription) -> {
                        valid.setFalse();
                        badCollector.collectEntityViolatingConstraint(
                                violatingEntity.inputId,
                                violatingEntity.entityId,
                                namedProperties(properties, propertyNameLookup),
                                constraintDescription,
                                EntityType.NODE,
                                violatingEntity.sourceDescription,
                                violatingEntity.lineNumber);
                    },
                    SchemaMonitor.EMPTY_UNIQUENESS_UPDATES_LISTENER);
            // True only if neither the type-constraint callback nor the violation visitor fired.
            return valid.booleanValue();
        }

        @Override
        public boolean checkNonEndpointRelationshipConstraints(
                long start,
                int type,
                long end,
                List<StorageProperty> properties,
                IntFunction<String> typeNameLookup,
                IntFunction<String> propertyNameLookup) {
            // Without a relationship monitor, every relationship passes.
            if (canSkipChecks(relationshipSchemaMonitor)) {
                return true;
            }

            // The relationship is built with id -1 and its properties. Whatever the monitor's
            // handle returns is returned here unchanged.
            return relationshipSchemaMonitor.handle(
                    relationship(-1, start, type, end, properties),
                    SchemaMonitor.NO_EXISTING_PROPERTY_KEYS_LOOKUP,
                    relationshipViolationVisitor(type, properties, typeNameLookup, propertyNameLookup),
                    SchemaMonitor.EMPTY_UNIQUENESS_UPDATES_LISTENER);
        }

        @Override
        public boolean checkEndpointRelationshipConstraints(
                long nodeId, MutableRelationships.Relationship relationship, IntFunction<String> typeNameLookup) {
            // Without an endpoint-label monitor, every relationship passes.
            if (canSkipChecks(relationshipEndpointLabelSchemaMonitor)) {
                return true;
            }

            var ownerId = relationship.nodeId();
            var otherId = relationship.otherNodeId();
            // For example, a relationship between nodes 3 and 7 is checked only when called for
            // node 7; the call for node 3 returns true without checking.
            if (nodeId != Math.max(ownerId, otherId)) {
                // Only one end of an edge is validated: the one with the higher node id.
                return true;
            }

            var relationshipId = relationship.id();
            var outgoing = relationship.direction() == RelationshipDirection.OUTGOING;
            // The direction seen from the owner decides which id is start and which is end for the
            // endpoint check, which is given no properties.
            var start = outgoing ? nodeId : otherId;
            var type = relationship.type();
            var end = outgoing ? otherId : nodeId;
            if (!relationshipEndpointLabelSchemaMonitor.handle(
                    relationship(relationshipId, start, type, end, List.of()),
                    SchemaMonitor.NO_EXISTING_PROPERTY_KEYS_LOOKUP,
                    endpointViolationVisitor(type, typeNameLookup),
                    SchemaMonitor.EMPTY_UNIQUENESS_UPDATES_LISTENER)) {
                if (ownerId != otherId) {
                    // Self relationships aren't recorded as violating here
                    violatingRelationshipIds.add(relationshipId);
                }
                // False is returned even for a self relationship that was not added to the set.
                return false;
            }
            return true;
        }

        @Override
        public void deleteRelationshipForLowerRange(
                MutableRelationships.Relationship relationship, IntFunction<String> typeNameLookup) {
            // Any direction other than INCOMING is treated as outgoing from the owner when the
            // start and end are reported.
            var outgoing = relationship.direction() != RelationshipDirection.INCOMING;
            var ownerId = relationship.nodeId();
            var otherId = relationship.otherNodeId();
            // Reports the relationship with a type name from the lookup, null id groups and -1 as
            // line number. Its id is always recorded, self relationships included, so the later
            // deletion pass removes it.
            badCollector.collectBadRelationship(
                    outgoing ? ownerId : otherId,
                    null,
                    typeNameLookup.apply(relationship.type()),
                    outgoing ? otherId : ownerId,
                    null,
                    ownerId,
                    null,
                    -1);
            violatingRelationshipIds.add(relationship.id());
        }

        @Override
        public void close() throws IOException {
            // The first closable adds this range's violating ids to the shared list while holding
            // its monitor; an empty set is never added, so the emptiness check in
            // deleteRelationships stays correct. The lookup writers and the three monitors are
            // closed after that.
            IOUtils.closeAll(
                    () -> {
                        if (!violatingRelationshipIds.isEmpty()) {
                            synchronized (violatingRelationshipIdsPerRange) {
                                violatingRelationshipIdsPerRange.add(violatingRelationshipIds);
                            }
                        }
                    },
                    labelLookupIndexWriter,
                    relationshipTypeLookupIndexWriter,
                    // monitor
                    nodeSchemaMonitor,
                    relationshipSchemaMonitor,
                    relationshipEndpointLabelSchemaMonitor);
        }

        private boolean canSkipChecks(SchemaMonitor schemaMonitor) {
            // An identity check against the placeholder monitor, so any real monitor always runs
            // its checks.
            return schemaMonitor == SchemaMonitor.NO_MONITOR;
        }

        /**
         * Builds a monitor relationship that is applied as a create. The one type id is wrapped in
         * an int set and the other token slots use the shared empty set. The start and end node
         * ids come from the arguments.
         */
        private SchemaMonitor.Relationship relationship(
                long id, long start, int type, long end, List<StorageProperty> storageProperties) {
            return new SchemaMonitor.Relationship(
                    id,
                    storageProperties,
                    List.of(),
                    null,
                    false,
                    EMPTY_INTS,
                    EMPTY_INTS,
                    IntSets.immutable.of(type),
                    EMPTY_INTS,
                    EMPTY_INTS,
                    ApplicationMode.CREATE,
                    start,
                    end,
                    null,
                    null,
                    null,
                    -1);
        }

        private SchemaMonitor.ViolationVisitor relationshipViolationVisitor(
                int type,
                List<StorageProperty> storageProperties,
                IntFunction<String> typeNameLookup,
                IntFunction<String> propertyNameLookup) {
            // Resolves the type name and property names once, when the visitor is built, before
            // the monitor runs.
            return relationshipViolationVisitor(
                    typeNameLookup.apply(type), namedProperties(storageProperties, propertyNameLookup));
        }

        private SchemaMonitor.ViolationVisitor endpointViolationVisitor(int type, IntFunction<String> typeNameLookup) {
            // Endpoint violations are reported with an empty property map, since the endpoint
            // check is given no properties.
            return relationshipViolationVisitor(typeNameLookup.apply(type), Map.of());
        }

        private SchemaMonitor.ViolationVisitor relationshipViolationVisitor(String type, Map<String, Object> properties) {
            // The cast holds because these visitors are only passed to relationship monitors
            // together with entities built by relationship(). The start and end node ids come from
            // that entity.
            return (entity, constraintDescription) -> {
                var relationship = (SchemaMonitor.Relationship) entity;
                badCollector.collectRelationshipViolatingConstraint(
                        properties,
                        constraintDescription,
                        relationship.startNodeId,
                        null,
                        type,
                        relationship.endNodeId,
                        null,
                        entity.sourceDescription,
                        entity.lineNumber);
            };
        }

        /**
         * Maps each property key name to a copy of its value as a plain object. An empty list
         * gives an empty map, and if two keys resolve to the same name, the later one replaces the
         * earlier.
         */
        private Map<String, Object> namedProperties(
                List<StorageProperty> properties, IntFunction<String> propertyNameLookup) {
            var result = new HashMap<String, Object>();
            for (var property : properties) {
                result.put(propertyNameLookup.apply(property.propertyKeyId()), property.value().asObjectCopy());
            }
            return result;
        }
    }
}
