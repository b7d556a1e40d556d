/*
 * The part of a dense relationship cursor that does not depend on how a store keys its tree. A
 * group request becomes one seek over the range of the node's keys that can match, from the
 * lowest to the highest direction bits asked for, and the rows that do not match the type,
 * direction or neighbour asked for are skipped. A single request seeks its exact key. A store
 * supplies the keys and runs the seeks.
 */
package org.neo4j.internal.blockformat.dense;

import static org.neo4j.internal.blockformat.dense.DenseStoreUtil.DIRECTION_BITS_LOOP;
import static org.neo4j.internal.blockformat.dense.DenseStoreUtil.DIRECTION_BIT_INCOMING;
import static org.neo4j.internal.blockformat.dense.DenseStoreUtil.DIRECTION_BIT_OUTGOING;

import java.io.IOException;
import java.io.UncheckedIOException;

import org.neo4j.common.EntityType;
import org.neo4j.graphdb.Direction;
import org.neo4j.index.internal.gbptree.Seeker;
import org.neo4j.internal.blockformat.BlockByteBuffer;
import org.neo4j.internal.blockformat.BlockPropertyCursor;
import org.neo4j.internal.blockformat.CursorAccessPatternTracer;
import org.neo4j.internal.blockformat.RelationshipId;
import org.neo4j.io.pagecache.context.CursorContext;
import org.neo4j.memory.MemoryTracker;
import org.neo4j.storageengine.api.PropertySelection;
import org.neo4j.storageengine.api.RelationshipDirection;
import org.neo4j.storageengine.api.StoragePropertyCursor;

abstract class AbstractDenseRelationshipCursor<KEY> implements DenseRelationshipCursor {
    /**
     * The type or neighbour of a group request that any type or neighbour matches.
     */
    static final int ANY = -1;

    private final CursorAccessPatternTracer.ThreadAccess access;
    private final CursorContext cursorContext;
    private final boolean includesChangesFromThisTransaction;

    private Seeker<KEY, DenseValue> seeker;
    private boolean positioned;
    private long nodeId;
    private int typeFilter;
    private long neighbourFilter;
    private boolean includeOutgoing;
    private boolean includeIncoming;
    private boolean includeLoops;

    private RelationshipInfo current;
    private DenseValue currentValue;

    AbstractDenseRelationshipCursor(
            CursorAccessPatternTracer.ThreadAccess access,
            CursorContext cursorContext,
            MemoryTracker memoryTracker,
            boolean includesChangesFromThisTransaction) {
        this.access = access;
        this.cursorContext = includesChangesFromThisTransaction
                ? cursorContext
                : cursorContext.noCurrentTransactionContext();
        this.includesChangesFromThisTransaction = includesChangesFromThisTransaction;
    }

    protected abstract RelationshipInfo convertKey(KEY key);

    /**
     * The exact key of one relationship.
     */
    protected abstract KEY createKey(
            long nodeId, int type, Direction direction, long neighbourNodeId, long compactRelationshipId);

    /**
     * A bound of a range of the node's keys; direction bits 0 make the bound of the whole node.
     */
    protected abstract KEY createGroupBound(
            long nodeId, int type, int directionBits, long neighbourNodeId, long compactRelationshipId);

    protected abstract Seeker<KEY, DenseValue> allocateSeeker(CursorContext cursorContext) throws IOException;

    protected abstract void seek(Seeker<KEY, DenseValue> seeker, long nodeId, KEY from, KEY to, boolean readProperties)
            throws IOException;

    /**
     * The type that a key holds for a requested type. Only bounds of a whole node are made for any
     * type, and those ignore the type, so any type is held as 0.
     */
    protected static int fromType(int type) {
        return type == ANY ? 0 : type;
    }

