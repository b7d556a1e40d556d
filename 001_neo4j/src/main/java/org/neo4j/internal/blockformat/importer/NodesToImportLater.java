/*
 * Encodes node entries into a compact byte layout for import at a later stage, and decodes them
 * back into an InputEntityVisitor. An entry holds an application mode, an optional node id,
 * properties, added and removed labels, and an optional input id with its group. Writer.write
 * turns the raw properties and input id into encoded buffers and calls NodeCodec.prepareWrite,
 * which stores every part in codec fields and returns the exact byte size; that size and the node
 * id then go to the inherited write. encode reads those same fields, so prepareWrite must run for
 * an entry before its encode, and each new prepareWrite overwrites the previous entry's state.
 * decode reads the parts back in the same order encode writes them.
 */
package org.neo4j.internal.blockformat.importer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.function.BiConsumer;

import org.apache.commons.lang3.mutable.MutableObject;
import org.eclipse.collections.api.set.primitive.IntSet;
import org.neo4j.batchimport.api.input.ApplicationMode;
import org.neo4j.batchimport.api.input.Group;
import org.neo4j.batchimport.api.input.InputEntityVisitor;
import org.neo4j.batchimport.api.input.ReadableGroups;
import org.neo4j.internal.blockformat.BlockByteBuffer;
import org.neo4j.internal.blockformat.BufferFullException;
import org.neo4j.internal.blockformat.GraphUpdates;
import org.neo4j.internal.blockformat.LabelsFormat;
import org.neo4j.internal.blockformat.VByte;
import org.neo4j.io.ByteUnit;
import org.neo4j.io.fs.FileSystemAbstraction;
import org.neo4j.memory.MemoryTracker;
import org.neo4j.values.storable.Value;
import org.neo4j.values.storable.Values;

/**
 * Nodes that have been encoded for import
 */
class NodesToImportLater extends EntitiesToImportLater<NodesToImportLater.NodeCodec> {
    /**
     * Passed to every codec from newCodec so that decode can resolve the group ids it reads back
     * from the data.
     */
    private final ReadableGroups groups;

    NodesToImportLater(
            FileSystemAbstraction fs,
            Path file,
            GraphUpdates.VersionCustomizations versionCustomizations,
            NodeIdRange nodeIdRange,
            ReadableGroups groups,
            int chunkSize,
            MemoryTracker memoryTracker)
            throws IOException {
        super(fs, file, versionCustomizations, nodeIdRange, chunkSize, memoryTracker);
        this.groups = groups;
    }

    @Override
    NodesToImportLater.NodeCodec newCodec() {
        return new NodeCodec(groups);
    }

    Writer newWriter() {
        return new Writer();
    }

    class Writer extends EntitiesToImportLater<NodesToImportLater.NodeCodec>.BaseWriter {
        Writer() {}

        /**
         * @param inputId null if the nodes have database-assigned IDs
         * @param inputIdGroup null if inputId is null
         */
        int write(
                ApplicationMode mode,
                Object inputId,
                Group inputIdGroup,
                long nodeId,
                Iterable<EntitiesToImportLater.InputProperty> rawProperties,
                IntSet addedLabels,
                IntSet removedLabels)
                throws IOException {
            // Both checks run only with assertions enabled; the input id and its group must be
            // given together because encode writes the group id right after the id bytes.
            assert rawProperties != null;
            assert (inputId != null) == (inputIdGroup != null)
                    : "Either both or none of inputId and inputIdGroup should be provided";

            // Properties are encoded first because prepareWrite needs their byte count to size the
            // entry.
            var encodedProperties = encodeProperties(rawProperties);
            // A non-Value input id is converted with Values.of so that it is encoded like any
            // other value; a null input id stays null, and then neither an id nor a group is
            // written.
            ByteBuffer encodedInputId =
                    inputId != null ? encodeSingleValue(inputId instanceof Value val ? val : Values.of(inputId)) : null;

            // prepareWrite records this entry in the codec and returns its exact encoded length.
            int size = codec
                    .prepareWrite(
                            mode, encodedInputId, inputIdGroup, nodeId, encodedProperties, addedLabels, removedLabels);

            // The computed size and node id go to the inherited write, whose result is returned.
            return write(size, nodeId);
        }
    }

