/*
 * Serializes node commands in a block format where created and deleted big value records each
 * carry their own count. writeNodeCommandHeader packs presence flags, the mode and two-bit size
 * codes into four header bytes. readNodeCommandData reads those four bytes from a separate header
 * buffer and then reads the variable body from the channel. Every bit position used by the writer
 * must therefore match the one the reader decodes. Two shared instances use this same layout for
 * different kernel versions, and both report a fixed set of version customizations.
 */
package org.neo4j.internal.blockformat;

import java.io.IOException;

import org.neo4j.io.fs.ReadableChannel;
import org.neo4j.io.fs.WritableChannel;
import org.neo4j.kernel.KernelVersion;
import org.neo4j.memory.MemoryTracker;

/**
 * Node command format with:
 * <ul>
 *     <li>asymmetric big value records, meaning with separate counters for created and for deleted big value records</li>
 * </ul>
 */
public class BlockCommandSerializationV2026_01 extends BlockCommandSerializationV2025_11 {
    /**
     * Both singletons share one layout and differ only in the kernel version they are built with.
     */
    static final BlockCommandSerializationV2026_01 V2026_01_INSTANCE =
            new BlockCommandSerializationV2026_01(KernelVersion.V2026_01);
    static final BlockCommandSerializationV2026_01 V2026_02_INSTANCE =
            new BlockCommandSerializationV2026_01(KernelVersion.V2026_02);

    // format:
    // headerBytes:
    //    header1: node id size code (bits 0..1), has X1, has XD, labels changed, properties changed,
    //             has index data, has unchanged XD id
    //    header2: XD before id size code (bits 0..1), created big records count size code (bits 2..3),
    //             deleted big records count size code (bits 4..5), XD id size code (bits 6..7)
    //    header3: huge node properties count size code (bits 0..1), had/has huge properties,
    //             had/has huge labels, has added huge labels, has removed huge labels
    //    header4: deleted vector records count size code (bits 0..1), created vector records count size code
    //             (bits 2..3), mode (bits 4..5), has XD before, has X1 before
    // bufferData:
    //    X1:
    //    X1Before:
    //    XD:
    //    XDBefore:
    //    Index data (may be empty):
    //    created and deleted big records
    //    huge node property changes, typically empty
    //    huge labels added, typically empty
    //    huge labels removed, typically empty
    //    created and deleted vector records

    private static final int NODE_H4_MODE_SHIFT = 4; // when queried like this: (header4 >>> NODE_H4_MODE_SHIFT) & 0b11;

    /**
     * Per-instance customizations returned by versionCustomizations(): relationship property
     * offload and identical value tracking are on, while UUID, vector array and float16 vector
     * value types are off.
     */
    private final GraphUpdates.VersionCustomizations versionCustomizations =
            new GraphUpdates.VersionCustomizations() {
                @Override
                public boolean supportsRelationshipPropertiesDataOffload() {
                    return true;
                }

                @Override
                public boolean supportsIdenticalPropertyValueTracking() {
                    return true;
                }

                @Override
                public boolean supportsUUIDValueType() {
                    return false;
                }

                @Override
                public boolean supportsVectorArrayValueType() {
                    return false;
                }

                @Override
                public boolean supportsFloat16VectorValueType() {
                    return false;
                }
            };

    /**
     * Protected so that subclasses for later kernel versions can reuse this node layout.
     */
    protected BlockCommandSerializationV2026_01(KernelVersion kernelVersion) {
        super(kernelVersion);
    }

