/*
 * Cross-checks relationship data during a store scan by hashing each relationship as seen from
 * each of its ends into per-node-range accumulators, then rescanning only the ranges whose
 * accumulators disagree. While visiting, every relationship adds to an outgoing or incoming slot,
 * and mapped relationships also add to a slot that is compared with the entries read from the
 * relationship ID map store. Each scanning thread gets its own partition of hashes through
 * instantiateThreadLocalResource, and the visit methods reach it through the visitor context.
 * check() must run after all visiting is done: it merges the partitions, finds ranges whose slot
 * pairs differ, and walks those nodes with traversal cursors to log the exact relationships at
 * fault.
 */
package org.neo4j.internal.blockformat.consistency;

import static java.lang.Math.min;
import static org.neo4j.storageengine.api.RelationshipSelection.ALL_RELATIONSHIPS;
import static org.neo4j.storageengine.api.RelationshipSelection.selection;

import java.util.List;
import java.util.Objects;

import org.eclipse.collections.api.map.primitive.IntObjectMap;
import org.eclipse.collections.api.set.primitive.MutableLongSet;
import org.eclipse.collections.api.tuple.primitive.IntObjectPair;
import org.eclipse.collections.impl.factory.primitive.LongSets;
import org.neo4j.graphdb.Direction;
import org.neo4j.hashing.HashFunction;
import org.neo4j.internal.blockformat.BlockByteBuffer;
import org.neo4j.internal.blockformat.BlockCachedStoreCursors;
import org.neo4j.internal.blockformat.BlockRelationshipTraversalCursor;
import org.neo4j.internal.blockformat.CursorAccessPatternTracer;
import org.neo4j.internal.blockformat.RelationshipId;
import org.neo4j.internal.blockformat.RelationshipIdMapRecord;
import org.neo4j.internal.blockformat.consistency.BlockConsistencyChecker.Context;
import org.neo4j.internal.blockformat.consistency.BlockConsistencyChecker.ContextTag;
import org.neo4j.internal.blockformat.consistency.BlockConsistencyChecker.EntityType;
import org.neo4j.internal.blockformat.consistency.BlockConsistencyChecker.InconsistencyType;
import org.neo4j.internal.blockformat.consistency.BlockConsistencyChecker.SimpleStatistics.Map;
import org.neo4j.internal.blockformat.consistency.BlockConsistencyChecker.TokenType;
import org.neo4j.internal.blockformat.consistency.StoreReader.VisitorContext;
import org.neo4j.io.pagecache.context.CursorContext;
import org.neo4j.storageengine.api.RelationshipDirection;
import org.neo4j.storageengine.api.RelationshipSelection;
import org.neo4j.storageengine.api.cursor.StoreCursors;
import org.neo4j.values.storable.Value;

/**
 * Check graph data consistency. This includes comparing undirected relationships:
 *  - verify that when going though the relationships from each side of the same relationship, they have the same id, type and properties.
 *  - verify that the undirected relationships are consistent with relationships that are mapped from a relationshipId to a pair (startNode, endNode).
 */
class GraphDataConsistencyChecker implements StoreReader.Visitor {
    /**
     * Tag under which check() creates its cursor context for the targeted rescan.
     */
    private static final ContextTag TAG = ContextTag.GRAPH_CHECKER;
    /**
     * Estimated bytes per remembered report, 16 in total, used to turn the memory budget into a
     * count of relationship ids check() may remember.
     */
    private static final int MAX_NBR_NON_DUPLICATE_REPORTS_ENTRY_SIZE = Long.BYTES // long relationshipId
                                                                        + Long.BYTES; // long hashValue
    /**
     * Upper bound passed to Hashes.numRanges, so a huge budget still cannot create more ranges
     * than this.
     */
    private static final int MAX_NBR_HASH_RANGES = 100000;
    /**
     * One RelationshipIdHashes per partition; they are filled concurrently by thread-local clients
     * and combined by merged() in check().
     */
    private final PartitionedHashes<RelationshipIdHashes> relHashes;
    private final Context context;
    /**
     * Caps the size of the set check() uses to avoid reporting the same relationship twice.
     */
    private final long maxNbrDuplicateReports;

