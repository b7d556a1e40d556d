/*
 * Checks that stored nodes and relationships satisfy key, property-existence, property-type,
 * node-label-existence and relationship-endpoint-label constraints. Constraints are registered
 * through add, which sorts them into a node set and a relationship set by schema entity type.
 * validate splits the id range of stores.x1Store into partitions and runs one task per partition,
 * each with its own Readers. Each task checks every node in its range against the node
 * constraints, then walks the node's relationships against the relationship constraints.
 * Violations go to the bad collector, and the failing descriptor goes into a shared concurrent set
 * that is returned. The descriptor sets are read by all tasks at once, so every add must finish
 * before validate starts.
 */
package org.neo4j.internal.blockformat.importer;

import java.io.IOException;
import java.util.Collections;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.function.Function;

import org.eclipse.collections.api.factory.Lists;
import org.eclipse.collections.api.factory.Sets;
import org.eclipse.collections.api.set.MutableSet;
import org.neo4j.batchimport.api.ConstraintsValidator;
import org.neo4j.batchimport.api.input.Collector;
import org.neo4j.common.EntityType;
import org.neo4j.common.TokenNameLookup;
import org.neo4j.graphdb.Direction;
import org.neo4j.internal.blockformat.BlockCachedStoreCursors;
import org.neo4j.internal.blockformat.BlockNodeCursor;
import org.neo4j.internal.blockformat.BlockPropertyCursor;
import org.neo4j.internal.blockformat.BlockRelationshipTraversalCursor;
import org.neo4j.internal.blockformat.BlockStorageReader;
import org.neo4j.internal.blockformat.CursorAccessPatternTracer;
import org.neo4j.internal.blockformat.InternalErrorTracer;
import org.neo4j.internal.blockformat.ParallelUtils;
import org.neo4j.internal.blockformat.Stores;
import org.neo4j.internal.helpers.progress.ProgressListener;
import org.neo4j.internal.kernel.api.exceptions.schema.ConstraintValidationException;
import org.neo4j.internal.schema.ConstraintDescriptor;
import org.neo4j.internal.schema.SchemaDescriptor;
import org.neo4j.internal.schema.constraints.NodeLabelExistenceConstraintDescriptor;
import org.neo4j.internal.schema.constraints.RelationshipEndpointLabelConstraintDescriptor;
import org.neo4j.internal.schema.constraints.TypeConstraintDescriptor;
import org.neo4j.internal.schema.constraints.TypeRepresentation;
import org.neo4j.io.IOUtils;
import org.neo4j.io.pagecache.context.CursorContext;
import org.neo4j.io.pagecache.context.CursorContextFactory;
import org.neo4j.kernel.api.exceptions.schema.NodeLabelExistenceMissingLabelException;
import org.neo4j.kernel.api.exceptions.schema.NodePropertyExistenceException;
import org.neo4j.kernel.api.exceptions.schema.PropertyTypeException;
import org.neo4j.kernel.api.exceptions.schema.RelationshipEndpointLabelMissingLabelException;
import org.neo4j.kernel.api.exceptions.schema.RelationshipPropertyExistenceException;
import org.neo4j.memory.MemoryTracker;
import org.neo4j.storageengine.api.PropertySelection;
import org.neo4j.storageengine.api.RelationshipSelection;
import org.neo4j.storageengine.api.StorageEntityCursor;
import org.neo4j.storageengine.api.cursor.StoreCursors;
import org.neo4j.token.TokenHolders;

public class PartitionedConstraintValidator implements ConstraintsValidator {

    /**
     * Passed to ParallelUtils.partitionIdSpace together with workerCount, as the minimum number of
     * ids in one partition.
     */
    private static final int MIN_PARTITION_SIZE = 100;

