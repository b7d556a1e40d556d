/*
 * Turns a relationship's list of storage properties into encoded block-format property data. One
 * encoding buffer and one reusable buffer are shared by every convert call. Both buffers are
 * charged to the memory tracker when the object is built, reused for each relationship, and
 * released by close. An instance therefore serves a sequence of convert calls and must be closed
 * once when it is no longer needed.
 */
package org.neo4j.internal.blockformat.importer;

import java.io.IOException;
import java.util.List;

import org.neo4j.common.EntityType;
import org.neo4j.internal.blockformat.BlockByteBuffer;
import org.neo4j.internal.blockformat.CommitSerializationBuffers;
import org.neo4j.internal.blockformat.GraphUpdates;
import org.neo4j.internal.blockformat.MutableProperties;
import org.neo4j.internal.blockformat.TrackedReusableBlockByteBuffer;
import org.neo4j.io.IOUtils;
import org.neo4j.memory.MemoryTracker;
import org.neo4j.storageengine.api.StorageProperty;

class ToEncodedProperties implements AutoCloseable {
    private final GraphUpdates.SerializationContext serializationContext;
    private final IdUpdates idUpdates;
    private final BlockByteBuffer encodingBuffer;
    private final TrackedReusableBlockByteBuffer reusedBuffer;
    private final MemoryTracker memoryTracker;

    ToEncodedProperties(
            GraphUpdates.SerializationContext serializationContext, IdUpdates idUpdates, MemoryTracker memoryTracker) {
        this.serializationContext = serializationContext;
        this.idUpdates = idUpdates;
        // Sized by CommitSerializationBuffers.xdNodeBufferSize for the current stores, and held
        // until close releases it against the same memory tracker.
        this.encodingBuffer = BlockByteBuffer.allocate(
                CommitSerializationBuffers.xdNodeBufferSize(serializationContext.stores()), memoryTracker);
        this.reusedBuffer = new TrackedReusableBlockByteBuffer(memoryTracker);
        this.memoryTracker = memoryTracker;
    }

    ToEncodedProperties(RangeImportContext importContext) {
        this(importContext.serializationContext(), importContext.idUpdates(),
                importContext.serializationContext().memoryTracker());
    }


    PropertiesEncoder.EncodedProperties convert(long relationshipId, List<StorageProperty> properties)
            throws IOException {
        // Properties are first gathered into a MutableProperties for this relationship, one
        // process call each in list order; an empty list still goes on to encodeProperties as an
        // empty set.
        var mutableProperties = MutableProperties.empty(relationshipId, EntityType.RELATIONSHIP);
        for (var property : properties) {
            mutableProperties.process(property);
        }
        return BlockImportLogicHelpers.encodeProperties(this.serializationContext.stores(),
                this.serializationContext.version(), this.serializationContext.serialization().versionCustomizations(),
                this.idUpdates, this.serializationContext.idSequenceProvider(), this.encodingBuffer, relationshipId,
                mutableProperties, this.serializationContext.memoryTracker(),
                this.serializationContext.cursorContext(), this.serializationContext.storeCursors(), this.reusedBuffer);
    }

    @Override
    public void close() throws IOException {
        // closeAll attempts both closes even if one fails; wrapping the buffer release in a lambda
        // lets it take part in that same close.
        IOUtils.closeAll(new AutoCloseable[] {
            this.reusedBuffer, () -> BlockByteBuffer.releaseBuffer(this.encodingBuffer, this.memoryTracker)
        });
    }
}