    /**
     * Holds one entry at a time: prepareWrite fills the fields below and encode serialises them,
     * while decode works from the buffer into locals and never reads these fields.
     */
    static class NodeCodec extends EntitiesToImportLater.Codec {
        /**
         * Flag bits of header2 sit above the four 2-bit size codes (bits 0-7) and the 2-bit mode
         * (bits 8-9); HAS_NODE_ID_MASK instead applies to header1, just above its 2-bit
         * inputIdSizeSizeCode.
         */
        private static final int HAS_PROPERTIES_MASK = 0x400;
        private static final int HAS_ADDED_LABELS_MASK = 0x800;
        private static final int HAS_REMOVED_LABELS_MASK = 0x1000;
        private static final int HAS_INPUT_ID_MASK = 0x2000;
        private static final int HAS_NODE_ID_MASK = 0x4;

        private final ReadableGroups groups;

        /**
         * Per-entry state set by prepareWrite; a nodeId of -1 means the entry has no node id.
         */
        private ApplicationMode mode;
        private Group inputIdGroup;
        private long nodeId;
        private ByteBuffer properties;

        private ByteBuffer encodedInputId;
        /**
         * Each size code is a 2-bit VByte width selector, which is why each one fits in two header
         * bits.
         */
        private byte nodeIdSizeCode;
        private int propertiesSize;
        private byte propertiesSizeSizeCode;
        /**
         * Label scratch buffers start at 512 bytes; encodeLabels swaps in a larger one when a
         * label set does not fit, and the larger buffer is kept for later entries.
         */
        private final MutableObject<BlockByteBuffer> addedLabelsBuffer =
                new MutableObject<>(BlockByteBuffer.wrap(new byte[512]));
        private final MutableObject<BlockByteBuffer> removedLabelsBuffer =
                new MutableObject<>(BlockByteBuffer.wrap(new byte[512]));
        private byte addedLabelsSizeCode;
        private byte removedLabelsSizeCode;
        private boolean hasAddedLabels;
        private boolean hasRemovedLabels;

        private int inputIdSize;
        private byte inputIdSizeSizeCode;
        private byte inputIdGroupSizeCode;

        NodeCodec(ReadableGroups groups) {
            this.groups = groups;
        }