    /**
     * Filled only by add and only read while validate's tasks run; adding the same descriptor
     * twice keeps a single entry.
     */
    private final MutableSet<ConstraintDescriptor> nodeDescriptors = Sets.mutable.empty();
    private final MutableSet<ConstraintDescriptor> relationshipDescriptors = Sets.mutable.empty();
    private final Stores stores;
    private final TokenHolders tokenHolders;
    private final CursorContextFactory contextFactory;
    private final MemoryTracker memoryTracker;
    /**
     * Passed to the partitioning step; the number of tasks actually created is the number of
     * boundaries partitionIdSpace returns.
     */
    private final int workerCount;
    /**
     * Receives one user-readable message per violation, and may be called from several partition
     * tasks at the same time.
     */
    private final Collector badCollector;

    public PartitionedConstraintValidator(
            Stores stores,
            TokenHolders tokenHolders,
            CursorContextFactory contextFactory,
            MemoryTracker memoryTracker,
            int workerCount,
            Collector badCollector) {
        this.stores = stores;
        this.tokenHolders = tokenHolders;
        this.contextFactory = contextFactory;
        this.memoryTracker = memoryTracker;
        this.workerCount = workerCount;
        this.badCollector = badCollector;
    }

    @Override
    public boolean add(ConstraintDescriptor descriptor) {
        // Only these five kinds are validated here; any other descriptor is rejected with false
        // and stored nowhere, so the caller knows this validator will not check it.
        if (!(descriptor.isKeyConstraint()
                || descriptor.isPropertyTypeConstraint()
                || descriptor.isPropertyExistenceConstraint()
                || descriptor.isRelationshipEndpointLabelConstraint()
                || descriptor.isNodeLabelExistenceConstraint())) {
            return false;
        }
        // Every schema whose entity type is not NODE is treated as a relationship schema.
        if (descriptor.schema().entityType() == EntityType.NODE) {
            nodeDescriptors.add(descriptor);
        } else {
            relationshipDescriptors.add(descriptor);
        }
        return true;
    }

    @Override
    public Set<ConstraintDescriptor> validate(ProgressListener validationProgress) throws IOException {
        // With nothing registered, no stores are scanned and no tasks are started.
        if (nodeDescriptors.isEmpty() && relationshipDescriptors.isEmpty()) {
            return Collections.emptySet();
        }

        var partitions = Lists.mutable.<Callable<Void>>empty();
        // Many tasks add to this set at once, so it needs a concurrent type; a descriptor that
        // fails on many entities is still stored only once.
        var failedDescriptors = new CopyOnWriteArraySet<ConstraintDescriptor>();
        // The partitions cover node ids from 0 up to the store's high id, and each boundary's
        // fromId and toId bound one task's scan.
        for (var partitionBoundary : ParallelUtils.partitionIdSpace(
                stores.x1Store.getHighId(), workerCount, MIN_PARTITION_SIZE)) {
            // Each task builds and closes its own cursors and its own thread-local progress
            // reporter, so no cursor is shared between threads.
            partitions.add(() -> {
                try (var readers = Readers.create(stores, tokenHolders, contextFactory, memoryTracker);
                        var localProgress = validationProgress.threadLocalReporter()) {
                    readers.nodeCursor.scanRange(partitionBoundary.fromId(), partitionBoundary.toId());

                    while (readers.nodeCursor.next()) {
                        // Node checks run before the relationship walk, and both use the node
                        // cursor's current position, so the cursor must not advance between the
                        // two calls.
                        validateNodeConstraints(readers.nodeCursor, readers.propertyCursor, localProgress, failedDescriptors);
                        validateRelationship(readers.nodeCursor, readers.relCursor, readers.propertyCursor, localProgress, failedDescriptors);
                    }
                }
                return null;
            });
        }

        // The returned set is a read-only view of failedDescriptors, so callers cannot add to or
        // remove from it.
        ParallelUtils.runAllTasks("EntitiesConstraintValidation", partitions);
        return Collections.unmodifiableSet(failedDescriptors);
    }

