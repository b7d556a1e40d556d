/*
 * Finds one relationship by its id and reads it from the relationships of a node it belongs to.
 * The source, type and target come with the id when the caller has them, and a mapped id gets them
 * from the relationship id map. A local id gives the node that owns it, the source for an outgoing
 * scheme and the target for an incoming one, and its type. The node's relationships of that type
 * are then walked, in both directions since a loop sits among the incoming ones, until the id is
 * met.
 */
package org.neo4j.internal.blockformat;

import org.neo4j.graphdb.Direction;
import org.neo4j.io.pagecache.context.CursorContext;
import org.neo4j.memory.MemoryTracker;
import org.neo4j.storageengine.api.PropertySelection;
import org.neo4j.storageengine.api.Reference;
import org.neo4j.storageengine.api.RelationshipSelection;
import org.neo4j.storageengine.api.StoragePropertyCursor;
import org.neo4j.storageengine.api.StorageRelationshipScanCursor;
import org.neo4j.storageengine.api.cursor.StoreCursors;

public class BlockRelationshipScanCursor implements StorageRelationshipScanCursor, BlockRelationshipCursor {
    private final Stores stores;
    private final StoreCursors storeCursors;
    private final BlockRelationshipTraversalCursor relationships;
    private final RelationshipIdMapRecord mappedRecord = new RelationshipIdMapRecord();
    private long relationshipId = -1;
    private long nodeId;
    private long neighbourNodeId;
    private int type;

    public BlockRelationshipScanCursor(
            Stores stores,
            CursorAccessPatternTracer cursorAccessPatternTracer,
            CursorContext cursorContext,
            StoreCursors storeCursors,
            MemoryTracker memoryTracker,
            LayoutBasedCursorSelector cursorSelector) {
        this.stores = stores;
        this.storeCursors = storeCursors;
        this.relationships = cursorSelector.relationshipTraversalCursor(
                InternalErrorTracer.NO_TRACER,
                stores,
                cursorAccessPatternTracer,
                cursorContext,
                storeCursors,
                memoryTracker);
    }

    @Override
    public void single(long reference) {
        relationshipId = reference;
        neighbourNodeId = -1;
        if (RelationshipId.isMapped(reference)) {
            if (!stores.relationshipIdMapStore.read(storeCursors, mappedRecord, reference) || !mappedRecord.inUse()) {
                relationshipId = -1;
                return;
            }
            single(reference, mappedRecord.sourceNode(), mappedRecord.relationshipType(), mappedRecord.targetNode());
        } else {
            var scheme = RelationshipId.LocalScheme.decode(reference);
            if (scheme == null) {
                relationshipId = -1;
                return;
            }
            nodeId = scheme.nodeId(reference);
            type = scheme.type(reference);
        }
    }

    public void single(long reference, long sourceNodeId, int type, long targetNodeId) {
        this.relationshipId = reference;
        this.nodeId = sourceNodeId;
        this.type = type;
        this.neighbourNodeId = targetNodeId;
    }

    /**
     * True the first time after single when the relationship is there.
     */
    @Override
    public boolean next() {
        if (relationshipId == -1) {
            return false;
        }
        long id = relationshipId;
        relationshipId = -1;
        if (!relationships.init(
                nodeId, RelationshipSelection.selection(type, Direction.BOTH), neighbourNodeId, id, false)) {
            return false;
        }
        while (relationships.next()) {
            if (relationships.entityReference() == id) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void reset() {
        relationshipId = -1;
        relationships.reset();
    }

    @Override
    public boolean hasProperties() {
        return relationships.hasProperties();
    }

    @Override
    public Reference propertiesReference() {
        return relationships.propertiesReference();
    }

    @Override
    public void properties(StoragePropertyCursor propertyCursor, PropertySelection selection) {
        relationships.properties(propertyCursor, selection);
    }

    @Override
    public long entityReference() {
        return relationships.entityReference();
    }

    @Override
    public int type() {
        return relationships.type();
    }

    @Override
    public long sourceNodeReference() {
        return relationships.sourceNodeReference();
    }

    @Override
    public long targetNodeReference() {
        return relationships.targetNodeReference();
    }

    @Override
    public void close() {
        relationships.close();
    }
}