        /**
         * Node entry encoding
         * <p>
         * header1 (1 byte):
         * <table border="1">
         *   <tr><td>0-2</td><td>inputIdSizeSizeCode</td></tr>
         *   <tr><td>2</td><td>hasNodeId</td></tr>
         * </table>
         * <p>
         * header2 (2 bytes):
         * <table border="1">
         *   <tr><td>0-2</td><td>nodeIdSizeCode (optional)</td></tr>
         *   <tr><td>2-4</td><td>propertiesSizeSizeCode (optional)</td></tr>
         *   <tr><td>4-6</td><td>addedLabelsSizeCode (optional)</td></tr>
         *   <tr><td>6-8</td><td>removedLabelsSizeCode (optional)</td></tr>
         *   <tr><td>8-10</td><td>modeCode</td></tr>
         *   <tr><td>10</td><td>hasProperties</td></tr>
         *   <tr><td>11</td><td>hasAddedLabels</td></tr>
         *   <tr><td>12</td><td>hasRemovedLabels</td></tr>
         *   <tr><td>13</td><td>hasInputId</td></tr>
         *   <tr><td>14-16</td><td>inputIdGroupSizeCode (optional)</td></tr>
         * </table>
         * <p>
         * next 1-8 bytes: nodeId (optional)
         * next 1-4 bytes: size of properties (optional)
         * next ? bytes: encoded properties (optional)
         * next ? bytes: added labels (optional)
         * next ? bytes: removed labels (optional)
         * next ? bytes: inputId (optional)
         * next ? bytes: inputIdGroup (optional)
         * <p>
         */
        @Override
        void encode(ByteBuffer buffer, int offset) {
            // Flags are derived from sizes, so properties that encode to zero bytes get no flag
            // and no size field, matching what prepareWrite counted.
            boolean hasProperties = propertiesSize > 0;
            boolean hasNodeId = nodeId != -1;
            byte header1 = 0;
            header1 |= inputIdSizeSizeCode;
            header1 |= hasNodeId ? HAS_NODE_ID_MASK : 0;
            // Absolute puts are used throughout, so the buffer's position stays unchanged and
            // offset tracks the write point.
            buffer.put(offset++, header1);

            // Compound OR on a short narrows each int result back to 16 bits; the highest field,
            // the group size code shifted by 14, still fits.
            short header2 = 0;
            header2 |= nodeIdSizeCode;
            header2 |= propertiesSizeSizeCode << 2;
            header2 |= addedLabelsSizeCode << 4;
            header2 |= removedLabelsSizeCode << 6;
            header2 |= ApplicationModeEncoding.encodeApplicationMode(mode) << 8;
            header2 |= hasProperties ? HAS_PROPERTIES_MASK : 0;
            header2 |= hasAddedLabels ? HAS_ADDED_LABELS_MASK : 0;
            header2 |= hasRemovedLabels ? HAS_REMOVED_LABELS_MASK : 0;
            header2 |= inputIdSize > 0 ? HAS_INPUT_ID_MASK : 0;
            header2 |= inputIdGroupSizeCode << 14;
            buffer.putShort(offset, header2);
            offset += Short.BYTES;

            if (hasNodeId) {
                // The offset is advanced by the width of the same size code that prepareWrite
                // counted for the node id.
                VByte.encodeLongValue(nodeId, nodeIdSizeCode, buffer, offset);
                offset += VByte.sizeOfLongSizeIndex(nodeIdSizeCode);
            }

            if (hasProperties) {
                offset = putBuffer(propertiesSize, propertiesSizeSizeCode, buffer, offset, properties);
            }

            // putLabels writes nothing and returns the offset unchanged when its flag is clear.
            offset = putLabels(buffer, offset, hasAddedLabels, addedLabelsBuffer.get(), addedLabelsSizeCode);

            offset = putLabels(buffer, offset, hasRemovedLabels, removedLabelsBuffer.get(), removedLabelsSizeCode);

            // The input id and its group come last; the offset is not advanced after the group id
            // because nothing follows it.
            if (encodedInputId != null) {
                offset = putBuffer(inputIdSize, inputIdSizeSizeCode, buffer, offset, encodedInputId);

                VByte.encodeIntValue(inputIdGroup.id(), inputIdGroupSizeCode, buffer, offset);
            }
        }