    /**
     * Holds one task's reading resources: a cursor context, store cursors, and a storage reader
     * with its node, relationship-traversal and property cursors, all allocated on that same
     * context and those same store cursors.
     */
    private record Readers(
            StoreCursors storeCursors,
            BlockStorageReader storageReader,
            BlockNodeCursor nodeCursor,
            BlockRelationshipTraversalCursor relCursor,
            BlockPropertyCursor propertyCursor,
            CursorContext cursorContext)
            implements AutoCloseable {

        private static Readers create(
                Stores stores,
                TokenHolders tokenHolders,
                CursorContextFactory contextFactory,
                MemoryTracker memoryTracker) {
            // Each task gets its own cursor context, so page-cache tracing stays separate per
            // thread.
            var cursorContext = contextFactory.create("PartitionedConstraintValidatorContext");
            var storeCursors = new BlockCachedStoreCursors(stores, cursorContext);
            var storageReader = new BlockStorageReader(
                    stores,
                    InternalErrorTracer.NO_TRACER,
                    CursorAccessPatternTracer.NO_TRACING,
                    tokenHolders,
                    contextFactory);
            return new Readers(
                    storeCursors,
                    storageReader,
                    storageReader.allocateNodeCursor(cursorContext, storeCursors, memoryTracker),
                    storageReader.allocateRelationshipTraversalCursor(cursorContext, storeCursors, memoryTracker),
                    storageReader.allocatePropertyCursor(cursorContext, storeCursors, memoryTracker),
                    cursorContext);
        }

        @Override
        public void close() throws Exception {
            // The three cursors are closed before the reader and store cursors they were allocated
            // from, in the reverse of their allocation order.
            IOUtils.closeAll(propertyCursor, relCursor, nodeCursor, storageReader, storeCursors, cursorContext);
        }
    }

    /**
     * Reads the node's labels once and, for each node constraint whose schema labels are all on
     * the node, runs every check that fits the descriptor's kind. One descriptor can trigger more
     * than one check, since a key constraint also goes through the existence check. Progress moves
     * by one per node in the finally block, even when a check throws.
     */
    private void validateNodeConstraints(
            BlockNodeCursor nodeCursor,
            BlockPropertyCursor propertyCursor,
            ProgressListener validationProgress,
            Set<ConstraintDescriptor> failedDescriptors) {
        if (nodeDescriptors.isEmpty()) {
            return;
        }

        try {
            var nodeLabels = nodeCursor.labels();
            for (var descriptor : nodeDescriptors) {
                var schema = descriptor.schema();
                if (applies(nodeLabels, schema.getEntityTokenIds())) {
                    if (descriptor.isPropertyTypeConstraint()) {
                        validatePropertyType(
                                        tokenHolders,
                                        nodeCursor,
                                        propertyCursor,
                                        descriptor.asPropertyTypeConstraint(),
                                        schema.getPropertyIds())
                                .ifPresent(ex -> reportFailure(descriptor, EntityType.NODE, ex, failedDescriptors));
                    }
                    // Key constraints need all their properties to be present, so they share the
                    // existence check with plain existence constraints.
                    if (descriptor.isPropertyExistenceConstraint() || descriptor.isKeyConstraint()) {
                        validateExistence(
                                        nodeCursor,
                                        propertyCursor,
                                        schema.asLabelSchemaDescriptor(),
                                        (typeSchema) -> NodePropertyExistenceException.propertyPresenceViolation(
                                                typeSchema,
                                                tokenHolders,
                                                descriptor,
                                                ConstraintValidationException.Phase.VERIFICATION,
                                                nodeCursor.entityReference()))
                                .ifPresent(ex -> reportFailure(descriptor, EntityType.NODE, ex, failedDescriptors));
                    }
                    // applies has already confirmed the node carries the schema label, which is
                    // the precondition asserted inside validateNodeLabelExistence.
                    if (descriptor instanceof NodeLabelExistenceConstraintDescriptor desc) {
                        validateNodeLabelExistence(tokenHolders.lookupWithIds(), nodeCursor, desc)
                                .ifPresent(ex -> reportFailure(descriptor, EntityType.NODE, ex, failedDescriptors));
                    }
                }
            }
        } finally {
            validationProgress.add(1);
        }
    }

