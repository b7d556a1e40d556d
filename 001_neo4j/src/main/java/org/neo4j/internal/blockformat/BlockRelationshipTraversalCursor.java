/*
 * Iterates the relationships of one node. A sparse part is read from the node's X1 record, or from
 * the dynamic record it links to. Types that the record's type filter flags are read from a
 * separate dense store. doInitInternal resets the cursor and calls load(), which copies only the
 * selected sparse groups, and optionally the tombstones, into selectionLoadingBuffer. It then
 * hands that buffer to the inherited Reader. next() drains the sparse groups through nextSparse
 * and, when the record may have dense types, continues through nextDense using a lazily allocated
 * DenseRelationshipCursor. Degree counting and type listing reuse the same load and iteration, so
 * every public entry point must initialise the cursor before reading.
 */
package org.neo4j.internal.blockformat;

import java.io.IOException;
import java.io.UncheckedIOException;

import org.eclipse.collections.api.list.primitive.MutableIntList;
import org.eclipse.collections.impl.factory.primitive.IntLists;
import org.neo4j.common.EntityType;
import org.neo4j.graphdb.Direction;
import org.neo4j.internal.blockformat.dense.DenseRelationshipCursor;
import org.neo4j.io.pagecache.PageCursor;
import org.neo4j.io.pagecache.context.CursorContext;
import org.neo4j.memory.MemoryTracker;
import org.neo4j.storageengine.api.Degrees;
import org.neo4j.storageengine.api.LongReference;
import org.neo4j.storageengine.api.PropertySelection;
import org.neo4j.storageengine.api.ReadTracer;
import org.neo4j.storageengine.api.Reference;
import org.neo4j.storageengine.api.RelationshipDirection;
import org.neo4j.storageengine.api.RelationshipSelection;
import org.neo4j.storageengine.api.StoragePropertyCursor;
import org.neo4j.storageengine.api.StorageRelationshipTraversalCursor;
import org.neo4j.storageengine.api.cursor.StoreCursors;
import org.neo4j.storageengine.util.EagerDegrees;

/**
 * Combines the inherited sparse group Reader with dense store lookups. The accessors return the
 * same values whichever part produced the current relationship.
 */