        @Override
        void decode(ByteBuffer buffer, InputEntityVisitor visitor) throws IOException {
            // Relative reads advance the buffer's position through the entry in the order encode
            // wrote it, so the position must start at the entry's first header byte.
            byte header1 = buffer.get();
            short header2 = buffer.getShort();

            // Each 2-bit field is shifted down and masked; the mask also drops the sign-extended
            // bits that come from widening the short.
            byte nodeIdSizeCode = (byte) (header2 & 0x3);
            byte propertiesSizeSizeCode = (byte) ((header2 >> 2) & 0x3);
            byte addedLabelsSizeCode = (byte) ((header2 >> 4) & 0x3);
            byte removedLabelsSizeCode = (byte) ((header2 >> 6) & 0x3);

            var hasProperties = (header2 & HAS_PROPERTIES_MASK) != 0;
            var hasAddedLabels = (header2 & HAS_ADDED_LABELS_MASK) != 0;
            var hasRemovedLabels = (header2 & HAS_REMOVED_LABELS_MASK) != 0;
            var hasInputId = (header2 & HAS_INPUT_ID_MASK) != 0;
            var mode = ApplicationModeEncoding.decodeApplicationMode((byte) ((header2 >>> 8) & 0x3));
            byte inputIdGroupSizeCode = (byte) ((header2 >> 14) & 0x3);

            byte inputIdSizeSizeCode = (byte) (header1 & 0x3);
            boolean hasNodeId = (header1 & HAS_NODE_ID_MASK) != 0;
            // An absent node id decodes as -1, matching the sentinel used on the encoding side.
            long nodeId = hasNodeId ? VByte.decodeLongValue(nodeIdSizeCode, buffer) : -1;

            // The visitor gets the mode, node id, properties, added labels, removed labels and
            // input id in that order, then endOfEntity.
            visitor.applicationMode(mode);
            if (hasNodeId) {
                visitor.id(nodeId);
            }

            if (hasProperties) {
                int propertiesSize = VByte.decodeIntValue(propertiesSizeSizeCode, buffer);
                // slice(index, length) does not move this buffer's position, so
                // decodeRawProperties sees only this entry's property bytes and the position is
                // advanced by hand afterwards.
                ByteBuffer properties = buffer.slice(buffer.position(), propertiesSize);
                decodeRawProperties(properties, visitor);
                buffer.position(buffer.position() + propertiesSize);
            }

            decodeLabels(buffer, visitor, hasAddedLabels, addedLabelsSizeCode, (labels, v) -> v.labels(labels));
            decodeLabels(
                    buffer, visitor, hasRemovedLabels, removedLabelsSizeCode, (labels, v) -> v.removedLabels(labels));

            if (hasInputId) {
                int inputIdSize = VByte.decodeIntValue(inputIdSizeSizeCode, buffer);
                int pos = buffer.position();
                // The stored length, not what decodeValue consumed, decides where the group id
                // starts: the position is reset to pos + inputIdSize.
                Object inputId = decodeValue(buffer).asObjectCopy();
                buffer.position(pos + inputIdSize);
                int inputGroupId = VByte.decodeIntValue(inputIdGroupSizeCode, buffer);
                // The group id is resolved through this codec's groups, so they must know every
                // group id that was written.
                Group group = groups.get(inputGroupId);
                visitor.id(inputId, group);
            }

            visitor.endOfEntity();
        }

        /**
         * Writes a VByte length, then copies size bytes taken from index 0 of data rather than
         * from its position, and returns the offset just past them; for 300 bytes with a w-byte
         * length field, it ends at offset + w + 300.
         */
        private int putBuffer(int size, byte sizeSizeCode, ByteBuffer target, int offset, ByteBuffer data) {
            VByte.encodeIntValue(size, sizeSizeCode, target, offset);
            offset += VByte.sizeOfIntSizeIndex(sizeSizeCode);
            target.put(offset, data, 0, size);
            offset += size;
            return offset;
        }

        /**
         * When the flag is set, reads the VByte length, copies that many bytes into a fresh array
         * (advancing the buffer), decodes label ids with LabelsFormat.Reader and hands them to
         * consumer; otherwise it reads nothing.
         */
        private static void decodeLabels(
                ByteBuffer buffer,
                InputEntityVisitor visitor,
                boolean hasLabels,
                byte labelsSizeCode,
                BiConsumer<int[], InputEntityVisitor> consumer) {
            if (hasLabels) {
                var labelsReader = new LabelsFormat.Reader();
                int dataSize = VByte.decodeIntValue(labelsSizeCode, buffer);
                byte[] labelsData = new byte[dataSize];
                buffer.get(labelsData);
                int[] labels = labelsReader.labels(BlockByteBuffer.wrap(labelsData), dataSize);

                consumer.accept(labels, visitor);
            }
        }