    /**
     * Walks every relationship of the current node in both directions, so a relationship between
     * two different nodes is visited once from each endpoint. Progress moves by one per visit in
     * the finally block, so such a relationship adds two to the count.
     */
    private void validateRelationship(
            BlockNodeCursor nodeCursor,
            BlockRelationshipTraversalCursor relCursor,
            BlockPropertyCursor propertyCursor,
            ProgressListener validationProgress,
            Set<ConstraintDescriptor> failedDescriptors) {
        if (relationshipDescriptors.isEmpty()) {
            return;
        }

        // Repositions relCursor on the current node's relationships; the node cursor is not moved,
        // so it still points at the endpoint being visited.
        nodeCursor.relationships(relCursor, RelationshipSelection.ALL_RELATIONSHIPS);
        while (relCursor.next()) {
            try {
                var relType = relCursor.type();
                var relDirection = relCursor.currentDirection();
                for (var descriptor : relationshipDescriptors) {
                    var schema = descriptor.schema();
                    // A relationship schema is matched on its single relationship type id; no
                    // other token comparison is done.
                    if (relType == schema.getRelTypeId()) {
                        if (descriptor instanceof RelationshipEndpointLabelConstraintDescriptor desc) {
                            // Runs on every visit, but the helper only acts when the current node
                            // is the endpoint the constraint names, so each relationship is judged
                            // once.
                            validateRelationshipEndpointLabel(tokenHolders, relCursor, nodeCursor, desc)
                                    .ifPresent(ex -> reportFailure(descriptor, EntityType.RELATIONSHIP, ex, failedDescriptors));
                        }

                        // Property constraints are checked only once per relationship, from its outgoing side
                        if (relDirection.matches(Direction.OUTGOING)) {
                            if (descriptor.isPropertyTypeConstraint()) {
                                validatePropertyType(
                                                tokenHolders,
                                                relCursor,
                                                propertyCursor,
                                                descriptor.asPropertyTypeConstraint(),
                                                schema.getPropertyIds())
                                        .ifPresent(ex -> reportFailure(descriptor, EntityType.RELATIONSHIP, ex, failedDescriptors));
                            }
                            if (descriptor.isPropertyExistenceConstraint() || descriptor.isKeyConstraint()) {
                                validateExistence(
                                                relCursor,
                                                propertyCursor,
                                                schema.asRelationshipTypeSchemaDescriptor(),
                                                (typeSchema) -> RelationshipPropertyExistenceException.propertyPresenceViolation(
                                                        typeSchema,
                                                        tokenHolders,
                                                        descriptor,
                                                        ConstraintValidationException.Phase.VERIFICATION,
                                                        relCursor.entityReference()))
                                        .ifPresent(ex -> reportFailure(descriptor, EntityType.RELATIONSHIP, ex, failedDescriptors));
                            }
                        }
                    }
                }
            } finally {
                validationProgress.add(1);
            }
        }
    }

    /**
     * Every violation is reported to the collector, but the descriptor is kept only once in the
     * failed set, however many entities break it.
     */
    private void reportFailure(
            ConstraintDescriptor descriptor,
            EntityType entityType,
            ConstraintValidationException error,
            Set<ConstraintDescriptor> failedDescriptors) {
        badCollector.collectSchemaCommandFailure(entityType, error.getUserMessage(tokenHolders));
        failedDescriptors.add(descriptor);
    }

    /**
     * Counts how many times each schema token appears among the labels and requires the total to
     * equal the number of schema tokens. Example: labels [3, 5] and schema [5] give 1 == 1, true;
     * schema [5, 7] gives 1 != 2, false. An empty schema gives 0 == 0, so it matches every entity.
     */
    private static boolean applies(int[] labelTokens, int[] schemaTokens) {
        int matched = 0;
        for (int schemaToken : schemaTokens) {
            for (int entityToken : labelTokens) {
                if (schemaToken == entityToken) {
                    matched++;
                }
            }
        }
        return matched == schemaTokens.length;
    }