    /**
     * Worked example for a 1,000,000 byte budget: 0.2 * 1,000,000 / 16 = 12,500, capped to 10,000
     * reports, leaving 1,000,000 - 160,000 = 840,000 bytes for hashes. A 100,000 byte budget gives
     * 1,250 reports and 80,000 bytes for hashes. The double from min is truncated by the cast.
     */
    GraphDataConsistencyChecker(Context context, long maxMemoryPerChecker) {
        this.context = context;

        // The following is a way to distribute the available resources to optimize the checking performance
        // for unknown dataset sizes. We have one set of hashes for the relationships, and another only for
        // the mapped relationships (Relationship ID Map Store).
        // A duplicated hash is not necessarily a problem (duplicate relationships are actually allowed), and it
        // is also entirely possible that there is a hash "collision" without having errors to report. We want to
        // avoid allocating more memory than needed to report duplicates, so roughly 20% of the memory is used
        // for duplicate reports, capped at 1e4 entries.
        maxNbrDuplicateReports = (long) min(1e4, 0.2 * maxMemoryPerChecker / MAX_NBR_NON_DUPLICATE_REPORTS_ENTRY_SIZE);

        // When all resources used for the hash ranges, any remaining memory is still available for reporting
        long maxMemoryForHashes = maxMemoryPerChecker - maxNbrDuplicateReports * MAX_NBR_NON_DUPLICATE_REPORTS_ENTRY_SIZE;

        // For every range a single allocation is done for each hash type (4). Taking the available memory
        // and dividing it on the four hash types to correctly decide the number of ranges that we can handle,
        // while still capping at some max value. Instead of using the available memory directly, we use it
        // to limit the maximum number of ranges.
        final int numRanges = Hashes.numRanges(
                MAX_NBR_HASH_RANGES, RelationshipIdHashes.NUM_TYPES, context.numberOfThreads, maxMemoryForHashes);

        // Every partition is built with the same high id and numRanges, so range indices mean the
        // same node ids in every partition and can be merged.
        relHashes = new PartitionedHashes<>(
                () -> new RelationshipIdHashes(context.x1HighId, numRanges), context.numberOfThreads);
    }

    /**
     * Each thread gets a hash client on its own partition of the hashes.
     */
    @Override
    public RelationshipIdHashes.RelationshipIdHashesClient instantiateThreadLocalResource(
            CursorContext cursorContext,
            StoreCursors storeCursors,
            StoreReader.Visitor.Stage stage,
            long fromNodeId,
            long toNodeId) {
        // Stage and node range are ignored. The returned client is the object that the visit
        // methods later fetch with threadLocalResource(this) and cast, so the two must stay of the
        // same type.
        return relHashes.nextPartition().newClient();
    }

    /**
     * Start of a node's relationship chain
     *
     * @param nodeId the node id
     * @param labels the labels of the node
     * @param rawPropertyValues the property values as raw bytes
     * @param propertyValues the property values
     * @param visitorContext the visitor context
     */
    @Override
    public void visitNodeBefore(
            long nodeId,
            int[] labels,
            List<IntObjectPair<BlockByteBuffer>> rawPropertyValues,
            IntObjectMap<Value> propertyValues,
            VisitorContext visitorContext) {
        // Nothing
    }