    @Override
    protected void writeNodeCommandHeader(WritableChannel channel, NodeCommand command) throws IOException {
        // Bits 0..1 hold the size code that longSizeCode picks for nodeId, and the reader passes
        // it to getCompactLong. Flag bits start at bit 2 so they never overlap this code.
        int header1 = longSizeCode(command.nodeId);
        header1 |= command.x1 != null ? NODE_H1_FLAG_HAS_X1 : 0;
        header1 |= command.xd != null ? NODE_H1_FLAG_HAS_XD : 0;
        // An unchangedXdId of -1 means there is none. Bit 7 makes the reader read an XD id even
        // when xd itself is null.
        header1 |= command.unchangedXdId != -1 ? NODE_H1_FLAG_HAS_XD_ID : 0;
        header1 |= command.labelsChanged ? NODE_H1_FLAG_LABELS_CHANGED : 0;
        header1 |= command.propertiesChanged ? NODE_H1_FLAG_PROPERTIES_CHANGED : 0;
        header1 |= command.indexData != null ? NODE_H1_FLAG_HAS_INDEX_DATA : 0;
        // Masking to 0xFF keeps the low eight bits, which hold every flag set above.
        channel.put((byte) (header1 & 0xFF));

        // With no xdBefore the before-id size code stays 0. The reader ignores it anyway, because
        // header4 bit 6 is then clear.
        int header2 = command.xdBefore != null ? longSizeCode(command.xdBefore.id) : 0;
        // Only size codes go in the header: created at bits 2..3 and deleted at bits 4..5. The
        // reader hands each code to deserializeBigPropertyValueRecordsWithCountHeader.
        var numCreatedBig = nullSafeSize(command.createdBigValueRecords);
        var numDeletedBig = nullSafeSize(command.deletedBigValueRecords);
        header2 |= intSizeCode(numCreatedBig) << 2;
        header2 |= intSizeCode(numDeletedBig) << 4;

        // When xdId is -1, bits 6..7 stay zero. The reader only uses these bits when header1 bit 3
        // or bit 7 is set.
        var xdId = command.xdId();
        if (xdId != -1) {
            header2 |= longSizeCode(xdId) << 6;
        }
        channel.put((byte) (header2 & 0xFF));

        // A huge-property size code of 0 makes the reader skip deserializeHugeNodeProperties
        // entirely.
        var numHugeNodeProperties = nullSafeSize(command.hugeEntityProperties);
        var header3 = intSizeCode(numHugeNodeProperties);
        header3 |= command.hadHugeProperties ? NODE_H3_FLAG_HAD_HUGE_PROPERTIES : 0;
        header3 |= command.hasHugeProperties ? NODE_H3_FLAG_HAS_HUGE_PROPERTIES : 0;
        header3 |= command.hadHugeLabels ? NODE_H3_FLAG_HAD_HUGE_LABELS : 0;
        header3 |= command.hasHugeLabels ? NODE_H3_FLAG_HAS_HUGE_LABELS : 0;
        header3 |= command.addedHugeLabels != null ? NODE_H3_FLAG_HAS_ADDED_HUGE_LABELS : 0;
        header3 |= command.removedHugeLabels != null ? NODE_H3_FLAG_HAS_REMOVED_HUGE_LABELS : 0;
        channel.put((byte) (header3 & 0xFF));

        // Deleted vector count code goes in bits 0..1 and created in bits 2..3, the reverse of the
        // big-record order in header2. Mode takes bits 4..5, so its ordinal must stay below 4.
        int header4 = 0;
        header4 |= intSizeCode(nullSafeSize(command.createdVectorValueRecords)) << 2;
        header4 |= intSizeCode(nullSafeSize(command.deletedVectorValueRecords));
        header4 |= command.x1Before != null ? NODE_H4_FLAG_HAS_X1_BEFORE : 0;
        header4 |= command.xdBefore != null ? NODE_H4_FLAG_HAS_XD_BEFORE : 0;
        // For example, a mode with ordinal 2 sets 0b0010_0000, and the reader recovers index 2
        // into BlockCommand.MODES.
        header4 |= command.mode.ordinal() << NODE_H4_MODE_SHIFT;
        channel.put((byte) (header4 & 0xFF));
    }