        /**
         * Worked example: no node id, no input id, 20 property bytes, added labels encoding to 6
         * bytes and none removed give 1 + 2 + w(20) + 20 + w(6) + 6, where w is the width of the
         * size code chosen for each length.
         */
        public int prepareWrite(
                ApplicationMode mode,
                ByteBuffer encodedInputId,
                Group inputIdGroup,
                long nodeId,
                ByteBuffer properties,
                IntSet addedLabels,
                IntSet removedLabels) {
            this.mode = mode;
            this.inputIdGroup = inputIdGroup;
            this.nodeId = nodeId;
            this.properties = properties;
            this.encodedInputId = encodedInputId;

            boolean hasNodeId = nodeId != -1;
            // Code 0 for an absent node id; encode then writes no node id bytes.
            nodeIdSizeCode = hasNodeId ? VByte.longValueSizeCode(nodeId) : (byte) 0;

            // Zero property bytes means the properties section is left out, length prefix
            // included.
            propertiesSize = properties.remaining();
            propertiesSizeSizeCode = VByte.intValueSizeCode(propertiesSize);

            // A zero-length input id counts as no input id both in the returned size and in the
            // header flag.
            inputIdSize = encodedInputId != null ? encodedInputId.limit() : 0;
            inputIdSizeSizeCode = VByte.intValueSizeCode(inputIdSize);

            inputIdGroupSizeCode = inputIdGroup != null ? VByte.intValueSizeCode(inputIdGroup.id()) : (byte) 0;

            // Labels are encoded here rather than in encode because their encoded length is part
            // of the returned size; the bytes then wait in the scratch buffers until encode copies
            // them.
            hasAddedLabels = encodeLabels(addedLabels, addedLabelsBuffer);
            hasRemovedLabels = encodeLabels(removedLabels, removedLabelsBuffer);

            int addedLabelsSize = hasAddedLabels ? addedLabelsBuffer.get().limit() : 0;
            addedLabelsSizeCode = VByte.intValueSizeCode(addedLabelsSize);
            int removedLabelsSize = hasRemovedLabels ? removedLabelsBuffer.get().limit() : 0;
            removedLabelsSizeCode = VByte.intValueSizeCode(removedLabelsSize);

            // Each optional part adds its length prefix only when present, under the same
            // conditions encode uses; the group id width is counted only when the input id has
            // bytes.
            return Byte.BYTES
                    + Short.BYTES
                    + (hasNodeId ? VByte.sizeOfLongSizeIndex(nodeIdSizeCode) : 0)
                    + (propertiesSize > 0 ? VByte.sizeOfIntSizeIndex(propertiesSizeSizeCode) : 0)
                    + propertiesSize
                    + (inputIdSize > 0 ? VByte.sizeOfIntSizeIndex(inputIdSizeSizeCode) : 0)
                    + inputIdSize
                    + (inputIdSize > 0 ? VByte.sizeOfIntSizeIndex(inputIdGroupSizeCode) : 0)
                    + (hasAddedLabels ? VByte.sizeOfIntSizeIndex(addedLabelsSizeCode) : 0)
                    + addedLabelsSize
                    + (hasRemovedLabels ? VByte.sizeOfIntSizeIndex(removedLabelsSizeCode) : 0)
                    + removedLabelsSize;
        }

        /**
         * Returns false without touching the buffer for an empty set; otherwise writes the sorted
         * label ids into the cleared buffer and flips it, so that limit() is the encoded length.
         */
        private boolean encodeLabels(IntSet labels, MutableObject<BlockByteBuffer> target) {
            if (labels.isEmpty()) {
                return false;
            }
            // On BufferFullException the write is retried with double the capacity (512, 1024, and
            // so on up to 1 MiB, 1,048,576 bytes); a failure at 1 MiB or more is rethrown.
            while (true) {
                BlockByteBuffer buffer = target.get();
                try {
                    LabelsFormat.write(labels.toSortedArray(), buffer.clear());
                    buffer.flip();
                    return true;
                } catch (BufferFullException e) {
                    int currentCapacity = buffer.capacity();
                    if (currentCapacity >= ByteUnit.mebiBytes(1)) {
                        throw e;
                    }
                    // The bigger buffer replaces the old one in the holder, so later entries start
                    // with it.
                    target.setValue(BlockByteBuffer.wrap(new byte[currentCapacity * 2]));
                }
            }
        }

        /**
         * Copies the label bytes from the raw() view with a length prefix, or returns the offset
         * unchanged when hasLabels is false.
         */
        private int putLabels(ByteBuffer buffer, int offset, boolean hasLabels, BlockByteBuffer labels, byte lengthSizeCode) {
            if (hasLabels) {
                int size = labels.limit();
                offset = putBuffer(size, lengthSizeCode, buffer, offset, labels.raw());
            }
            return offset;
        }
    }
}