    /**
     * Visitor method for each relationship in the relationship chain of a node.
     *
     * @param nodeId the node id of the node being visited
     * @param relationshipId the relationship id of a relationship being visited
     * @param type the type token id of the relationship
     * @param otherNode the other node in the relationship
     * @param direction the direction of the relationship still represents the property ownership
     *                              (OUTGOING for source node, INCOMING for target node)
     * @param sourceNode source node of the relationship
     * @param targetNode target node of the relationship
     * @param rawPropertyValues the property values as raw bytes
     * @param propertyValues the property values
     * @param visitorContext the visitor context
     */
    @Override
    public void visitRelationship(
            long nodeId,
            long relationshipId,
            int type,
            long otherNode,
            RelationshipDirection direction,
            long sourceNode,
            long targetNode,
            List<IntObjectPair<BlockByteBuffer>> rawPropertyValues,
            IntObjectMap<Value> propertyValues,
            VisitorContext visitorContext) {

        // Hash the properties together with the relationship, and check local relationship IDs against the
        // relationship data.
        final var hashedProps = hashProperties(rawPropertyValues);

        // This cast relies on instantiateThreadLocalResource having produced a
        // RelationshipIdHashesClient for this visitor on the current thread.
        final var hashClient =
                (RelationshipIdHashes.RelationshipIdHashesClient) visitorContext.threadLocalResource(this);
        // Every relationship is hashed, mapped or not, and this call also logs endpoints at or
        // above the node high id.
        buildRelationshipHashes(
                relationshipId,
                sourceNode,
                type,
                targetNode,
                direction,
                hashedProps,
                visitorContext.inconsistencies(),
                hashClient);
        // Local (non-mapped) ids carry their owning node, direction and type inside the id, so
        // they can be checked against the visited data without any other lookup.
        if (!RelationshipId.isMapped(relationshipId)) {
            final var decoded = RelationshipId.LocalScheme.decode(relationshipId);
            // The owning node decoded from the id is compared with the source for an outgoing
            // encoding and with the target otherwise. For example, an outgoing id decoding to node
            // 7 requires sourceNode == 7.
            final var owningNodeId = decoded.nodeId(relationshipId);
            // Either a wrong owning node or a decoded type that differs from the visited type is
            // logged as one relationship inconsistency.
            final var matchesOwningNodeId = decoded.isOutgoing() ? sourceNode == owningNodeId : targetNode == owningNodeId;
            // The message shows the visited nodeId, type and otherNode next to the relationship
            // id, not the decoded values.
            if (!matchesOwningNodeId || decoded.type(relationshipId) != type)
                context.logError(
                        visitorContext.inconsistencies().get(InconsistencyType.RELATIONSHIP),
                        "The relationship ID %s has mismatching data w/ its actual data nodeId:%d, type:%d and otherNodeId:%d",
                        EntityType.RELATIONSHIP.withId(relationshipId),
                        nodeId,
                        type,
                        otherNode);
        }
    }

    /**
     * Visitor method for a mapped relationship
     *
     * @param relationshipId the relationship id of the mapped relationship
     * @param type the type token id of the relationship reference
     * @param sourceNode the source node of the referenced relationship
     * @param targetNode the target node of the referenced relationship
     * @param visitorContext the visitor context
     */
    @Override
    public void visitMappedRelationship(
            long relationshipId, int type, long sourceNode, long targetNode, VisitorContext visitorContext) {
        // Same thread-local client as in visitRelationship, so map store entries and chain data
        // land in the same partition as that thread's other updates.
        final var hashClient =
                (RelationshipIdHashes.RelationshipIdHashesClient) visitorContext.threadLocalResource(this);
        // Adds the map store entry to the MAPPED_STORE slot, which check() compares against the
        // MAPPED_RELS contributions made while visiting chains.
        hashClient.updateMappedHashes(relationshipId, type, sourceNode, targetNode);
    }

    private long hashProperties(List<IntObjectPair<BlockByteBuffer>> rawProperties) {
        // The seed is fixed, so relationships with an empty property list all get
        // finalise(Long.MIN_VALUE) as their property hash.
        long currentHash = Long.MIN_VALUE;
        final var hashFunction = HashFunction.incrementalXXH64();
        // The hash is incremental, so property order matters: both ends of a relationship must
        // list their properties in the same order to produce equal hashes.
        for (var property : rawProperties)
            currentHash = hashProperty(hashFunction, currentHash, property.getOne(), property.getTwo());

        return hashFunction.finalise(currentHash);
    }