public class BlockRelationshipTraversalCursor extends SparseRelationshipsFormat.Reader
        implements StorageRelationshipTraversalCursor, BlockRelationshipCursor {
    /**
     * Outcomes of load(). LOAD_ABORTED_SELECTION_MAY_HAVE_DENSE is only returned when the caller
     * asked to stop once the type filter shows that the selection may reach the dense store.
     */
    private static final int LOAD_NOT_IN_USE = 0;
    private static final int LOAD_SUCCESS = 1;
    private static final int LOAD_ABORTED_SELECTION_MAY_HAVE_DENSE = 2;
    private final Stores stores;
    private final CursorAccessPatternTracer.ThreadAccess cursorAccessTracer;
    private final CursorAccessPatternTracer cursorAccessPatternTracer;
    private final CursorContext cursorContext;
    private final StoreCursors storeCursors;
    private final MemoryTracker memoryTracker;
    private final SharedStore x1Store;
    private final DynamicStore dynamicStore;
    /**
     * Created lazily by x1Cursor(). It is replaced when its transaction-visibility flag no longer
     * matches includeChangesFromThisTransaction.
     */
    private PageCursor x1Cursor;
    private PageCursor xdCursor;
    /**
     * -1 means not initialised. next() and hasReadRelationship() refuse to read in that state.
     */
    private long nodeId = -1L;
    private RelationshipSelection selection;
    private boolean selectionIsComplex;
    /**
     * Only filled, on the first nextDense call, for selections that are limited but not by type.
     * The dense part is then walked type by type from the node's stored degrees.
     */
    private EagerDegrees complexSelectionDegrees;
    private int[] complexSelectionDegreesTypes;
    /**
     * Position within the current group. -1 means no group is positioned, and type() then returns
     * -1. It also counts the relationships visited, which is the figure reported to the access
     * tracer.
     */
    private int currentTypeRelationshipIndex = -1;
    /**
     * Byte length of the selected sparse groups in selectionLoadingBuffer. Tombstone bytes, when
     * loaded, start right at this offset.
     */
    private int loadedRelationshipDataSize;
    private boolean currentRelationshipTypeIsDense;
    /**
     * Allocated once and kept across inits. load() replaces it with a maximum-size buffer when a
     * dynamic record holds more relationship data than it can take.
     */
    private BlockByteBuffer selectionLoadingBuffer;
    /**
     * Type of the dense relationships being returned. includeCurrentDenseType caches the filter
     * answer for it, so the filter is consulted only when the type changes.
     */
    private int currentDenseCriterionType;
    private boolean includeCurrentDenseType;
    /**
     * -1L means no single relationship was requested. Otherwise seekDenseRelationships can seek
     * straight to it.
     */
    private long relationshipIdSelection;
    private boolean closed;
    /**
     * Taken from the X1 data header during load(). When false, the dense store is never consulted.
     */
    private boolean mayHaveDense;
    /**
     * Index into the selection's criteria, or into complexSelectionDegreesTypes for complex
     * selections. It stays -1 until a successful load sets it to 0, and nextDenseRelationship
     * advances it whenever a criterion is exhausted.
     */
    private int selectionCriterionIndex = -1;
    /**
     * -1 means any neighbour. Otherwise only relationships to this node are returned, both in the
     * sparse filter and in dense seeks.
     */
    private long neighbourNodeReferenceSelection;
    private DenseRelationshipCursor denseCursor;
    private boolean hasTombstones;
    private RelationshipTypeBloomFilter relTypeFilter;
    private ReadTracer tracer;
    /**
     * Must be set before any store cursor is fetched. x1Cursor(), xdCursor() and denseCursor()
     * rebuild their cursors whenever this flag differs from theirs.
     */
    private boolean includeChangesFromThisTransaction = true;

    public BlockRelationshipTraversalCursor(
            Stores stores,
            CursorAccessPatternTracer cursorAccessPatternTracer,
            CursorContext cursorContext,
            StoreCursors storeCursors,
            MemoryTracker memoryTracker) {
        this.stores = stores;
        this.cursorAccessTracer = cursorAccessPatternTracer.access();
        this.cursorAccessPatternTracer = cursorAccessPatternTracer;
        this.storeCursors = storeCursors;
        this.cursorContext = cursorContext;
        this.memoryTracker = memoryTracker;
        this.x1Store = stores.x1Store;
        this.dynamicStore = stores.dynamicRelationshipStore;
    }

    /**
     * Lazy allocation goes through the memory tracker. The buffer survives reset(), so repeated
     * inits reuse it.
     */
    private void ensureBufferAllocated() {
        if (selectionLoadingBuffer == null) {
            selectionLoadingBuffer =
                    stores.dynamicRelationshipStore.allocateConfiguredMaxSizeReadBuffer(memoryTracker);
        }
    }

    /**
     * Dense relationships delegate to the dense cursor. A sparse relationship has properties when
     * its inline offset is non-zero or its properties are stored elsewhere.
     */
    public boolean hasProperties() {
        return currentRelationshipTypeIsDense
                ? denseCursor.hasProperties()
                : currentPropertiesOffset() != 0 || currentPropertiesOffloaded();
    }

    /**
     * The relationship reference doubles as the properties reference. A relationship without
     * properties yields NULL_REFERENCE.
     */
    public Reference propertiesReference() {
        return hasProperties() ? relationshipReference() : LongReference.NULL_REFERENCE;
    }

    @Override
    public void properties(StoragePropertyCursor propertyCursor, PropertySelection selection) {
        // An empty property selection needs no read, so the property cursor is only cleared.
        if (selection.isEmpty()) {
            propertyCursor.reset();
            return;
        }

        // The sparse properties path requires the given cursor to be a BlockPropertyCursor. It
        // fails with a ClassCastException otherwise.
        if (!currentRelationshipTypeIsDense) {
            if (!currentPropertiesOffloaded()) {
                // Inline properties are read directly from the loaded buffer at their absolute
                // offset. An offset of 0 means the relationship has none.
                int absolutePropertiesOffset = currentPropertiesOffset();
                if (absolutePropertiesOffset == 0) {
                    propertyCursor.reset();
                } else {
                    int numProperties = ((BlockPropertyCursor) propertyCursor)
                            .readPropertyValuesFrom(
                                    relationshipId,
                                    EntityType.RELATIONSHIP,
                                    selection,
                                    selectionLoadingBuffer.position(absolutePropertiesOffset));
                    cursorAccessTracer.registerRelationshipPropertiesDirect(numProperties);
                }
            } else {
                // Properties that did not fit inline are read by relationship id instead of from
                // the buffer.
                int numProperties = ((BlockPropertyCursor) propertyCursor)
                        .readHugePropertyValues(relationshipId, EntityType.RELATIONSHIP, selection);
                cursorAccessTracer.registerRelationshipPropertiesDirect(numProperties);
            }
        } else {
            denseCursor.properties(propertyCursor, selection);
        }
    }

    @Override
    public long entityReference() {
        // Returns -1 until a relationship has been read from a positioned group.
        return !hasReadRelationship() ? -1 : currentRelationshipId();
    }

    public Reference relationshipReference() {
        // Only LOOP or OUTGOING is encoded as the direction, together with source and target. For
        // an incoming relationship, sourceNodeReference() returns the neighbour and
        // targetNodeReference() returns this node, so the reference still describes the
        // relationship correctly.
        return !hasReadRelationship()
                ? LongReference.NULL_REFERENCE
                : BlockReference.relationshipReference(
                        sourceNodeReference(),
                        currentRelationshipId(),
                        type(),
                        currentDirection() == RelationshipDirection.LOOP
                                ? RelationshipDirection.LOOP
                                : RelationshipDirection.OUTGOING,
                        targetNodeReference());
    }

    private boolean hasReadRelationship() {
        return nodeId != -1L && currentTypeRelationshipIndex != -1;
    }

    public boolean next() {
        // A cursor that was never initialised, failed to load, or was already exhausted returns
        // false immediately.
        if (selection == null || nodeId == -1L) {
            return false;
        }

        // Once the cursor has switched to dense mode, the sparse part is not read again. Otherwise
        // the sparse part is drained first, and the dense part is tried only if the record may
        // have dense types. On exhaustion the selection is cleared, so later calls return false at
        // the first check.
        if ((currentRelationshipTypeIsDense || !nextSparse()) && !(mayHaveDense && nextDense())) {
            selection = null;
            return false;
        }
        // The tracer sees only relationships that are actually returned.
        if (tracer != null) {
            tracer.onRelationship(entityReference());
        }
        return true;
    }

    private boolean nextSparse() {
        // Walks the buffer's groups in order through the inherited nextGroup(), skipping types the
        // selection rejects. When a group runs dry, its visit count is reported and the index is
        // reset to -1, so the next pass positions the following group.
        while (true) {
            if (currentTypeRelationshipIndex == -1) {
                if (!nextGroup()) {
                    break;
                }
                if (!selection.test(currentType())) {
                    continue;
                }
                // Marking the group as positioned before skipToIncoming keeps later calls
                // continuing inside this group rather than advancing to the next one.
                currentTypeRelationshipIndex = 0;
                // Only travel to incoming section if really want to
                if (selection.direction(currentType()) == Direction.INCOMING) {
                    skipToIncoming();
                }
            }
            if (sparseNextFromCurrentType()) {
                return true;
            }
            // At this point currentTypeRelationshipIndex holds how many relationships of the group
            // were stepped over, including one that stopped the group on a direction mismatch.
            cursorAccessPatternTracer
                    .access()
                    .registerRelationshipGroupRead(currentTypeRelationshipIndex, false);
            currentTypeRelationshipIndex = -1;
        }

        return false;
    }

    private boolean nextDense() {
        // Simple selections are walked criterion by criterion. A criterion type of -1 is always
        // searched. A specific type is searched only when the bloom filter says the dense part may
        // hold it, so a definite miss costs no dense store lookup.
        if (!selectionIsComplex) {
            // The loop ends because nextDenseRelationship advances selectionCriterionIndex each
            // time a criterion's relationships run out.
            while (selectionCriterionIndex < selection.numberOfCriteria()) {
                if (currentTypeRelationshipIndex == -1) {
                    int criterionType = selection.criterionType(selectionCriterionIndex);
                    if (criterionType == -1 || relTypeFilter.mayHaveType(criterionType)) {
                        seekDenseRelationships(criterionType, selection.criterionDirection(selectionCriterionIndex));
                    } else {
                        // The dense section doesn't have this type. Try the next one
                        selectionCriterionIndex++;
                        continue;
                    }
                }

                // For an already positioned criterion this continues in the same dense seek
                // without seeking again.
                if (nextDenseRelationship()) {
                    return true;
                }
            }

        } else {
            // Guarded by currentRelationshipTypeIsDense, so the degrees are loaded only on the
            // first call. Setting the flag also makes next() bypass the sparse part from then on.
            if (!currentRelationshipTypeIsDense) {
                // Load the degrees from the store, and convert it to simplified selection
                complexSelectionDegrees = new EagerDegrees();
                stores.relationshipDegreesStore.degrees(nodeId, complexSelectionDegrees, cursorContext);
                complexSelectionDegreesTypes = complexSelectionDegrees.types();
                currentRelationshipTypeIsDense = true;
            }

            // selectionCriterionIndex is 0 after a successful init, so the degree types are walked
            // from the start.
            while (selectionCriterionIndex < complexSelectionDegreesTypes.length) {
                if (currentTypeRelationshipIndex == -1) {
                    int type = complexSelectionDegreesTypes[selectionCriterionIndex];
                    Direction direction = selection.direction(type);
                    // A type is skipped when the selection rejects it, when its degree in the
                    // selected direction is 0, or when the filter rules it out of the dense part.
                    // Each skip avoids one dense store seek.
                    if (!selection.test(type)
                            || complexSelectionDegrees.degree(type, direction) == 0
                            || !relTypeFilter.mayHaveType(type)) {
                        // The dense section doesn't have this type. Try the next one
                        selectionCriterionIndex++;
                        continue;
                    }

                    seekDenseRelationships(type, direction);
                }
                if (nextDenseRelationship()) {
                    return true;
                }
            }
        }
        return false;
    }

    private void seekDenseRelationships(int criterionType, Direction direction) {
        // A direct seek needs a known relationship id, a known neighbour, a concrete type and a
        // single direction. Any other combination falls back to iterating the matching
        // relationships.
        if (relationshipIdSelection != -1L
                && neighbourNodeReferenceSelection != -1
                && criterionType != -1
                && direction != Direction.BOTH) {
            // We have a single target relationship, so we can seek directly to it instead of seeking to the
            // start of the type leaf and iterating over the relationships in it
            stores.denseStore.getRelationship(
                    denseCursor(),
                    nodeId,
                    criterionType,
                    direction,
                    neighbourNodeReferenceSelection,
                    relationshipIdSelection,
                    selection.readProperties());
        } else {
            stores.denseStore.getRelationships(
                    denseCursor(),
                    nodeId,
                    criterionType,
                    direction,
                    neighbourNodeReferenceSelection,
                    false,
                    selection.readProperties());
        }
        // Puts the cursor into dense mode with a fresh count. A concrete criterion type
        // pre-approves relationships of that type. With -1 the first relationship's type always
        // differs, so nextDenseRelationship consults the filter for it.
        currentRelationshipTypeIsDense = true;
        currentTypeRelationshipIndex = 0;
        currentDenseCriterionType = criterionType;
        includeCurrentDenseType = criterionType != -1;
    }

    private boolean nextDenseRelationship() {
        // Fails with an IllegalStateException whose message lists the cursor's state.
        if (denseCursor == null) {
            throw informationalExceptionOnNullDenseCursor();
        }
        // Each dense relationship is re-checked against the type filter only when its type
        // changes. Accepted ones are copied into the inherited fields direction, relationshipId,
        // otherNodeId and type.
        while (denseCursor.next()) {
            int denseType = denseCursor.type();
            if (currentDenseCriterionType != denseType) {
                currentDenseCriterionType = denseType;
                includeCurrentDenseType = relTypeFilter.mayHaveType(denseType);
            }
            if (includeCurrentDenseType) {
                direction = denseCursor.direction();
                relationshipId = denseCursor.relationshipId();
                otherNodeId = denseCursor.neighbourNodeId();
                type = denseType;
                currentTypeRelationshipIndex++;

                return true;
            }
        }
        // The criterion is exhausted. The code moves to the next criterion, reports how many dense
        // relationships were returned, and clears the position so the next nextDense iteration
        // seeks again.
        selectionCriterionIndex++;
        cursorAccessPatternTracer
                .access()
                .registerRelationshipGroupRead(currentTypeRelationshipIndex, true);
        currentTypeRelationshipIndex = -1;
        return false;
    }

    private IllegalStateException informationalExceptionOnNullDenseCursor() {
        // The message lists the traversal fields, so an unexpected null dense cursor can be traced
        // to the state that caused it.
        StringBuilder message = new StringBuilder("Dense relationships cursor uninitialized.");
        message.append(" nodeId:").append(nodeId);
        message.append(" selection:").append(selection);
        message.append(" currentTypeRelationshipIndex:").append(currentTypeRelationshipIndex);
        message.append(" loadedRelationshipDataSize:").append(loadedRelationshipDataSize);
        message.append(" currentDenseCriterionType:").append(currentDenseCriterionType);
        message.append(" includeCurrentDenseType:").append(includeCurrentDenseType);
        message.append(" relationshipIdSelection:").append(relationshipIdSelection);
        message.append(" mayHaveDense:").append(mayHaveDense);
        message.append(" selectionCriterionIndex:").append(selectionCriterionIndex);
        message.append(" neighbourNodeReferenceSelection:").append(neighbourNodeReferenceSelection);
        message.append(" closed:").append(closed);
        throw new IllegalStateException(message.toString());
    }

    /**
     * @param nodeId node id
     * @param needTombstones whether to also keep tombstones in the loaded buffer
     * @param abortIfSelectionMayHaveDense whether to abort loading if the degree given the {@code selection} may be dense
     */
    private int load(
            long nodeId,
            RelationshipSelection selection,
            boolean needTombstones,
            boolean abortIfSelectionMayHaveDense) {
        // The outer loop repeats the whole X1-then-XD read when the XD record cannot be positioned
        // or the X1 page changed meanwhile. The inner loops are optimistic page reads that restart
        // from the record's mark until a consistent read is seen.
        try {
            BlockLayoutVersion blockLayoutVersion = stores.layoutVersion();
            long dynamicId = -1L;
            int forcedRetries = 0;
            boolean forceRetry;
            int selectedSparseSize;
            do {
                forceRetry = false;
                assert nodeId != -1L;
                // A node with no X1 record is reported as not in use rather than as an error.
                if (!x1Store.relationships.positionCursor(x1Cursor(), nodeId)) {
                    return LOAD_NOT_IN_USE;
                }

                // The mark lets each optimistic retry reread the record from its first byte.
                x1Cursor.mark();
                int relationshipDataSize = 0;
                boolean selectionDenseHit = false;
                boolean inUse;
                do {
                    x1Cursor.setOffsetToMark();
                    // Everything derived from the page is reset at the top of each attempt,
                    // because an attempt that is retried may have read inconsistent bytes.
                    selectedSparseSize = 0;
                    selectionDenseHit = false;
                    byte layoutHeader = x1Cursor.getByte();
                    inUse = X1Record.inUse(layoutHeader);
                    if (inUse) {
                        BlockFormatVersion version = blockLayoutVersion.versionOrUnknown(layoutHeader);
                        // An unrecognised layout version is only recorded on the cursor. Raising
                        // it is left to the check after the retry loop.
                        if (!blockLayoutVersion.validVersion(version)) {
                            x1Cursor.setCursorException(
                                    version + " is not a valid version. Id: " + nodeId + ", offset: "
                                            + x1Cursor.getOffset());
                        } else {
                            // The dynamic id is present only when the header says so. -1L means
                            // the X1 record does not link to an XD record.
                            dynamicId = X1Record.hasXd(layoutHeader) ? X1Record.readDynamicId(x1Cursor) : -1L;
                            // header starts at the position after the dynamic id (if present)
                            int dataOffset = x1Cursor.getOffset();
                            byte x1DataHeader = NodeRelsFormat.readRelationshipX1DataHeader(x1Cursor);
                            // Size of the relationship data held in the X1 record itself. A size
                            // of 0 with a dynamic id means the data lives in the XD record, as the
                            // check after the loop relies on.
                            relationshipDataSize =
                                    NodeRelsFormat.relationshipX1HeaderRelationshipsSize(x1DataHeader);
                            hasTombstones = NodeRelsFormat.relationshipX1DataHeaderHasTombstones(x1DataHeader);
                            mayHaveDense = NodeRelsFormat.relationshipX1DataHeaderMayHaveDense(x1DataHeader);
                            boolean readTombstones = needTombstones && hasTombstones;
                            if (mayHaveDense) {
                                // Dense nodes make things complicated, so we load the type filter and invoke
                                // nextDense()
                                this.selectionIsComplex = !selection.isTypeLimited() && selection.isLimited();
                                // The filter is allocated once per cursor and overwritten for each
                                // node.
                                if (relTypeFilter == null) {
                                    relTypeFilter = RelationshipTypeBloomFilter.empty(
                                            stores.recordSizes.relationshipTypeBloomFilterNumLongs);
                                }
                                // The relationships start right after the data header. The filter
                                // is read from its own position and then the cursor is sent back,
                                // so both can be read in one pass.
                                int relationshipsOffset = x1Cursor.getOffset();
                                x1Cursor.setOffset(dataOffset + NodeRelsFormat.x1RelTypeFilterPosition(x1DataHeader));
                                relTypeFilter.deserialize(x1Cursor);
                                // Used by initTo. As soon as any selected type may be dense, the
                                // caller is told to take another path.
                                if (abortIfSelectionMayHaveDense && selectionMayHaveDenseInFilter(selection)) {
                                    // Abort now because we now know that from now on selection may yield dense.
                                    selectionDenseHit = true;
                                } else if (allTypesInDense(selection)) {
                                    // All selected relationship types have a group in the dense store.
                                    // Don't point to any dynamic record/buffer, as we will only be checking the dense
                                    // store from now on.
                                    dynamicId = -1L;
                                    hasTombstones = false;
                                } else {
                                    // Load the relationships into a buffer now, to avoid seeking further until exhausted
                                    // (if the X1 block doesn't point to an XD block)
                                    int tombstonesOffset = x1Cursor.getOffset();
                                    x1Cursor.setOffset(relationshipsOffset);
                                    selectedSparseSize =
                                            readSparseGroupsIntoBuffer(selection, x1Cursor, relationshipDataSize);

                                    if (readTombstones) {
                                        x1Cursor.setOffset(tombstonesOffset);
                                        readTombstones(
                                                x1Cursor,
                                                selectedSparseSize,
                                                stores.recordSizes.x1RelationshipsRecordUnitSize);
                                    }
                                }
                            } else {
                                // Load the relationships into a buffer now, to avoid seeking further until exhausted
                                // (if the X1 block doesn't point to an XD block)
                                selectedSparseSize =
                                        readSparseGroupsIntoBuffer(selection, x1Cursor, relationshipDataSize);

                                if (readTombstones) {
                                    readTombstones(
                                            x1Cursor,
                                            selectedSparseSize,
                                            stores.recordSizes.x1RelationshipsRecordUnitSize);
                                }
                            }
                        }
                    }
                } while (x1Cursor.shouldRetry());
                // This is done after the loop so it judges the cursor state of the final,
                // consistent read.
                PageCursorUtil.checkPageCursorAfterInteraction(x1Cursor, nodeId);
                if (!inUse) {
                    return LOAD_NOT_IN_USE;
                }
                if (selectionDenseHit) {
                    return LOAD_ABORTED_SELECTION_MAY_HAVE_DENSE;
                }
                // For example, a node with 40 bytes of X1 relationship data succeeds here without
                // touching the XD store. So does a node whose dynamic id was cleared because all
                // selected types are dense.
                if (relationshipDataSize > 0 || dynamicId == -1L) {
                    // The whole data size for this node's relationships fits within the x1 block
                    // or the dynamic id is not set. Both good criteria for "good enough"
                    loadedRelationshipDataSize = selectedSparseSize;
                    cursorAccessTracer.registerRelationships(false);
                    return LOAD_SUCCESS;
                }

                // The data didn't fit in the x1 block and there was a dynamic id set,
                // so follow that chain to read the data for the rest of the relationships
                if (!dynamicStore.positionCursor(xdCursor(), dynamicId)) {
                    forceRetry = true;
                    if (forcedRetries++ > 1_000) {
                        throw new UncheckedIOException(
                                new IOException("Unable to read consistent X1->XD link " + nodeId + "->" + dynamicId));
                    }
                    continue;
                }

                // The exception is cleared so that one left by an earlier attempt doesn't fail
                // this read.
                xdCursor.mark();
                xdCursor.clearCursorException();

                do {
                    selectedSparseSize = 0;
                    xdCursor.setOffsetToMark();
                    byte recordHeader = xdCursor.getByte();
                    // Always in use at this point, otherwise incorrect db.
                    if ((recordHeader & 0x80) == 0) {
                        xdCursor.setCursorException("XD not in use " + dynamicId);
                    } else {
                        int idSize = stores.dynamicRelationshipStore.idSizeFromHeader(recordHeader);
                        short xdDataHeader = NodeRelsFormat.readRelationshipXDDataHeader(xdCursor);
                        long ownerId = DynamicRecord.readOwnerId(xdCursor);
                        // Data is accepted only if the XD record names this node as its owner.
                        // Otherwise the link is treated as inconsistent.
                        if (ownerId != nodeId) {
                            xdCursor.setCursorException("X1 Relationship(" + nodeId + ") is pointing to XD("
                                    + dynamicId + ") which has another owner " + ownerId);
                        } else {
                            relationshipDataSize = NodeRelsFormat.relationshipXDHeaderRelationshipsSize(xdDataHeader);

                            // The heap accounting swaps the old buffer's estimate for the maximum
                            // record capacity's estimate, so the tracker matches the replacement
                            // buffer.
                            if (relationshipDataSize > selectionLoadingBuffer.capacity()) {
                                int prevCapacity = selectionLoadingBuffer.capacity();
                                selectionLoadingBuffer = null;
                                memoryTracker.releaseHeap(BlockByteBuffer.estimateMemory(prevCapacity));
                                memoryTracker.allocateHeap(BlockByteBuffer.estimateMemory(
                                        stores.dynamicRelationshipStore.getMaxDynamicRecordCapacity()));
                                selectionLoadingBuffer = stores.dynamicRelationshipStore.allocateMaxReadBuffer();
                            }

                            hasTombstones = NodeRelsFormat.relationshipXDDataHeaderHasTombstones(xdDataHeader);

                            selectedSparseSize =
                                    readSparseGroupsIntoBuffer(selection, xdCursor, relationshipDataSize);

                            if (needTombstones && hasTombstones) {
                                // An XD record spans idSize units. Tombstones therefore run to
                                // idSize times the unit size past the record's mark.
                                readTombstones(xdCursor, selectedSparseSize, idSize * stores.dynamicRelationshipStore.recordUnitSize);
                            }
                        }
                    }
                } while (xdCursor.shouldRetry());
            } while (forcedRetryAfterXDRead(forceRetry));
            PageCursorUtil.checkPageCursorAfterInteraction(xdCursor, dynamicId);
            cursorAccessTracer.registerRelationships(true);
            loadedRelationshipDataSize = selectedSparseSize;
            return LOAD_SUCCESS;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Without a type limit any relationship may be dense. Otherwise the answer is whether the
     * filter admits at least one criterion type.
     */
    private boolean selectionMayHaveDenseInFilter(RelationshipSelection selection) {
        if (!selection.isTypeLimited()) {
            return true;
        }
        int numberOfCriteria = selection.numberOfCriteria();
        for (int i = 0; i < numberOfCriteria; i++) {
            if (relTypeFilter.mayHaveType(selection.criterionType(i))) {
                return true;
            }
        }
        return false;
    }

    private PageCursor x1Cursor() {
        // A cursor opened with the other visibility setting would read the wrong data, so it is
        // replaced rather than reused.
        if (x1Cursor == null || x1Cursor.includesChangesFromThisTransaction() != includeChangesFromThisTransaction) {
            x1Cursor = x1Store.readCursor(storeCursors, includeChangesFromThisTransaction);
        }
        return x1Cursor;
    }

    private PageCursor xdCursor() {
        if (xdCursor == null || xdCursor.includesChangesFromThisTransaction() != includeChangesFromThisTransaction) {
            xdCursor = dynamicStore.readCursor(storeCursors, includeChangesFromThisTransaction);
        }
        return xdCursor;
    }

    private boolean forcedRetryAfterXDRead(boolean forceRetry) throws IOException {
        // The XD exception is cleared so that the rerun of the X1 read starts from a clean cursor.
        if (forceRetry || x1Cursor.shouldRetry()) {
            // There are two cases here:
            // 1. the page cursor shouldRetry, so clear and try again
            // 2. force retry because the xd cursor could not be positioned at the xd record
            xdCursor.clearCursorException();
            return true;
        }
        return false;
    }

    private int readSparseGroupsIntoBuffer(RelationshipSelection selection, PageCursor cursor, int relationshipDataSize) {
        // Without a type limit the group bytes are copied verbatim. The return value is the number
        // of bytes now in the buffer, which becomes loadedRelationshipDataSize.
        if (!selection.isTypeLimited()) {
            // This is simple, just check if they fit
            if (relationshipDataSize > selectionLoadingBuffer.capacity()) {
                // Something is wrong
                cursor.setCursorException("Groups too large to load");
                return 0;
            }
            cursor.getBytes(selectionLoadingBuffer.array(), 0, relationshipDataSize);
            return relationshipDataSize;
        }

        // Only the selected groups are loaded into the buffer, and since groups may be skipped
        // their type deltas may need to be rewritten.
        return readSelectedSparseGroupsIntoBuffer(selection, cursor, relationshipDataSize);
    }

    /**
     * Copies only the groups whose type the selection accepts. Each group header carries a type
     * delta from the previous group, so after a skipped group the next kept group's delta is
     * rewritten. For stored types 2, 5 and 9 with selection {2, 9}, type 2 is copied as-is, 5 is
     * skipped, and 9 gets delta 9 - 2 = 7 instead of 4.
     */
    private int readSelectedSparseGroupsIntoBuffer(
            RelationshipSelection selection, PageCursor cursor, int relationshipDataSize) {
        int groupStartOffset = cursor.getOffset();
        int globalEndOffset = groupStartOffset + relationshipDataSize;
        int prevLoadedType = 0;
        int type = 0;
        int totalBytesLoaded = 0;
        boolean skippedType = false;
        while (groupStartOffset < globalEndOffset) {
            int groupHeader = cursor.getInt();
            // Deltas accumulate from 0, so type holds the absolute type of the group just read.
            type += SparseRelationshipsFormat.decodeTypeDelta(groupHeader, cursor);
            int outAndInSize = SparseRelationshipsFormat.totalSizeFromHeader(groupHeader);
            // A negative size can only come from bytes that are not a valid group, so an exception
            // is recorded for the retry check and nothing is kept.
            if (outAndInSize < 0) {
                cursor.setCursorException("Out and in size is negative " + outAndInSize);
                return 0;
            }

            // This points past the header, the encoded delta and both direction sections.
            int nextGroupStartOffset = cursor.getOffset() + outAndInSize;
            // The cursor is moved to the end of the data so that tombstones, which follow it, are
            // read from the right offset.
            if (type > selection.highestType()) {
                // The group types are sorted, so if we've gone past the highest selection type
                // then we know we can stop early
                cursor.setOffset(globalEndOffset);
                break;
            }

            // This is a regular sparse group
            if (selection.test(type)) {
                // It's one of the selected groups
                // Position to where group will start in loaded record buffer
                selectionLoadingBuffer.position(totalBytesLoaded);

                if (skippedType) {
                    // The group doesn't start where it previously was, so we need to rewrite the group header
                    // and the type delta because they have a new starting type id
                    int groupTypeDeltaToWrite = type - prevLoadedType;
                    byte groupTypeDeltaSizeCode = VByte.intValueSizeCode(groupTypeDeltaToWrite);
                    // Keeps the lower 30 header bits and replaces the top two with the size code
                    // of the new delta. The delta may need a different number of bytes than the
                    // original.
                    int newGroupHeader = groupHeader & 0x3FFFFFFF | (groupTypeDeltaSizeCode << 30);
                    selectionLoadingBuffer.putInt(newGroupHeader);
                    VByte.encodeIntValue(groupTypeDeltaToWrite, groupTypeDeltaSizeCode, selectionLoadingBuffer);
                    // Checks both that the group stays inside the record's data and that it fits
                    // in the buffer. Either overflow records an exception and reports nothing
                    // loaded.
                    if (nextGroupStartOffset > globalEndOffset
                            || selectionLoadingBuffer.position() + outAndInSize > selectionLoadingBuffer.capacity()) {
                        cursor.setCursorException("Group too large to load");
                        return 0;
                    }
                    cursor.getBytes(
                            selectionLoadingBuffer.array(), selectionLoadingBuffer.position(), outAndInSize);
                    totalBytesLoaded = selectionLoadingBuffer.position() + outAndInSize;
                    skippedType = false;
                } else {
                    // The group can be read as it was, as part of the same contiguous block of shifted
                    // group data
                    int groupSize = nextGroupStartOffset - groupStartOffset;
                    if (nextGroupStartOffset > globalEndOffset
                            || selectionLoadingBuffer.position() + groupSize > selectionLoadingBuffer.capacity()) {
                        cursor.setCursorException("Group too large to load");
                        return 0;
                    }
                    cursor.setOffset(groupStartOffset);
                    cursor.getBytes(selectionLoadingBuffer.array(), selectionLoadingBuffer.position(), groupSize);
                    totalBytesLoaded = selectionLoadingBuffer.position() + groupSize;
                }

                prevLoadedType = type;
            } else {
                // Remembered so that the next accepted group gets its header and delta rewritten
                // relative to prevLoadedType.
                skippedType = true;
            }
            groupStartOffset = nextGroupStartOffset;
            cursor.setOffset(groupStartOffset);
        }

        return totalBytesLoaded;
    }

    /**
     * Read the tombstone bytes, from the cursor's current offset to the end of the record, into the
     * {@link #selectionLoadingBuffer} directly after the selected sparse groups.
     * <p>
     * The end of the record is derived from the cursor's mark and the given {@code totalRecordSize}.
     */
    private void readTombstones(PageCursor cursor, int selectedSparseDataSize, int totalRecordSize) {
        // The mark is the record start. For a mark of 100, a record size of 64 and a current
        // offset of 150, recordEnd is 164 and 14 tombstone bytes are copied to
        // selectedSparseDataSize in the buffer.
        int offset = cursor.getOffset();
        cursor.setOffsetToMark();
        int recordEnd = cursor.getOffset() + totalRecordSize;
        cursor.setOffset(offset);
        int numTombstoneBytesToRead = recordEnd - offset;
        // A negative count or an overflowing buffer records a cursor exception and leaves the
        // tombstones unread.
        if (numTombstoneBytesToRead < 0
                || selectedSparseDataSize + numTombstoneBytesToRead > selectionLoadingBuffer.capacity()) {
            // Something is wrong
            cursor.setCursorException("Tombstones too large to load");
            return;
        }
        cursor.getBytes(selectionLoadingBuffer.array(), selectedSparseDataSize, numTombstoneBytesToRead);
    }

    private boolean allTypesInDense(RelationshipSelection selection) {
        // A criterion of -1 matches any type, including sparse ones, so it prevents treating the
        // selection as dense-only.
        if (!mayHaveDense || !selection.isTypeLimited()) {
            return false;
        }
        for (int i = 0; i < selection.numberOfCriteria(); i++) {
            int type = selection.criterionType(i);
            if (type == -1 || !relTypeFilter.mayHaveType(type)) {
                return false;
            }
        }
        return true;
    }

    /**
     * A bloom filter answer, so true means the type may be dense and false means it certainly
     * isn't.
     */
    public boolean typeInDense(int type) {
        return mayHaveDense && relTypeFilter.mayHaveType(type);
    }

    private DenseRelationshipCursor denseCursor() {
        // The old cursor is closed before a replacement is allocated, so only one dense cursor is
        // ever held.
        if (denseCursor != null
                && denseCursor.includesChangesFromThisTransaction() != includeChangesFromThisTransaction) {
            closeDenseCursor();
        }
        if (denseCursor == null) {
            denseCursor =
                    stores.denseStore.allocateCursor(cursorContext, memoryTracker, includeChangesFromThisTransaction);
        }
        return denseCursor;
    }

    private boolean sparseNextFromCurrentType() {
        // Every visited relationship is counted, including one that ends the group.
        while (nextRelationship()) {
            currentTypeRelationshipIndex++;
            // Additional check to ensure that the direction is correct
            if (!selection.test(type, currentDirection())) {
                // Since direction and type constitute a group it means that we can end traversing further in the
                // current
                // group as the direction has passed the direction we're looking for and moved onto the next direction
                // or type. This essentially means that the current type doesn't have the direction we're looking for,
                // so continue
                // to next group.
                return false;
            }
            // consider field other target in sparse filter
            if (neighbourNodeReferenceSelection == -1
                    || neighbourNodeReferenceSelection == currentOtherNodeId()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Re-initialises the cursor for the node and sums the sparse degrees. The dense degrees are
     * read only if the mutator accepted every sparse type and the record may have dense types.
     */
    void degrees(long nodeId, RelationshipSelection selection, Degrees.Mutator degrees) {
        init(nodeId, -1, selection);
        if (readSparseDegrees(selection, degrees) && mayHaveDense) {
            readDenseDegrees(selection, degrees);
        }
    }

    /**
     * Returns the relationship types of the given node, from both the sparse and the dense parts.
     * This re-initializes the cursor for the given node.
     */
    public int[] relationshipTypes(long nodeId) {
        // The whole sparse part is loaded with an unrestricted selection, so every group type
        // appears in the buffer.
        init(nodeId, -1, RelationshipSelection.ALL_RELATIONSHIPS);
        MutableIntList types = IntLists.mutable.empty();
        if (loadedRelationshipDataSize > 0) {
            // Scan through sparse data and collect the group types
            SparseRelationshipsFormat.Reader reader = new SparseRelationshipsFormat.Reader();
            reader.initialize(selectionLoadingBuffer.duplicate().position(0), nodeId, loadedRelationshipDataSize);
            while (reader.nextGroup()) {
                types.add(reader.currentType());
            }
        }

        if (!mayHaveDense) {
            return types.toArray();
        } else {
            // Sparse types arrive in ascending group order. Sorting is needed only when dense
            // types were appended, and distinct drops types present in both parts.
            int sparseTypes = types.size();
            // Scan through degrees store and add types from there
            stores.relationshipDegreesStore.degrees(
                    nodeId,
                    new Degrees.Mutator() {
                        @Override
                        public boolean add(int type, long outgoing, long incoming, long loop) {
                            types.add(type);
                            return true;
                        }

                        // Answering true lets the degrees store report each type without first
                        // combining the directions. Only the type is used here.
                        public boolean isSplit() {
                            // True, since we don't need to sum outgoing and incoming here
                            return true;
                        }
                    },
                    cursorContext);
            if (types.size() > sparseTypes) {
                // Dense types were also found
                return types.sortThis().distinct().toArray();
            }
            return types.toArray();
        }
    }

    private void readDenseDegrees(RelationshipSelection selection, Degrees.Mutator degrees) {
        // A degrees lookup is skipped when no criterion can be dense. A -1 criterion always forces
        // it.
        if (selection.isTypeLimited()) {
            boolean shouldSearch = false;
            for (int i = 0; i < selection.numberOfCriteria(); i++) {
                int type = selection.criterionType(i);
                if (type == -1 || relTypeFilter.mayHaveType(type)) {
                    shouldSearch = true;
                    break;
                }
            }
            if (!shouldSearch) {
                return;
            }
        }
        stores.relationshipDegreesStore.degrees(nodeId, degrees, selection, cursorContext);
    }

    /**
     * Counts relationships per type as nextSparse returns them type by type, and emits one add per
     * type. For example, A out, A out, A in, B loop yields add(A, 2, 1, 0) and then add(B, 0, 0,
     * 1). It returns false as soon as the mutator refuses a type.
     */
    private boolean readSparseDegrees(RelationshipSelection selection, Degrees.Mutator degrees) {
        int currentType = -1;
        int outgoing = 0;
        int incoming = 0;
        int loop = 0;
        boolean includeType = false;
        while (nextSparse()) {
            int type = type();
            if (currentType != type) {
                if (currentType != -1 && includeType) {
                    if (!degrees.add(currentType, outgoing, incoming, loop)) {
                        return false;
                    }
                }
                currentType = type;
                outgoing = 0;
                incoming = 0;
                loop = 0;
                includeType = selection.test(type);
            }

            if (includeType) {
                RelationshipDirection direction = currentDirection();
                if (direction == RelationshipDirection.OUTGOING) {
                    outgoing++;
                } else if (direction == RelationshipDirection.INCOMING) {
                    incoming++;
                } else {
                    loop++;
                }
            }
        }
        // The last type is flushed here because no later type change triggers it.
        if (includeType) {
            return degrees.add(currentType, outgoing, incoming, loop);
        }
        return true;
    }

    boolean initializeTombstoneReading(Tombstones.Reader reader) {
        // Tombstones were copied right after the loaded groups, so the reader starts at
        // loadedRelationshipDataSize. With no tombstones nothing is initialised.
        return hasTombstones
                && reader.initialize(selectionLoadingBuffer.position(loadedRelationshipDataSize));
    }

    /**
     * This only marks the cursor uninitialised and restores the visibility default. Buffers,
     * filters and store cursors are kept for reuse.
     */
    public void reset() {
        nodeId = -1L;
        selection = null;
        includeChangesFromThisTransaction = true;
    }

    /**
     * Called at the start of every init so that no state from the previous node leaks into the
     * next traversal.
     */
    private void resetInternal() {
        clearData();
        currentTypeRelationshipIndex = -1;
        loadedRelationshipDataSize = 0;
        neighbourNodeReferenceSelection = -1;
        nodeId = -1;
        selection = null;
        selectionCriterionIndex = -1;
        currentRelationshipTypeIsDense = false;
        hasTombstones = false;
        relationshipIdSelection = -1L;
    }

    public int type() {
        // Returns -1 while no group is positioned, for example before the first next().
        return currentTypeRelationshipIndex == -1 ? -1 : currentType();
    }

    public long sourceNodeReference() {
        // Outgoing relationships start at the owning node, otherwise the neighbour is the source.
        return currentDirection() == RelationshipDirection.OUTGOING ? nodeId : neighbourNodeReference();
    }

    public long targetNodeReference() {
        // Incoming relationships end at the owning node, otherwise the neighbour is the target.
        return currentDirection() == RelationshipDirection.INCOMING ? nodeId : neighbourNodeReference();
    }

    public long neighbourNodeReference() {
        return currentOtherNodeId();
    }

    public long originNodeReference() {
        return nodeId;
    }

    @Override
    public void init(
            long nodeId,
            long reference,
            RelationshipSelection selection,
            boolean includeChangesFromThisTransaction) {
        // The reference argument is not used. Every relationship of the node matching the
        // selection is loaded, without tombstones.
        cursorAccessTracer.registerNodeRelationships(nodeId, false);
        initInternal(nodeId, selection, -1, -1L, false, includeChangesFromThisTransaction);
    }

    public boolean init(
            long nodeId,
            RelationshipSelection selection,
            long neighbourNodeReferenceSelection,
            long relationshipId,
            boolean needTombstones) {
        // Always includes this transaction's changes. The result is true only when the node's
        // relationships were loaded.
        cursorAccessTracer.registerNodeRelationships(nodeId, true);
        return initInternal(nodeId, selection, neighbourNodeReferenceSelection, relationshipId, needTombstones, true);
    }

    public boolean initTo(long nodeId, RelationshipSelection selection, long neighbourNodeReference) {
        cursorAccessTracer.registerNodeRelationships(nodeId, true);
        // Returns false only when loading stopped because the selection may reach the dense store.
        // A node that is not in use yields true, but next() then returns false because the
        // selection has been cleared.
        return doInitInternal(nodeId, selection, neighbourNodeReference, -1L, false, true, true)
                != LOAD_ABORTED_SELECTION_MAY_HAVE_DENSE;
    }

    boolean initInternal(
            long nodeId,
            RelationshipSelection selection,
            long neighbourNodeReferenceSelection,
            long relationshipId,
            boolean needTombstones,
            boolean includeChangesFromThisTransaction) {
        // True only on LOAD_SUCCESS. A node that is not in use and an aborted load both give
        // false.
        return doInitInternal(
                        nodeId,
                        selection,
                        neighbourNodeReferenceSelection,
                        relationshipId,
                        needTombstones,
                        includeChangesFromThisTransaction,
                        false)
                == LOAD_SUCCESS;
    }

    private int doInitInternal(
            long nodeId,
            RelationshipSelection selection,
            long neighbourNodeReferenceSelection,
            long relationshipId,
            boolean needTombstones,
            boolean includeChangesFromThisTransaction,
            boolean abortIfSelectionMayHaveDense) {
        // The fields are set before load(), because load() and the cursor getters read the
        // visibility flag and selection from them.
        assert !closed;
        resetInternal();
        ensureBufferAllocated();
        this.nodeId = nodeId;
        this.neighbourNodeReferenceSelection = neighbourNodeReferenceSelection;
        this.relationshipIdSelection = relationshipId;
        this.selection = selection;
        this.includeChangesFromThisTransaction = includeChangesFromThisTransaction;
        int result = load(nodeId, selection, needTombstones, abortIfSelectionMayHaveDense);
        // Success makes the criteria start at 0 and points the inherited Reader at the buffer.
        // Failure clears the selection so next() returns false.
        if (result == LOAD_SUCCESS) {
            selectionCriterionIndex = 0;
            // An empty sparse part skips Reader initialisation, which happens when every selected
            // type is dense.
            if (loadedRelationshipDataSize > 0) {
                initialize(selectionLoadingBuffer.position(0), nodeId, loadedRelationshipDataSize);
            }
            currentRelationshipTypeIsDense = false;
        } else {
            this.selection = null;
        }
        return result;
    }

    public void setTracer(ReadTracer tracer) {
        // While set, the tracer is told of every relationship that next() returns.
        this.tracer = tracer;
    }

    public void removeTracer() {
        this.tracer = null;
    }

    @Override
    public void close() {
        // The closed flag is checked by an assertion in doInitInternal, so a closed cursor must
        // not be re-initialised.
        closed = true;
        closeDenseCursor();
    }

    private void closeDenseCursor() {
        // The field is cleared in the finally block, so a failed close still leads to a fresh
        // cursor on the next dense read.
        if (denseCursor != null) {
            try {
                denseCursor.close();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            } finally {
                denseCursor = null;
            }
        }
    }

    /**
     * Answers only from the X1 header and type filter, without loading any relationships. It
     * throws when the node has no X1 record, rather than reporting not in use as load() does.
     */
    boolean relationshipSideMayHaveDense(long nodeId, RelationshipSelection selection) {
        PageCursor cursor = x1Cursor();
        try {

            if (!stores.x1Store.relationships.positionCursor(cursor, nodeId)) {
                throw new IOException("X1 page does not exist for node " + nodeId);
            }

            boolean mayHaveDenseInRecord = false;
            cursor.mark();
            RelationshipTypeBloomFilter localTypeFilter = null;
            BlockLayoutVersion layoutVersion = stores.layoutVersion();
            // An optimistic read retried from the mark. The header and filter are reread until the
            // page read is consistent.
            do {
                cursor.setOffsetToMark();

                byte header = X1Record.readRecordHeader(cursor);
                BlockFormatVersion version = layoutVersion.versionOrUnknown(header);
                if (!layoutVersion.validVersion(version)) {
                    cursor.setCursorException(
                            version + " is not a valid version. Id: " + nodeId + ", offset: " + cursor.getOffset());
                } else {

                    boolean inUse = X1Record.inUse(header);
                    if (inUse) {
                        boolean hasXd = X1Record.hasXd(header);
                        if (hasXd) {
                            // skip the dynamic id
                            cursor.setOffset(cursor.getOffset() + 6);
                        }

                        int dataOffset = cursor.getOffset();
                        byte relationshipX1DataHeader = NodeRelsFormat.readRelationshipX1DataHeader(cursor);
                        mayHaveDenseInRecord =
                                NodeRelsFormat.relationshipX1DataHeaderMayHaveDense(relationshipX1DataHeader);
                        // The filter is read only when the answer depends on types. Without a type
                        // limit, dense presence alone decides.
                        if (mayHaveDenseInRecord && selection.isTypeLimited()) {
                            // load bloom filter
                            if (localTypeFilter == null) {
                                localTypeFilter = RelationshipTypeBloomFilter.empty(
                                        stores.recordSizes.relationshipTypeBloomFilterNumLongs);
                            }
                            cursor.setOffset(
                                    dataOffset + NodeRelsFormat.x1RelTypeFilterPosition(relationshipX1DataHeader));
                            localTypeFilter.deserialize(cursor);
                        }
                    } else {
                        mayHaveDenseInRecord = false;
                    }
                }

            } while (cursor.shouldRetry());
            PageCursorUtil.checkPageCursorAfterInteraction(cursor, nodeId);

            // early return logic
            if (!mayHaveDenseInRecord) {
                return false;
            }

            // check bloom filter (if relevant)
            if (selection.isTypeLimited()) {
                int numberOfCriteria = selection.numberOfCriteria();
                for (int i = 0; i < numberOfCriteria; i++) {
                    int criterionType = selection.criterionType(i);
                    if (localTypeFilter.mayHaveType(criterionType)) {
                        return true;
                    }
                }
                return false; // all types checked - no match - then done and not found
            } else {
                // otherwise all relationships are included
                return true;
            }

        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