    /**
     * Selects only the required keys and counts down once for each property the cursor returns, so
     * the count reaches zero only when all of them are present. Example: required keys [2, 4] on
     * an entity that has only key 2 leave 1, so errorBuilder produces the entity-specific
     * exception.
     */
    private static <SCHEMA extends SchemaDescriptor> Optional<ConstraintValidationException> validateExistence(
            StorageEntityCursor entityCursor,
            BlockPropertyCursor propertyCursor,
            SCHEMA descriptor,
            Function<SCHEMA, ConstraintValidationException> errorBuilder) {
        var propertyKeyIds = descriptor.getPropertyIds();
        entityCursor.properties(propertyCursor, PropertySelection.onlyKeysSelection(propertyKeyIds));
        // Every required property found is counted off; any left over means one is missing
        int numProperties = propertyKeyIds.length;
        while (propertyCursor.next()) {
            numProperties--;
        }
        return numProperties == 0 ? Optional.empty() : Optional.of(errorBuilder.apply(descriptor));
    }

    /**
     * Only the first property the selection returns is checked against the constraint's type. An
     * entity without the property passes here, since presence is left to the existence check.
     */
    private static Optional<ConstraintValidationException> validatePropertyType(
            TokenHolders tokenHolders,
            StorageEntityCursor entityCursor,
            BlockPropertyCursor propertyCursor,
            TypeConstraintDescriptor typeConstraint,
            int... propertyKeyIds) {
        entityCursor.properties(propertyCursor, PropertySelection.selection(propertyKeyIds));
        if (propertyCursor.next()) {
            if (TypeRepresentation.disallows(typeConstraint.propertyType(), propertyCursor.propertyValue())) {
                return Optional.of(PropertyTypeException.propertyTypeVerificationFailed(
                        typeConstraint, entityCursor.entityReference(), tokenHolders, propertyCursor.propertyValue()));
            }
        }
        return Optional.empty();
    }

    private static Optional<ConstraintValidationException> validateNodeLabelExistence(
            TokenNameLookup tokenNameLookup,
            BlockNodeCursor nodeCursor,
            NodeLabelExistenceConstraintDescriptor descriptor) {
        // Callers reach this only after applies matched the schema label, so the node is expected
        // to carry it.
        assert nodeCursor.hasLabel(descriptor.schemaLabelId());

        if (!nodeCursor.hasLabel(descriptor.requiredLabelId())) {
            return Optional.of(NodeLabelExistenceMissingLabelException.tokenPresenceVerificationFailed(
                    descriptor,
                    ConstraintValidationException.Phase.VERIFICATION,
                    nodeCursor.entityReference(),
                    tokenNameLookup));
        }
        return Optional.empty();
    }

    /**
     * Judges only the visit where the current node is the constrained endpoint; on other visits it
     * returns empty and leaves the check to the visit from that endpoint.
     */
    private static Optional<ConstraintValidationException> validateRelationshipEndpointLabel(
            TokenNameLookup tokenNameLookup,
            BlockRelationshipTraversalCursor relCursor,
            BlockNodeCursor nodeCursor,
            RelationshipEndpointLabelConstraintDescriptor descriptor) {
        // A START endpoint is the current node when the relationship is traversed as outgoing, and
        // an END endpoint when it is traversed as incoming.
        var targetedDirection =
                switch (descriptor.endpointType()) {
                    case START -> Direction.OUTGOING;
                    case END -> Direction.INCOMING;
                };

        if (relCursor.currentDirection().matches(targetedDirection)) {
            if (!nodeCursor.hasLabel(descriptor.endpointLabelId())) {
                // The error carries both the relationship id and the id of the endpoint node that
                // lacks the label.
                return Optional.of(RelationshipEndpointLabelMissingLabelException.endpointLabelPresenceVerificationFailed(
                        descriptor,
                        ConstraintValidationException.Phase.VERIFICATION,
                        relCursor.entityReference(),
                        nodeCursor.entityReference(),
                        tokenNameLookup));
            }
        }
        return Optional.empty();
    }
}