    private long hashProperty(HashFunction hash, long currentHash, int key, BlockByteBuffer buffer) {
        // The key is mixed in before the value bytes, so equal bytes stored under different keys
        // still hash differently.
        currentHash = hash.update(currentHash, key);
        int i = buffer.position();
        // Absolute reads from position to limit, with a strict bound. For example, with position 0
        // and limit 20, longLimit is 12: longs at 0 and 8 are hashed and bytes 16 to 19 form the
        // tail. With limit 16, only the long at 0 is hashed and bytes 8 to 15 become the tail.
        final int longLimit = buffer.limit() - Long.BYTES;
        for (; i < longLimit; i += Long.BYTES) currentHash = hash.update(currentHash, buffer.getLong(i));

        // The remaining bytes are packed into one last long
        if (i < buffer.limit()) {
            // Tail bytes are shifted in one at a time, so the first remaining byte ends up in the
            // highest occupied byte of lastLong.
            long lastLong = 0;
            while (i < buffer.limit()) {
                lastLong <<= Byte.SIZE;
                lastLong |= buffer.get(i++) & 0xFFL;
            }

            // The tail is hashed only when bytes are left over, so a buffer that fully consumes
            // the loop adds no extra update.
            currentHash = hash.update(currentHash, lastLong);
        }

        return currentHash;
    }

