/*
 * Iterates over the selected properties of one node or relationship, held in parallel keys and
 * values arrays with numKeys valid entries. The arrays are filled either by
 * readPropertyValuesFrom, which decodes a packed property block from a buffer, or by
 * readHugePropertyValues, which loads them from the huge entity store. The init methods either
 * delegate to a given entity cursor's properties call or, given a reference, position an internal
 * node or relationship cursor created on first use and read through it. next walks the entries,
 * propertyKey and propertyValue read the current one, and values may stay lazy until propertyValue
 * forces an eager read.
 */
package org.neo4j.internal.blockformat;

import org.neo4j.common.EntityType;
import org.neo4j.index.internal.gbptree.DataTreeNotFoundException;
import org.neo4j.internal.blockformat.huge.HugeEntityStore;
import org.neo4j.io.pagecache.context.CursorContext;
import org.neo4j.memory.MemoryTracker;
import org.neo4j.storageengine.api.LongReference;
import org.neo4j.storageengine.api.PropertySelection;
import org.neo4j.storageengine.api.Reference;
import org.neo4j.storageengine.api.StorageNodeCursor;
import org.neo4j.storageengine.api.StoragePropertyCursor;
import org.neo4j.storageengine.api.StorageRelationshipCursor;
import org.neo4j.storageengine.api.cursor.StoreCursors;
import org.neo4j.values.storable.Value;
import org.neo4j.values.storable.ValueGroup;
import org.neo4j.values.storable.Values;

public class BlockPropertyCursor implements StoragePropertyCursor {
    private final Stores stores;
    private final CursorAccessPatternTracer cursorAccessPatternTracer;
    private final CursorContext cursorContext;
    private final StoreCursors storeCursors;
    private final MemoryTracker memoryTracker;
    private final CursorAccessPatternTracer.ThreadAccess access;
    /**
     * Reused across big value reads so each read does not allocate its own buffer; it is released
     * in close.
     */
    private final TrackedReusableBlockByteBuffer reusedBigValueBuffer;

    private final LayoutBasedCursorSelector cursorSelector;

    private BlockNodeCursor nodeCursor;
    private BlockRelationshipScanCursor relationshipCursor;

    /**
     * Arrays are reused between reads and grown only when a read selects more keys than they hold;
     * numKeys, not their length, bounds the valid entries.
     */
    private int[] keys;
    private Value[] values;
    private int numKeys;
    /**
     * Starts at -1 after every read, so the first next moves to index 0.
     */
    private int currentSelectionIndex;
    /**
     * Kept so the assertion in propertyValue can tell a value that was deliberately excluded from
     * one that is missing.
     */
    private PropertySelection selection;

    public BlockPropertyCursor(
            Stores stores,
            CursorAccessPatternTracer cursorAccessPatternTracer,
            CursorContext cursorContext,
            StoreCursors storeCursors,
            MemoryTracker memoryTracker,
            LayoutBasedCursorSelector cursorSelector) {
        this.stores = stores;
        this.cursorAccessPatternTracer = cursorAccessPatternTracer;
        this.access = cursorAccessPatternTracer.access();
        this.cursorContext = cursorContext;
        this.storeCursors = storeCursors;
        this.memoryTracker = memoryTracker;
        this.reusedBigValueBuffer = new TrackedReusableBlockByteBuffer(memoryTracker);
        this.cursorSelector = cursorSelector;
    }