    @Override
    protected NodeCommand readNodeCommandData(
            ReadableChannel channel, BlockByteBuffer headers, MemoryTracker memoryTracker) throws IOException {
        // Header bytes come from headers, not from the channel. Body reads must follow the write
        // order: node id, X1, X1 before, XD, XD before, index data, big records, huge properties,
        // huge labels, vector records.
        byte header1 = headers.get();
        byte header2 = headers.get();
        byte header3 = headers.get();
        byte header4 = headers.get();
        boolean hasX1 = (header1 & NODE_H1_FLAG_HAS_X1) != 0;
        boolean hasXd = (header1 & NODE_H1_FLAG_HAS_XD) != 0;
        boolean hasXdIdOnly = (header1 & NODE_H1_FLAG_HAS_XD_ID) != 0;
        boolean hasIndexData = (header1 & NODE_H1_FLAG_HAS_INDEX_DATA) != 0;
        boolean labelsChanged = (header1 & NODE_H1_FLAG_LABELS_CHANGED) != 0;
        boolean propertiesChanged = (header1 & NODE_H1_FLAG_PROPERTIES_CHANGED) != 0;
        BlockCommand.Mode mode = BlockCommand.MODES[(header4 >>> NODE_H4_MODE_SHIFT) & 0b11];

        // The low two bits of header1 tell getCompactLong how to read the node id.
        long nodeId = getCompactLong(channel, header1 & 0b00000011);

        // The shallow size is charged to the memory tracker before the command is created.
        memoryTracker.allocateHeap(NodeCommand.SHALLOW_SIZE);
        var node = new NodeCommand(this, nodeId, mode, memoryTracker);
        node.labelsChanged = labelsChanged;
        node.propertiesChanged = propertiesChanged;

        if (hasX1) {
            deserializeX1(node, channel);
        }
        boolean hasX1Before = (header4 & NODE_H4_FLAG_HAS_X1_BEFORE) != 0;
        if (hasX1Before) {
            deserializeX1Before(node, channel);
        }

        // Either the full-XD flag or the id-only flag triggers reading an XD id, sized by header2
        // bits 6..7. Passing hasXd lets deserializeXdRecord tell the two cases apart.
        if (hasXd || hasXdIdOnly) {
            int xdIdSize = (header2 >>> 6) & 0b11;
            long xdId = getCompactLong(channel, xdIdSize);
            deserializeXdRecord(node, channel, hasXd, xdId);
        }
        boolean hasXDBefore = (header4 & NODE_H4_FLAG_HAS_XD_BEFORE) != 0;
        if (hasXDBefore) {
            // The XD-before id uses the size code in header2 bits 0..1, which the writer fills
            // only when xdBefore exists.
            long xdIdBefore = getCompactLong(channel, header2 & 0b11);
            deserializeXdBefore(node, channel, xdIdBefore);
        }
        // Runs after both the XD and XD-before reads, so it sees whichever of the two were
        // present.
        calculateDerivedXDData(node);

        if (hasIndexData) {
            node.indexData = deserializeNodeIndexData(channel);
        }

        // Always called, with the size code from header2 bits 2..3 for created records (false) and
        // bits 4..5 for deleted ones (true).
        node.createdBigValueRecords =
                deserializeBigPropertyValueRecordsWithCountHeader(false, channel, ((header2 >>> 2) & 0b11));
        node.deletedBigValueRecords =
                deserializeBigPropertyValueRecordsWithCountHeader(true, channel, ((header2 >>> 4) & 0b11));
        node.hadHugeProperties = (header3 & NODE_H3_FLAG_HAD_HUGE_PROPERTIES) != 0;
        node.hasHugeProperties = (header3 & NODE_H3_FLAG_HAS_HUGE_PROPERTIES) != 0;
        int numHugeNodePropertiesSizeCode = header3 & 0b00000011;
        // A code of 0 means no huge property entries were written, so nothing is read.
        if (numHugeNodePropertiesSizeCode > 0) {
            deserializeHugeNodeProperties(channel, node, numHugeNodePropertiesSizeCode);
        }
        node.hadHugeLabels = (header3 & NODE_H3_FLAG_HAD_HUGE_LABELS) != 0;
        node.hasHugeLabels = (header3 & NODE_H3_FLAG_HAS_HUGE_LABELS) != 0;
        // Added labels are read before removed ones, each only if its header3 flag (bit 6, then
        // bit 7) is set.
        node.addedHugeLabels = deserializeHugeLabels(channel, (header3 & NODE_H3_FLAG_HAS_ADDED_HUGE_LABELS) != 0);
        node.removedHugeLabels = deserializeHugeLabels(channel, (header3 & NODE_H3_FLAG_HAS_REMOVED_HUGE_LABELS) != 0);
        // Created vector records use header4 bits 2..3 and deleted ones bits 0..1, matching the
        // writer.
        node.createdVectorValueRecords =
                deserializeVectorValueRecordsWithCountHeader(false, channel, (header4 >>> 2) & 0b11, memoryTracker);
        node.deletedVectorValueRecords =
                deserializeVectorValueRecordsWithCountHeader(true, channel, header4 & 0b11, memoryTracker);
        return node;
    }

    /**
     * Returns this instance's customizations rather than any defined in a parent class.
     */
    @Override
    public GraphUpdates.VersionCustomizations versionCustomizations() {
        return versionCustomizations;
    }
}