    /**
     * Must only be called after every thread has finished visiting, because the partitions are
     * merged here and later updates would be missed.
     */
    void check() {
        // Reduce the per-thread hashes to one single instance.
        var relHashes = this.relHashes.merged();

        // The report map and both traversal cursors share one cursor context and store cursors,
        // and all of them are closed when the scan ends.
        try (var inconsistencies = new Map(context.summary);
                var cursorContext = context.createCursorContextFor(TAG);
                var cursors = new BlockCachedStoreCursors(context.stores, cursorContext);
                var cursor = new BlockRelationshipTraversalCursor(
                        context.stores, CursorAccessPatternTracer.NO_TRACING, cursorContext, cursors, context.memoryTracker);
                var otherCursor = new BlockRelationshipTraversalCursor(
                        context.stores, CursorAccessPatternTracer.NO_TRACING, cursorContext, cursors, context.memoryTracker)) {
            // Keeps track of the relationships already reported as inconsistent, to avoid reporting them again
            final MutableLongSet inconsistentRelationships = LongSets.mutable.empty();

            // Node high id used to stop the scan of the last range from going past existing nodes.
            final var highId = context.x1HighId;
            // One record instance is reused for every map store read in the loop.
            final var mappedRecord = new RelationshipIdMapRecord();
            // Ranges are handled in order. For each, the two slot pairs decide which of the two
            // checks the rescan runs.
            for (int i = 0; i < relHashes.numRanges; i++) {
                final var relHashesMatch = relHashes.relationshipsHashesMatch(i);
                final var mappedHashesMatch = relHashes.mappedHashesMatch(i);
                // Ranges where both comparisons agree are skipped without touching any node.
                if (relHashesMatch && mappedHashesMatch) continue;

                // We've come to a point where a range of node relationships need to be investigated one by one,
                // because these specific ranges are suspected to contain some inconsistent relationships. For
                // every node in this range we're loading all its relationships, one node at a time.
                final var inconsistenciesBefore = inconsistencies.reportedInconsistencies();
                // Bounds of the node id range that produced the mismatching hashes.
                final long startIdInclusive = relHashes.rangeStartId(i);
                final long endIdExclusive = relHashes.rangeEndId(i);
                // Cancellation is checked for each node, and the highId bound keeps the final,
                // possibly partial range within existing nodes.
                for (var id = startIdInclusive; !context.cancelled() && id < endIdExclusive && id < highId; id++) {
                    try {
                        // A node the cursor cannot be positioned on is skipped without a report.
                        cursor.init(id, -1, ALL_RELATIONSHIPS);
                    } catch (Exception e) { // unable to position the cursor, skip this node
                        continue;
                    }

                    // Loop through all relationships, one at a time
                    try {
                        // Visits each relationship of the node from this node's side.
                        while (cursor.next()) {
                            final var otherSide = cursor.neighbourNodeReference();
                            final var relId = cursor.currentRelationshipId();
                            boolean inconsistent = false;
                            // Skips relationships already reported, for example from their other
                            // endpoint earlier in the scan.
                            if (inconsistentRelationships.contains(relId)) continue;

                            // Loops are never hashed into the outgoing and incoming slots, so they
                            // have nothing to cross-check here.
                            if (!relHashesMatch && cursor.currentDirection() != RelationshipDirection.LOOP) {
                                // Find the matching relationship record for the other side of this relationship
                                // but only if the range of the other side has mismatching hashes as well.
                                if (!relHashes.relationshipsHashesMatch(relHashes.rangeIndex(otherSide))) {
                                    // Reverse type / direction
                                    final var selection = selection(
                                            cursor.type(),
                                            cursor.currentDirection() == RelationshipDirection.OUTGOING ? Direction.INCOMING : Direction.OUTGOING);
                                    // The first lookup narrows the search to the same type in the
                                    // reversed direction. If that fails, every relationship of the
                                    // other node is searched.
                                    // When neither finds it, the reset otherCursor has no
                                    // relationship, which checkRelationshipsMatch takes as a
                                    // missing counterpart.
                                    if (!findRelationship(otherCursor, otherSide, relId, selection)
                                            && !findRelationship(otherCursor, otherSide, relId, ALL_RELATIONSHIPS))
                                        otherCursor.reset();
                                    inconsistent = !checkRelationshipsMatch(cursor, otherCursor, inconsistencies);
                                }
                            }

                            // The map store is consulted only for mapped ids and only when its
                            // range's mapped hashes differ. If the read returns false, no mapped
                            // check is made.
                            if (!mappedHashesMatch && RelationshipId.isMapped(relId) && context.stores.relationshipIdMapStore.read(cursors, mappedRecord, relId)) {
                                // OR-ing keeps a failure already found by the two-sided
                                // comparison.
                                inconsistent |= !checkMappedRelationshipMatch(cursor, mappedRecord, inconsistencies);
                            }

                            // Once the set reaches maxNbrDuplicateReports, new inconsistent ids
                            // are no longer remembered and may be reported again from their other
                            // endpoint.
                            if (inconsistent && inconsistentRelationships.size() < maxNbrDuplicateReports)
                                inconsistentRelationships.add(relId);
                        }
                    } catch (RuntimeException e) {
                        // A failure while traversing a node is reported for that node, and the
                        // scan carries on with the next id.
                        context.logError(
                                inconsistencies.get(InconsistencyType.RELATIONSHIP),
                                "Unable to read relationships on node %d: %s",
                                id,
                                e);
                    }
                }

                // At this stage no relationship inconsistency of any kind was found in the closer scan,
                // even though the hashes did not match, which we ultimately want to report.
                // Point out the range and hope that the log helps in debugging the underlying problems.
                if (inconsistenciesBefore == inconsistencies.reportedInconsistencies()) {
                    // No new report in this range despite the mismatch, so the range itself is
                    // logged for the mapped comparison that failed.
                    if (!mappedHashesMatch)
                        context.logError(
                                inconsistencies.get(InconsistencyType.RELATIONSHIP),
                                "Detected a mapped relationship inconsistency (hash mismatch) in node range [%s,%s] but did not find the exact location in a closer scan.",
                                startIdInclusive,
                                endIdExclusive);
                    // Same range-level fallback for the outgoing and incoming comparison. Both
                    // messages are logged when both pairs differed.
                    if (!relHashesMatch)
                        context.logError(
                                inconsistencies.get(InconsistencyType.RELATIONSHIP),
                                "Detected a relationship inconsistency (hash mismatch) in node range [%s,%s] but did not find the exact location in a closer scan.",
                                startIdInclusive,
                                endIdExclusive);
                }
            }
        }
    }

    /**
     * Returns true only when a relationship with the requested id is reached, leaving otherCursor
     * on it. False covers both a failed init and an exhausted traversal.
     */
    private static boolean findRelationship(
            BlockRelationshipTraversalCursor otherCursor, long node, long id, RelationshipSelection selection) {
        try {
            otherCursor.init(node, id, selection);
        } catch (Exception e) { // unable to position the cursor
            return false;
        }

        while (otherCursor.next()) {
            // The traversal is ended as soon as the id matches, so the cursor stays on that
            // relationship for the caller.
            if (otherCursor.entityReference() == id) return true;
        }
        return false;
    }