    @Override
    public boolean next() {
        // Null entries are skipped; a values array that was never allocated makes the cursor
        // empty.
        while (values != null && currentSelectionIndex + 1 < numKeys) {
            currentSelectionIndex++;
            if (values[currentSelectionIndex] != null) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void reset() {
        // Only the count is cleared; the arrays stay allocated for the next read, and propertyKey
        // returns -1 until then.
        numKeys = 0;
    }

    @Override
    public void close() {
        var localNodeCursor = nodeCursor;
        var localRelationshipCursor = relationshipCursor;
        // Try-with-resources closes in reverse order (node cursor, relationship cursor, then the
        // buffer) and skips null resources, so cursors never created are fine.
        try (var ignored1 = reusedBigValueBuffer;
                var ignored2 = localRelationshipCursor;
                var ignored3 = localNodeCursor) {
            // Cleared so a later init on this cursor creates fresh internal cursors instead of
            // reusing closed ones.
            nodeCursor = null;
            relationshipCursor = null;
        }
    }

    public void initNodeProperties(StorageNodeCursor nodeCursor, PropertySelection selection) {
        nodeCursor.properties(this, selection);
        // Read after properties returns, so the tracer sees the count that call left in numKeys.
        access.registerNodeProperties(numKeys);
    }

    public void initNodeProperties(Reference reference, PropertySelection selection, long ownerReference) {
        // Even with a reference, the node must be checked to be in use since this cursor can be reused.
        if (reference != LongReference.NULL_REFERENCE) {
            // Created once and kept for later references, then closed together with this cursor.
            if (nodeCursor == null) {
                nodeCursor = cursorSelector.nodeCursor(
                        InternalErrorTracer.NO_TRACER,
                        stores,
                        cursorAccessPatternTracer,
                        cursorContext,
                        storeCursors,
                        memoryTracker,
                        BlockNodeCursor.BlockCursorType.PROPERTY);
            }
            var ref = (BlockReference.Node) reference;
            nodeCursor.single(ref.id());
            // A node that is not in use makes next return false, and the cursor falls through to
            // reset and reads as empty.
            if (nodeCursor.next()) {
                nodeCursor.properties(this, selection);
                access.registerNodeProperties(numKeys);
                return;
            }
        }

        // Reached for a null reference or an entity not in use, so stale properties from an
        // earlier use are never exposed.
        reset();
    }

    public void initRelationshipProperties(
            StorageRelationshipCursor relationshipCursor, PropertySelection selection) {
        relationshipCursor.properties(this, selection);
        access.registerRelationshipPropertiesDirect(numKeys);
    }

    public void initRelationshipProperties(Reference reference, PropertySelection selection, long ownerReference) {
        // Even with a reference, the relationship must be checked to be in use since this cursor can be reused.
        if (reference != LongReference.NULL_REFERENCE) {
            if (relationshipCursor == null) {
                relationshipCursor = cursorSelector.relationshipScanCursor(
                        InternalErrorTracer.NO_TRACER,
                        stores,
                        cursorAccessPatternTracer,
                        cursorContext,
                        storeCursors,
                        memoryTracker);
            }
            var ref = (BlockReference.Relationship) reference;
            // Positions on the exact relationship using its source node, type and end node from
            // the reference, not only its id.
            relationshipCursor.single(ref.id(), ref.sourceNodeId(), ref.type(), ref.endNodeId());
            if (relationshipCursor.next()) {
                relationshipCursor.properties(this, selection);
                access.registerRelationshipPropertiesByReference(numKeys);
                return;
            }
        }

        reset();
    }

    @Override
    public int propertyKey() {
        // With entries present, next must have been called first, since the index is -1 right
        // after a read.
        return this.numKeys > 0 ? this.keys[this.currentSelectionIndex] : -1;
    }

    public ValueGroup propertyType() {
        return propertyValue().valueGroup();
    }

    /**
     * Returns the value as it was read, which may be lazy, i.e. not eagerly read,
     * unlike {@link #propertyValue()}.
     */
    public Value rawPropertyValue() {
        return this.numKeys > 0 ? this.values[this.currentSelectionIndex] : Values.NO_VALUE;
    }

    @Override
    public Value propertyValue() {
        if (this.numKeys > 0) {
            var value = this.values[this.currentSelectionIndex];
            // A NO_VALUE entry is only expected when the selection asked for the key but not its
            // value.
            assert value != Values.NO_VALUE || this.selection.includeValue(this.keys[this.currentSelectionIndex])
                    : "Value for key:" + keys[currentSelectionIndex] + " not available due to selection excluded its"
                            + " value.";
            // Lazy values from the raw read are materialised here, with the memory tracker
            // accounting for that work.
            return PropertyValueFormat.ensureEagerlyRead(value, memoryTracker);
        }
        return Values.NO_VALUE;
    }

    public int readPropertyValuesFrom(
            long ownerId, EntityType ownerType, PropertySelection selection, ReadBuffer buffer) {
        // The header gives whether keys use the small encoding, how many keys exist, and the base
        // key the per-entry deltas add to.
        long keysHeader = Properties.readKeysHeader(buffer);
        boolean onlySmallKeys = Properties.smallKeysFromKeysHeader(keysHeader);
        int numExisting = Properties.numKeysFromKeysHeader(keysHeader);
        int key = Properties.baseKeyFromKeysHeader(keysHeader);
        int foundIndex = 0;

        // Values sit after all key entries, so the first value starts past numExisting entries of
        // the key size; e.g. 3 entries of size 2 put it 6 bytes on.
        int valueOffset = buffer.position() + numExisting * Properties.keySize(onlySmallKeys);

        int selectionSize = selection.numberOfKeys();
        // A selection size of -1 selects every key, so room is made for all existing keys.
        int numSelected = selectionSize != -1 ? selectionSize : numExisting;
        ensureKeyValueArraySize(numSelected);
        // Stops once every selected key is found, leaving later entries unread.
        for (int i = 0; foundIndex < numSelected && i < numExisting; i++) {
            long keyAndValueSize = Properties.readKeyAndValueSize(buffer, onlySmallKeys);
            // Keys are delta encoded: with base 10 and deltas 1 then 3, the keys are 11 and 14.
            key += Properties.keyOfKeyAndValueSize(keyAndValueSize);
            if (selection.test(key)) {
                keys[foundIndex] = key;
                if (!selection.includeValue(key)) {
                    values[foundIndex] = Values.NO_VALUE;
                } else {
                    // Reading a value moves the buffer into the value area, so the position in the
                    // key entries is saved and restored afterwards.
                    int stashedPosition = buffer.position();

                    values[foundIndex] = PropertyValueFormat.read(
                            ownerId,
                            ownerType,
                            buffer.position(valueOffset),
                            stores.bigPropertyValueStore,
                            stores.vectorStores,
                            storeCursors,
                            reusedBigValueBuffer);
                    buffer.position(stashedPosition);
                }
                ++foundIndex;
            }
            // Advances past every value, selected or not; with sizes 4 then 8, the second value
            // starts 4 bytes after the first.
            valueOffset += Properties.valueSizeOfKeyAndValueSize(keyAndValueSize);
        }
        this.numKeys = foundIndex;
        this.currentSelectionIndex = -1;
        this.selection = selection;
        return numKeys;
    }

    public int readHugePropertyValues(long entityId, EntityType entityType, PropertySelection selection) {
        try {
            HugeEntityStore.HugeProperties result = stores.hugeEntityStore.readProperties(
                    entityId, entityType, selection, storeCursors, cursorContext, false, reusedBigValueBuffer);
            // The result's arrays replace the reused ones, so the key array's length equals the
            // count of read properties.
            this.keys = result.keys();
            this.values = result.values();
            this.numKeys = keys.length;
            this.selection = selection;
            return keys.length;
        } catch (DataTreeNotFoundException e) {
            // A missing data tree reads as no properties; next still returns false because numKeys
            // is 0.
            keys = null;
            numKeys = 0;
            return 0;
        } finally {
            // Runs on both paths so iteration always restarts from the first entry.
            currentSelectionIndex = -1;
        }
    }

    private void ensureKeyValueArraySize(int numSelected) {
        // Both arrays are replaced together, keyed only on the keys array's length, and existing
        // contents are not copied.
        if (keys == null || keys.length < numSelected) {
            keys = new int[numSelected];
            values = new Value[numSelected];
        }
    }
}
