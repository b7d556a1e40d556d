/*
 * Builds the create commands of an empty x1 node (no labels, no properties) and of an empty x1
 * relationships record, for nodes that an import writes or reaches without data of their own.
 */
package org.neo4j.internal.blockformat.importer;

import org.neo4j.internal.blockformat.BlockCommandSerialization;
import org.neo4j.internal.blockformat.BlockFormatVersion;
import org.neo4j.internal.blockformat.CommitSerializationBuffers;
import org.neo4j.internal.blockformat.GraphUpdates;
import org.neo4j.internal.blockformat.MutableNode;
import org.neo4j.internal.blockformat.MutableRelationships;
import org.neo4j.internal.blockformat.NodeCommand;
import org.neo4j.internal.blockformat.RelationshipsCommand;
import org.neo4j.internal.blockformat.Stores;
import org.neo4j.internal.blockformat.Tombstones;
import org.neo4j.io.pagecache.context.CursorContext;
import org.neo4j.memory.MemoryTracker;

public class EmptyX1RecordCreator {
    private final BlockCommandSerialization serialization;
    private final BlockFormatVersion version;
    private final Stores stores;
    private final CommitSerializationBuffers buffers;
    private final MemoryTracker memoryTracker;
    private final CursorContext cursorContext;

    public EmptyX1RecordCreator(
            BlockCommandSerialization serialization,
            BlockFormatVersion version,
            Stores stores,
            CommitSerializationBuffers buffers,
            MemoryTracker memoryTracker,
            CursorContext cursorContext) {
        this.serialization = serialization;
        this.version = version;
        this.stores = stores;
        this.buffers = buffers;
        this.memoryTracker = memoryTracker;
        this.cursorContext = cursorContext;
    }

    public NodeCommand createEmptyNode(long nodeId) {
        try (var context = context()) {
            return MutableNode.create().serialize(nodeId, context);
        }
    }

    public RelationshipsCommand createEmptyRelationships(long nodeId) {
        try (var context = context()) {
            return MutableRelationships.create().create(nodeId, context);
        }
    }

    /**
     * Nothing stored is read and no id is allocated for empty records, so the context has no
     * store cursors and no id sequences.
     */
    private GraphUpdates.SerializationContext context() {
        return GraphUpdates.serializationContext(
                serialization,
                version,
                stores,
                Tombstones.NONE,
                buffers,
                null,
                cursorContext,
                memoryTracker,
                null,
                false);
    }
}