    /**
     * Checks run in order: missing map data, then an id beyond the map store high id, then the
     * type and node fields. The first failure found is logged and returned.
     */
    private boolean checkMappedRelationshipMatch(
            BlockRelationshipTraversalCursor cursor,
            RelationshipIdMapRecord mappedRecord,
            Map inconsistencies) {
        if (!mappedRecord.inUse()) {
            context.logError(
                    inconsistencies.get(InconsistencyType.RELATIONSHIP),
                    "The mapped relationship (%s)-[%s:%s]->(%s) has no mapped data.",
                    cursor.sourceNodeReference(),
                    cursor.currentRelationshipId(),
                    cursor.type(),
                    cursor.targetNodeReference());
            // A missing map entry stops further comparison, because the record fields would not
            // describe this relationship.
            return false;
        } else if (cursor.currentRelationshipId() >= context.stores.relationshipIdMapStore.getHighId()) {
            // The id is compared with the map store's own high id, not the node high id.
            context.logError(
                    inconsistencies.get(InconsistencyType.RELATIONSHIP),
                    "The %s has mapped data outside the graph (above high id %s)",
                    EntityType.RELATIONSHIP.withId(cursor.currentRelationshipId()),
                    context.stores.relationshipIdMapStore.getHighId());
            return false;
        }

        // Type, source and target must all equal the map record. Any single difference counts as a
        // mismatch.
        final var mismatch =
                cursor.type() != mappedRecord.relationshipType()
                || cursor.sourceNodeReference() != mappedRecord.sourceNode()
                || cursor.targetNodeReference() != mappedRecord.targetNode();
        if (mismatch)
            context.logError(
                    inconsistencies.get(InconsistencyType.RELATIONSHIP),
                    "The %s %s from `%s` to `%s` of `%s` does not match the mapped data, `%s` to `%s` of `%s`",
                    cursor.currentDirection() == RelationshipDirection.OUTGOING ? "incoming" : "outgoing",
                    EntityType.RELATIONSHIP.withId(cursor.currentRelationshipId()),
                    EntityType.NODE.x1WithId(cursor.sourceNodeReference()),
                    EntityType.NODE.x1WithId(cursor.targetNodeReference()),
                    context.token(TokenType.RELATIONSHIP_TYPE, cursor.currentType()),
                    EntityType.NODE.x1WithId(mappedRecord.sourceNode()),
                    EntityType.NODE.x1WithId(mappedRecord.targetNode()),
                    context.token(TokenType.RELATIONSHIP_TYPE, mappedRecord.relationshipType()));

        // True only when all three fields agree.
        return !mismatch;
    }