    @Override
    public void initializeGroup(
            long nodeId,
            int type,
            Direction direction,
            long neighbourNodeId,
            boolean excludeLoops,
            boolean readProperties) {
        this.nodeId = nodeId;
        this.typeFilter = type;
        this.neighbourFilter = neighbourNodeId;
        this.includeOutgoing = direction != Direction.INCOMING;
        this.includeIncoming = direction != Direction.OUTGOING;
        this.includeLoops = !excludeLoops;
        KEY from;
        KEY to;
        if (type == ANY) {
            from = createGroupBound(nodeId, type, 0, 0, 0);
            to = createGroupBound(nodeId + 1, type, 0, 0, 0);
        } else {
            // Keys of a type are ordered outgoing, loop, incoming (see
            // DenseStoreUtil.compareDirectionBits), so the range runs from the first of those
            // asked for to the last.
            int lowestBits = includeOutgoing ? DIRECTION_BIT_OUTGOING : includeLoops ? DIRECTION_BITS_LOOP : DIRECTION_BIT_INCOMING;
            int highestBits = includeIncoming ? DIRECTION_BIT_INCOMING : includeLoops ? DIRECTION_BITS_LOOP : DIRECTION_BIT_OUTGOING;
            boolean anyNeighbour = neighbourNodeId == ANY;
            from = createGroupBound(
                    nodeId, type, lowestBits, anyNeighbour ? Long.MIN_VALUE : neighbourNodeId, Long.MIN_VALUE);
            to = createGroupBound(
                    nodeId, type, highestBits, anyNeighbour ? Long.MAX_VALUE : neighbourNodeId, Long.MAX_VALUE);
        }
        position(from, to, readProperties);
    }

    @Override
    public void initializeSingle(
            long nodeId,
            int type,
            Direction direction,
            long neighbourNodeId,
            long relationshipId,
            boolean readProperties) {
        this.nodeId = nodeId;
        this.typeFilter = ANY;
        this.neighbourFilter = ANY;
        this.includeOutgoing = true;
        this.includeIncoming = true;
        this.includeLoops = true;
        KEY key = createKey(nodeId, type, direction, neighbourNodeId, RelationshipId.toCompact(relationshipId));
        position(key, key, readProperties);
    }

    private void position(KEY from, KEY to, boolean readProperties) {
        current = null;
        currentValue = null;
        try {
            if (seeker == null) {
                seeker = allocateSeeker(cursorContext);
            }
            seek(seeker, nodeId, from, to, readProperties);
            positioned = true;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public boolean next() {
        if (!positioned) {
            return false;
        }
        try {
            while (seeker.next()) {
                RelationshipInfo info = convertKey(seeker.key());
                if (matches(info)) {
                    current = info;
                    currentValue = seeker.value();
                    return true;
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        positioned = false;
        current = null;
        currentValue = null;
        return false;
    }

    private boolean matches(RelationshipInfo info) {
        boolean directionMatches = switch (info.direction()) {
            case OUTGOING -> includeOutgoing;
            case INCOMING -> includeIncoming;
            case LOOP -> includeLoops;
        };
        return directionMatches
                && (typeFilter == ANY || info.typeId() == typeFilter)
                && (neighbourFilter == ANY || info.neighbourNodeId() == neighbourFilter);
    }

    @Override
    public long originNodeId() {
        return nodeId;
    }

    @Override
    public int type() {
        return current.typeId();
    }

    @Override
    public RelationshipDirection direction() {
        return current.direction();
    }

    @Override
    public long relationshipId() {
        return RelationshipId.fromCompact(
                current.compactRelationshipId(),
                nodeId,
                current.neighbourNodeId(),
                current.typeId(),
                current.direction() != RelationshipDirection.INCOMING);
    }

    @Override
    public long neighbourNodeId() {
        return current.neighbourNodeId();
    }

    @Override
    public boolean hasProperties() {
        return currentValue.propertiesOffloaded || currentValue.data.limit() > 0;
    }

    /**
     * Inline properties are decoded from the row's data, offloaded ones are read from the huge
     * entity store by relationship id.
     */
    @Override
    public void properties(StoragePropertyCursor propertyCursor, PropertySelection selection) {
        var blockPropertyCursor = (BlockPropertyCursor) propertyCursor;
        int numProperties;
        if (currentValue.propertiesOffloaded) {
            numProperties =
                    blockPropertyCursor.readHugePropertyValues(relationshipId(), EntityType.RELATIONSHIP, selection);
        } else if (currentValue.data.limit() > 0) {
            numProperties = blockPropertyCursor.readPropertyValuesFrom(
                    relationshipId(), EntityType.RELATIONSHIP, selection, currentValue.data.position(0));
        } else {
            blockPropertyCursor.reset();
            numProperties = 0;
        }
        access.registerRelationshipPropertiesDirect(numProperties);
    }

    @Override
    public BlockByteBuffer getPropertiesBuffer() {
        return currentValue.data.position(0);
    }

    @Override
    public boolean propertiesOffloaded() {
        return currentValue.propertiesOffloaded;
    }

    @Override
    public boolean includesChangesFromThisTransaction() {
        return includesChangesFromThisTransaction;
    }

    @Override
    public void close() throws IOException {
        positioned = false;
        current = null;
        currentValue = null;
        if (seeker != null) {
            var toClose = seeker;
            seeker = null;
            toClose.close();
        }
    }
}
