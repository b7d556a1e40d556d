/*
 * Buffers relationships as compact binary records for a later import pass, and writes fixed-size
 * node markers that locate a line in an input file. A Writer hands each relationship to the codec
 * through prepareWrite, which stores the fields and returns the exact record length, then passes
 * that length and a chosen node id to the inherited write. Either encode variant reads the fields
 * the last prepareWrite stored, so preparing must come first. When reading back,
 * fullEntityAvailable uses the headers to check whether a whole record is buffered, and decode
 * replays the record onto an InputEntityVisitor.
 */
package org.neo4j.internal.blockformat.importer;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Path;

import org.neo4j.batchimport.api.input.ApplicationMode;
import org.neo4j.batchimport.api.input.InputEntityVisitor;
import org.neo4j.internal.blockformat.GraphUpdates;
import org.neo4j.internal.blockformat.VByte;
import org.neo4j.io.fs.FileSystemAbstraction;
import org.neo4j.memory.MemoryTracker;

class RelationshipsToImportLater extends EntitiesToImportLater<RelationshipsToImportLater.RelationshipCodec>
        implements RelationshipsIRWriter.RelationshipsIRWriterFactory {
    RelationshipsToImportLater(
            FileSystemAbstraction fs,
            Path file,
            GraphUpdates.VersionCustomizations versionCustomizations,
            NodeIdRange nodeIdRange,
            int chunkSize,
            MemoryTracker memoryTracker)
            throws IOException {
        super(fs, file, versionCustomizations, nodeIdRange, chunkSize, memoryTracker);
    }

    @Override
    RelationshipCodec newCodec() {
        return new RelationshipCodec();
    }

    @Override
    public Writer newWriter() {
        return new Writer();
    }

    /**
     * Both write paths go through the one codec, and each prepareWrite overwrites the fields
     * stored by the previous record.
     */
    class Writer extends BaseWriter implements RelationshipsIRWriter {
        /**
         * First-pass path: the properties arrive unencoded, so they are encoded here and flagged
         * raw, never offloaded. The smaller node id is passed on, so start 7 and end 3 passes 3.
         */
        @Override
        public int writeInitial(
                ApplicationMode mode,
                long startNode,
                long endNode,
                int type,
                long relationshipId,
                Iterable<InputProperty> rawProperties)
                throws IOException {
            return write(
                    mode,
                    Math.min(startNode, endNode),
                    startNode,
                    endNode,
                    type,
                    relationshipId,
                    encodeProperties(rawProperties),
                    false,
                    true);
        }

        /**
         * Second-pass path: takes an already encoded property buffer with its offloading flag and
         * clears the raw flag. The larger node id is passed on, so start 7 and end 3 passes 7, and
         * a relationship whose ends differ goes under one endpoint here and the other in
         * writeInitial.
         */
        @Override
        public int writeFinal(
                ApplicationMode mode,
                long startNode,
                long endNode,
                int type,
                long relationshipId,
                ByteBuffer propertyBuffer,
                boolean propertyBufferUsesOffloading)
                throws IOException {
            return write(
                    mode,
                    Math.max(startNode, endNode),
                    startNode,
                    endNode,
                    type,
                    relationshipId,
                    propertyBuffer,
                    propertyBufferUsesOffloading,
                    false);
        }

        private int write(
                ApplicationMode mode,
                long nodeIdDecidingRange,
                long startNode,
                long endNode,
                int type,
                long relationshipId,
                ByteBuffer propertyBuffer,
                boolean propertyBufferUsesOffloading,
                boolean propertyBufferHasRawProperties)
                throws IOException {
            // Having no properties must be an empty buffer, not null: prepareWrite calls
            // remaining() on it to decide whether a properties section is written.
            assert propertyBuffer != null;
            int size = codec.prepareWrite(
                    mode,
                    startNode,
                    endNode,
                    type,
                    relationshipId,
                    propertyBuffer,
                    propertyBufferUsesOffloading,
                    propertyBufferHasRawProperties);
            // The size passed on is the exact byte count that either encode variant produces for
            // this record.
            return write(size, nodeIdDecidingRange);
        }
    }

    /**
     * Record layout: two header bytes, then start node, type and end node as variable-length
     * values, an optional 8-byte relationship id, an optional variable-length properties length,
     * and the property bytes.
     */
    static class RelationshipCodec extends Codec {
        private static final int HEADER_SIZE = 2;
        /**
         * The flags fill bits 0 to 3 of the first header byte, and bits 4 and 5 of that byte hold
         * the start node size code. The second header byte holds the type, end node and
         * properties-length size codes in bits 0 to 5 and the application mode in bits 6 and 7.
         */
        private static final byte MASK_PROPERTIES_OFFLOADED = 1;
        private static final byte MASK_PROPERTIES_ARE_RAW = 2;
        private static final byte MASK_HAS_RELATIONSHIP = 4;
        private static final byte MASK_HAS_PROPERTIES = 8;
        private static final int SHIFT_MODE = 6;

        private ApplicationMode mode;
        private long startNode;
        private long endNode;
        private int type;
        private long relationshipId;
        private ByteBuffer properties;
        private boolean propertiesOffloaded;
        private boolean propertiesAreRaw;

        /**
         * This is taken once, so the length that prepareWrite reports and the bytes that encode
         * writes agree.
         */
        private int propertiesSize;

        /**
         * These are two-bit size codes chosen from each value's magnitude. They set the width of
         * each variable-length field and are stored in the headers, so a reader can recover those
         * widths.
         */
        private byte startNodeSizeCode;
        private byte typeSizeCode;
        private byte endNodeSizeCode;
        private byte propertiesSizeSizeCode;

        int prepareWrite(
                ApplicationMode mode,
                long startNode,
                long endNode,
                int type,
                long relationshipId,
                ByteBuffer properties,
                boolean propertiesOffloaded,
                boolean propertiesAreRaw) {
            this.mode = mode;
            this.startNode = startNode;
            this.endNode = endNode;
            this.type = type;
            this.relationshipId = relationshipId;
            this.properties = properties;
            this.propertiesOffloaded = propertiesOffloaded;
            this.propertiesAreRaw = propertiesAreRaw;

            // Only the bytes between position and limit count. An empty buffer means no properties
            // section at all, not even a length field.
            this.propertiesSize = properties.remaining();

            this.startNodeSizeCode = VByte.longValueSizeCode(startNode);
            this.typeSizeCode = VByte.intValueSizeCode(type);
            this.endNodeSizeCode = VByte.longValueSizeCode(endNode);
            this.propertiesSizeSizeCode = VByte.intValueSizeCode(propertiesSize);

            // A relationship id of -1 means the record has no id: both the 8-byte field and its
            // header flag are left out.
            boolean hasRelationshipId = relationshipId != -1;
            boolean hasProperties = propertiesSize > 0;

            // With relationship id -1 and an empty property buffer, the total is just the two
            // header bytes plus the widths of start node, type and end node. A present id adds 8,
            // and properties add their length field plus propertiesSize.
            return HEADER_SIZE
                    + VByte.sizeOfLongSizeIndex(startNodeSizeCode)
                    + VByte.sizeOfIntSizeIndex(typeSizeCode)
                    + VByte.sizeOfLongSizeIndex(endNodeSizeCode)
                    + (hasRelationshipId ? Long.BYTES : 0)
                    + (hasProperties ? VByte.sizeOfIntSizeIndex(propertiesSizeSizeCode) : 0)
                    + propertiesSize;
        }

        /**
         * This relative variant writes at the buffer's current position and advances it. It also
         * drains the property buffer, moving that buffer's position to its limit. The field order
         * here must match decode and fullEntityAvailable.
         */
        void encode(ByteBuffer buffer) {
            boolean hasRelationshipId = relationshipId != -1;
            boolean hasProperties = propertiesSize > 0;

            byte header1 = 0;
            header1 |= (propertiesOffloaded ? MASK_PROPERTIES_OFFLOADED : 0);
            header1 |= (propertiesAreRaw ? MASK_PROPERTIES_ARE_RAW : 0);
            header1 |= (hasRelationshipId ? MASK_HAS_RELATIONSHIP : 0);
            header1 |= (hasProperties ? MASK_HAS_PROPERTIES : 0);
            header1 |= (startNodeSizeCode << 4);
            buffer.put(header1);

            byte header2 = 0;
            header2 |= typeSizeCode;
            header2 |= (endNodeSizeCode << 2);
            header2 |= (propertiesSizeSizeCode << 4);
            // The mode takes the top two bits. Decode reads it with an unsigned shift and a
            // two-bit mask, because a plain shift of a negative byte would sign-extend.
            header2 |= (ApplicationModeEncoding.encodeApplicationMode(mode) << SHIFT_MODE);
            buffer.put(header2);

            VByte.encodeLongValue(startNode, startNodeSizeCode, buffer);
            VByte.encodeIntValue(type, typeSizeCode, buffer);
            VByte.encodeLongValue(endNode, endNodeSizeCode, buffer);
            if (hasRelationshipId) {
                buffer.putLong(relationshipId);
            }
            if (hasProperties) {
                VByte.encodeIntValue(propertiesSize, propertiesSizeSizeCode, buffer);
            }
            buffer.put(properties);
        }

        /**
         * Decides from the headers, and when needed the properties length field, whether a
         * complete record starts at the position. The header bytes are read at absolute indices.
         */
        boolean fullEntityAvailable(ByteBuffer buffer) {
            if (!buffer.hasRemaining()) {
                return false;
            }

            int remaining = buffer.remaining();

            // An entry whose first byte has this bit set is only checked against a fixed length of
            // 13 bytes; nothing in it is parsed.
            if ((buffer.get(buffer.position()) & ~0x7f) != 0) {
                // The most significant bit is never set in a relationship record header
                return remaining >= 13;
            }

            // Both header bytes are needed before any field width can be known.
            if (remaining < HEADER_SIZE) {
                return false;
            }

            int position = buffer.position();
            byte header1 = buffer.get(position);
            byte header2 = buffer.get(position + 1);

            byte startNodeSizeCode = (byte) ((header1 >> 4) & 0b11);
            byte typeSizeCode = (byte) (header2 & 0b11);
            byte endNodeSizeCode = (byte) ((header2 >> 2) & 0b11);
            byte propertiesSizeSizeCode = (byte) ((header2 >> 4) & 0b11);

            boolean hasRelationshipId = (header1 & MASK_HAS_RELATIONSHIP) != 0;
            boolean hasProperties = (header1 & MASK_HAS_PROPERTIES) != 0;

            int sizeRequired = HEADER_SIZE;
            sizeRequired += VByte.sizeOfLongSizeIndex(startNodeSizeCode);
            sizeRequired += VByte.sizeOfIntSizeIndex(typeSizeCode);
            sizeRequired += VByte.sizeOfLongSizeIndex(endNodeSizeCode);
            sizeRequired += hasRelationshipId ? Long.BYTES : 0;
            int propertiesSizeByteLength = VByte.sizeOfIntSizeIndex(propertiesSizeSizeCode);
            // Returns early when the properties length field is not fully present. Using >= rather
            // than > is right: a set properties flag means at least one property byte follows the
            // length field, so equality already means the record is incomplete.
            if (hasProperties && (sizeRequired + propertiesSizeByteLength >= remaining)) {
                return false;
            }
            // The length is read at position plus the bytes counted so far, which is exactly where
            // encode placed it, right after the optional relationship id.
            sizeRequired += hasProperties
                    ? propertiesSizeByteLength
                            + VByte.decodeIntValue(propertiesSizeSizeCode, buffer, buffer.position() + sizeRequired)
                    : 0;

            // Example: with an id, no properties and field widths 2, 1 and 2, the record needs
            // 2+2+1+2+8 = 15 bytes.
            return sizeRequired <= remaining;
        }

        @Override
        void encode(ByteBuffer buffer, int offset) {
            boolean hasRelationshipId = relationshipId != -1;
            boolean hasProperties = propertiesSize > 0;

            byte header1 = 0;
            header1 |= (propertiesOffloaded ? MASK_PROPERTIES_OFFLOADED : 0);
            header1 |= (propertiesAreRaw ? MASK_PROPERTIES_ARE_RAW : 0);
            header1 |= (hasRelationshipId ? MASK_HAS_RELATIONSHIP : 0);
            header1 |= (hasProperties ? MASK_HAS_PROPERTIES : 0);
            header1 |= (startNodeSizeCode << 4);
            buffer.put(offset++, header1);

            byte header2 = 0;
            header2 |= typeSizeCode;
            header2 |= (endNodeSizeCode << 2);
            header2 |= (propertiesSizeSizeCode << 4);
            header2 |= (ApplicationModeEncoding.encodeApplicationMode(mode) << SHIFT_MODE);
            buffer.put(offset++, header2);

            VByte.encodeLongValue(startNode, startNodeSizeCode, buffer, offset);
            offset += VByte.sizeOfLongSizeIndex(startNodeSizeCode);

            VByte.encodeIntValue(type, typeSizeCode, buffer, offset);
            offset += VByte.sizeOfIntSizeIndex(typeSizeCode);

            VByte.encodeLongValue(endNode, endNodeSizeCode, buffer, offset);
            offset += VByte.sizeOfLongSizeIndex(endNodeSizeCode);

            if (hasRelationshipId) {
                buffer.putLong(offset, relationshipId);
                offset += Long.BYTES;
            }

            if (hasProperties) {
                VByte.encodeIntValue(propertiesSize, propertiesSizeSizeCode, buffer, offset);
                offset += VByte.sizeOfIntSizeIndex(propertiesSizeSizeCode);
            }

            buffer.put(offset, properties, properties.position(), propertiesSize);
        }

        @Override
        void decode(ByteBuffer buffer, InputEntityVisitor visitor) throws IOException {
            byte header1 = buffer.get();
            byte header2 = buffer.get();

            byte startNodeSizeCode = (byte) ((header1 >> 4) & 0b11);
            byte typeSizeCode = (byte) (header2 & 0b11);
            byte endNodeSizeCode = (byte) ((header2 >> 2) & 0b11);
            byte propertiesSizeSizeCode = (byte) ((header2 >> 4) & 0b11);

            boolean hasRelationshipId = (header1 & MASK_HAS_RELATIONSHIP) != 0;
            boolean hasProperties = (header1 & MASK_HAS_PROPERTIES) != 0;

            ApplicationMode mode =
                    ApplicationModeEncoding.decodeApplicationMode((byte) ((header2 >>> SHIFT_MODE) & 0b11));

            long startNodeId = VByte.decodeLongValue(startNodeSizeCode, buffer);
            int type = VByte.decodeIntValue(typeSizeCode, buffer);
            long endNodeId = VByte.decodeLongValue(endNodeSizeCode, buffer);

            visitor.applicationMode(mode);
            visitor.startId(startNodeId);
            visitor.type(type);
            visitor.endId(endNodeId);

            if (hasRelationshipId) {
                long relationshipId = buffer.getLong();
                visitor.id(relationshipId);
            }

            int propertiesSize = hasProperties ? VByte.decodeIntValue(propertiesSizeSizeCode, buffer) : 0;
            // The slice is a view over the same bytes and does not move the position, so the
            // position is advanced explicitly once the properties are handed over.
            ByteBuffer properties = buffer.slice(buffer.position(), propertiesSize);
            // Raw properties, the kind writeInitial produces, are decoded into the visitor here.
            // Encoded ones are passed through as bytes together with their offloading flag.
            if ((header1 & MASK_PROPERTIES_ARE_RAW) != 0) {
                decodeRawProperties(properties, visitor);
            } else {
                boolean propertiesOffloaded = (header1 & MASK_PROPERTIES_OFFLOADED) != 0;
                visitor.properties(properties, propertiesOffloaded);
            }
            buffer.position(buffer.position() + propertiesSize);

            visitor.endOfEntity();
        }
    }

    /**
     * Marker for a node, locating it by file id, byte offset of the file chunk, separators to skip and line number.
     */
    public record NodeMarker(int fileId, long byteOffsetOfFileChunk, int separatorsToSkip, long lineNumber) {
        /**
         * Writes a fixed 25-byte entry: the header byte 64, then file id, chunk offset, separator
         * count and line number in DataOutput's big-endian form.
         */
        void write(DataOutput dataOutput) throws IOException {
            dataOutput.writeByte(64);
            dataOutput.writeInt(fileId);
            dataOutput.writeLong(byteOffsetOfFileChunk);
            dataOutput.writeInt(separatorsToSkip);
            dataOutput.writeLong(lineNumber);
        }

        static NodeMarker read(DataInput dataInput) throws IOException {
            byte header = dataInput.readByte();
            // Only bits 6 and 7 are compared, so any header with bit 6 set and bit 7 clear is
            // accepted. When the check fails, null is returned after the header byte has already
            // been consumed.
            if ((header & ~0x3f) != 64) {
                return null;
            }

            int fileId = dataInput.readInt();
            long byteOffsetOfFileChunk = dataInput.readLong();
            int separatorsToSkip = dataInput.readInt();
            long lineNumber = dataInput.readLong();
            return new NodeMarker(fileId, byteOffsetOfFileChunk, separatorsToSkip, lineNumber);
        }
    }
}