    /**
     * Compares the relationship under cursor with the counterpart that findRelationship positioned
     * otherCursor on, logging and returning false on any difference.
     */
    private boolean checkRelationshipsMatch(
            BlockRelationshipTraversalCursor cursor,
            BlockRelationshipTraversalCursor otherCursor,
            Map inconsistencies) {
        // Check id
        if (otherCursor.entityReference() == -1L) {
            // The direction word shown is the opposite of the current one, since it names the side
            // that could not be found.
            context.logError(
                    inconsistencies.get(InconsistencyType.RELATIONSHIP),
                    "The matching %s %s from `%s` to `%s` of `%s` is missing",
                    cursor.currentDirection() == RelationshipDirection.OUTGOING ? "incoming" : "outgoing",
                    EntityType.RELATIONSHIP.withId(cursor.currentRelationshipId()),
                    EntityType.NODE.x1WithId(cursor.sourceNodeReference()),
                    EntityType.NODE.x1WithId(cursor.targetNodeReference()),
                    context.token(TokenType.RELATIONSHIP_TYPE, cursor.type()));
            // Nothing else is compared when the counterpart is absent.
            return false;
        }

        // Check type
        boolean mismatch = (cursor.type() != otherCursor.type())
                // Check source
                || (cursor.sourceNodeReference() != otherCursor.sourceNodeReference())
                // Check target
                || (cursor.targetNodeReference() != otherCursor.targetNodeReference());
        // Type, source and target are compared first, and each failing group is logged on its own.
        if (mismatch)
            context.logError(
                    inconsistencies.get(InconsistencyType.RELATIONSHIP),
                    "The type or nodes of the outgoing / incoming %s between `%s` and `%s` of `%s` differ",
                    EntityType.RELATIONSHIP.withId(cursor.currentRelationshipId()),
                    EntityType.NODE.x1WithId(cursor.sourceNodeReference()),
                    EntityType.NODE.x1WithId(cursor.targetNodeReference()),
                    context.token(TokenType.RELATIONSHIP_TYPE, cursor.type()));

        // Check properties
        boolean propertyMismatch = !Objects.equals(cursor.currentPropertiesBuffer(), otherCursor.currentPropertiesBuffer());
        // Properties are compared as raw buffers with Objects.equals, so two null buffers count as
        // equal.
        if (propertyMismatch)
            context.logError(
                    inconsistencies.get(InconsistencyType.RELATIONSHIP),
                    "The properties for the outgoing / incoming %s between `%s` and `%s` of `%s` differ",
                    EntityType.RELATIONSHIP.withId(cursor.currentRelationshipId()),
                    EntityType.NODE.x1WithId(cursor.sourceNodeReference()),
                    EntityType.NODE.x1WithId(cursor.targetNodeReference()),
                    context.token(TokenType.RELATIONSHIP_TYPE, cursor.type()));

        // Returns true only when both the field check and the property check pass.
        return !(mismatch || propertyMismatch);
    }

    /**
     * Hashes are updated before the bounds check, so a relationship with an out-of-range endpoint
     * still contributes and may also cause a range mismatch.
     */
    private void buildRelationshipHashes(
            long relationshipId,
            long source,
            int type,
            long target,
            RelationshipDirection direction,
            long hashedProps,
            Map inconsistencies,
            RelationshipIdHashes.RelationshipIdHashesClient hashClient) {
        // Adds to the outgoing or incoming slots and, for mapped ids, to MAPPED_RELS.
        hashClient.updateRelationshipHashes(relationshipId, type, direction, hashedProps, source, target);

        final var highNodeId = context.x1HighId();
        // Either endpoint at or beyond the node high id is logged once for the relationship.
        if (source >= highNodeId || target >= highNodeId)
            context.logError(
                    inconsistencies.get(InconsistencyType.RELATIONSHIP),
                    "The %s from `%s` to `%s` of `%s` has at least one node outside the graph (above high id %s)",
                    EntityType.RELATIONSHIP.withId(relationshipId),
                    EntityType.NODE.x1WithId(source),
                    EntityType.NODE.x1WithId(target),
                    context.token(TokenType.RELATIONSHIP_TYPE, type),
                    EntityType.NODE.x1WithId(highNodeId));
    }

    /**
     * Contains separate hashes for relationship data and mapped relationship data. The two types
     * of hashes (outgoing/incoming and mapped) will be matched up against each other.
     */
    static class RelationshipIdHashes extends Hashes {
        /**
         * Slot indices within each range. OUTGOING_RELS is compared with INCOMING_RELS, and
         * MAPPED_RELS with MAPPED_STORE.
         */
        private static final int OUTGOING_RELS = 0;
        private static final int INCOMING_RELS = 1;
        private static final int MAPPED_RELS = 2;
        private static final int MAPPED_STORE = 3;
        /**
         * Number of slots per range. It is also used to divide memory when computing numRanges in
         * the constructor.
         */
        private static final int NUM_TYPES = 4;

        /**
         * Range boundaries are derived from the node high id, so nodes are grouped by id.
         */
        RelationshipIdHashes(long highNodeId, int maxNumberOfRanges) {
            super(NUM_TYPES, highNodeId, maxNumberOfRanges);
        }

        @Override
        RelationshipIdHashesClient newClient() {
            // Client bound to this instance, whose updates go straight into this partition.
            return new RelationshipIdHashesClient();
        }

        /**
         * A relationship is added to the ranges of both endpoints so either endpoint's range can
         * detect it. When both nodes share a range, it is added only once.
         */
        private void update(int type, int sourceIndex, int targetIndex, long msb, long lsb) {
            update(type, sourceIndex, msb, lsb);
            if (sourceIndex != targetIndex) update(type, targetIndex, msb, lsb);
        }

        /**
         * True when the chain data seen from source and target agree for this range.
         */
        boolean relationshipsHashesMatch(int rangeIndex) {
            return hashesMatch(OUTGOING_RELS, INCOMING_RELS, rangeIndex);
        }

        /**
         * True when the mapped relationships seen in chains agree with the map store entries for
         * this range.
         */
        boolean mappedHashesMatch(int rangeIndex) {
            return hashesMatch(MAPPED_RELS, MAPPED_STORE, rangeIndex);
        }

        /**
         * Thread-local writer that turns visited relationships into slot updates.
         */
        class RelationshipIdHashesClient extends Client {
            void updateRelationshipHashes(
                    long relationshipId,
                    int type,
                    RelationshipDirection direction,
                    long hashedProps,
                    long sourceNode,
                    long targetNode) {
                // Both endpoint ranges are computed up front because every update below goes to
                // the ranges of both nodes.
                final var sourceIndex = RelationshipIdHashes.this.rangeIndex(sourceNode);
                final var targetIndex = RelationshipIdHashes.this.rangeIndex(targetNode);

                // The meaning of this double hash is to ensure diversity of the hashes, while still mixing
                // relationship IDs with other data to try and uncover misalignment.
                final var relHash1 = Hashes.hashMSBDependentData(relationshipId, type, sourceNode, targetNode);
                // The second hash also depends on the first, giving two related 64-bit values for
                // each update.
                final var relHash2 = Hashes.hashLSBDependentData(relationshipId, type, sourceNode, targetNode, relHash1);

                // Only the OUTGOING or LOOP visit counts a mapped relationship, so it is added
                // once, matching the single entry it has in the map store.
                if (RelationshipId.isMapped(relationshipId) && direction != RelationshipDirection.INCOMING)
                    RelationshipIdHashes.this.update(MAPPED_RELS, sourceIndex, targetIndex, relHash1, relHash2);

                // Loops are not cross checked, since source and target are the same
                if (direction != RelationshipDirection.LOOP) {
                    // The outgoing visit from the source and the incoming visit from the target
                    // hash the same id, type, nodes and properties. They feed identical values
                    // into the two slots of the same ranges and only differ when the two sides
                    // disagree.
                    final var hasherType = direction == RelationshipDirection.OUTGOING ? OUTGOING_RELS : INCOMING_RELS;

                    // Mix the hashed properties into the relationship hash
                    final long data1 = Hashes.hashMSBDependentData(relHash1, hashedProps);
                    // The property hash is mixed in only here, so property differences affect the
                    // outgoing and incoming comparison but not the mapped one.
                    final long data2 = Hashes.hashLSBDependentData(relHash2, hashedProps, data1);

                    // Loops skip this block entirely, so their properties are never cross-checked
                    // through the hashes.
                    RelationshipIdHashes.this.update(hasherType, sourceIndex, targetIndex, data1, data2);
                }
            }

            /**
             * Mirrors the MAPPED_RELS hash without properties, so a map store entry and its chain
             * relationship produce the same two values.
             */
            void updateMappedHashes(long mappedId, int type, long sourceNode, long targetNode) {
                final var relHash1 = Hashes.hashMSBDependentData(mappedId, type, sourceNode, targetNode);
                // Same two-step hashing as updateRelationshipHashes, keeping both sides
                // comparable.
                final var relHash2 = Hashes.hashLSBDependentData(mappedId, type, sourceNode, targetNode, relHash1);

                // The entry goes into the ranges of both its source and target nodes, like the
                // chain contributions it is compared with.
                RelationshipIdHashes.this.update(
                        MAPPED_STORE,
                        RelationshipIdHashes.this.rangeIndex(sourceNode),
                        RelationshipIdHashes.this.rangeIndex(targetNode),
                        relHash1,
                        relHash2);
            }
        }
    }
}
