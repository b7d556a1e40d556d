/*
 * Packs a node's relationships into a compact byte block and reads them back. Relationships are
 * grouped by type, and types are stored as deltas from the previous group. Each group has a 4-byte
 * header and a varint type delta, followed by an outgoing section and then a combined
 * incoming-and-loop section. Writer fills a BlockByteBuffer through write, copy or copyGroup, then
 * finishes with done. Reader walks the same bytes with nextGroup and nextRelationship. Both sides
 * must reset their delta baselines (type, other node id, relationship id) at the same points, or
 * decoding drifts.
 */
package org.neo4j.internal.blockformat;

import org.neo4j.io.pagecache.PageCursor;
import org.neo4j.storageengine.api.RelationshipDirection;

public class SparseRelationshipsFormat
{
    /**
     * Each section size gets 15 bits, so the mask is 0x7FFF and a section holds at most 32767
     * bytes.
     */
    private static final int GROUP_HEADER_OUT_SIZE_BITS = Byte.SIZE*2 - 1;
    private static final int GROUP_HEADER_OUT_SIZE_MASK = (1 << GROUP_HEADER_OUT_SIZE_BITS) - 1;

    private static final int GROUP_HEADER_IN_AND_LOOP_SIZE_BITS = Byte.SIZE*2 - 1;
    private static final int GROUP_HEADER_IN_AND_LOOP_SIZE_MASK = (1 << GROUP_HEADER_IN_AND_LOOP_SIZE_BITS) - 1;
    private static final int GROUP_HEADER_IN_AND_LOOP_SIZE_SHIFT = GROUP_HEADER_OUT_SIZE_BITS;

    /**
     * The top two bits of the int header hold the varint size code of the type delta that directly
     * follows the header.
     */
    static final int GROUP_HEADER_TYPE_SIZE_CODE_SHIFT = 30;

    /**
     * The int header is always 4 bytes, whatever the type delta size.
     */
    public static final int GROUP_HEADER_SIZE = 4;

    /**
     * Layout of the one-byte relationship header: bits 0-1 are the other-node delta size code,
     * bits 2-4 the relationship id marker, bit 5 the offloaded flag or bit 8 of the properties
     * size, bit 6 has-properties, and bit 7 incoming.
     */
    private static final int RELATIONSHIP_HEADER_RELATIONSHIP_MARKER_SHIFT = 2;
    private static final int RELATIONSHIP_HEADER_HAS_PROPERTIES_MASK = 1 << 6;
    private static final int RELATIONSHIP_HEADER_DIRECTION_MASK = 1 << 7;
    private static final int RELATIONSHIP_HEADER_HIGH_PROPERTIES_BITS_MASK = 1 << 5;
    private static final int RELATIONSHIP_HEADER_HIGH_PROPERTIES_BITS_SHIFT = 3;

    /**
     * Properties sizes go up to 511, so bit 8 travels in the header and the low 8 bits in a
     * separate byte.
     */
    private static final int PROPERTIES_SIZE_HIGH_BITS_MASK = 1 << 8;

    /**
     * Marker values 0-3 are varint size codes of a full compact id, and 4-7 are the short forms
     * below. The 0xff value only exists inside the writer and is always replaced before the header
     * is written.
     */
    private static final byte RELATIONSHIP_ID_MARKER_FIRST = (byte) 0x4;
    private static final byte RELATIONSHIP_ID_MARKER_NEXT = (byte) 0x5;
    private static final byte RELATIONSHIP_ID_MARKER_DELTA_POS = (byte) 0x6;
    private static final byte RELATIONSHIP_ID_MARKER_DELTA_NEG = (byte) 0x7;
    private static final byte RELATIONSHIP_ID_MARKER_NULL = (byte) 0xff;
    private static final byte RELATIONSHIP_ID_MARKER_MASK = (byte) 0x7;

    /**
     * A compact id delta whose magnitude is at most 255 fits in the single byte after the header.
     */
    private static final int RELATIONSHIP_ID_DELTA_LIMIT = 0xff;

    /**
     * This is the same bit as the high properties size bit; the has-properties bit tells the two
     * meanings apart.
     */
    private static final int PROPERTIES_OFFLOADED_MASK = 1 << 5;

    /**
     * Returns how many id bytes follow the header for a marker. FIRST and NEXT carry no bytes
     * because the id is rebuilt from context, the delta markers carry one byte, and codes 0-3 use
     * the varint length.
     */
    private static int sizeOfRelationshipIdMarker( byte marker )
    {
        return switch ( marker )
        {
        case RELATIONSHIP_ID_MARKER_FIRST, RELATIONSHIP_ID_MARKER_NEXT -> 0;
        case RELATIONSHIP_ID_MARKER_DELTA_POS, RELATIONSHIP_ID_MARKER_DELTA_NEG -> 1;
        default -> VByte.sizeOfLongSizeIndex( marker );
        };
    }

    /**
     * To use, call initialize, then any mix of write, copy and copyGroup in ascending type order,
     * then done to write the last open group header.
     */
    public static class Writer
    {
        private BlockByteBuffer targetBuf;

        /**
         * Absolute offset of the open group's header slot; endType fills it in later.
         */
        private int typePos;

        /**
         * -1 means no group is open, so done and endCurrentGroupIfAny write nothing.
         */
        private int currentType;
        private int previousType;
        /**
         * -1 until the outgoing section is known to be closed.
         */
        private int outgoingSize;
        /**
         * Start offset of the section currently being written (outgoing first, then
         * incoming-and-loop).
         */
        private int dirPos;
        private RelationshipDirection currentDirection;
        /**
         * Baseline for other node deltas; reset to 0 at every direction change, which the Reader
         * mirrors.
         */
        private long previousOtherNode;
        private byte sizeOfTypeDelta;
        int numRelsForCurrType;
        /**
         * Baseline for id encoding; -1 means no previous id in the current section.
         */
        private long previousRelationshipId;

        /**
         * previousType starts at 0 to match the Reader, whose type also starts at 0 before adding
         * the first delta.
         */
        public void initialize( BlockByteBuffer target )
        {
            this.targetBuf = target;
            currentType = -1;
            previousType = 0;
        }

        /**
         * Sets offset accordingly.
         * typePos being the absolute address of the offset where the type group header will be written.
         *
         * @return false if we do not have room for a new type group in target.
         */
        private boolean beginType( int type )
        {
            //Close previous group if it exists.
            endCurrentGroupIfAny();

            typePos = targetBuf.position();
            // For example, previousType 3 and type 5 give delta 2, which is encoded with the
            // smallest varint size code.
            int typeDelta = type - previousType;

            sizeOfTypeDelta = VByte.intValueSizeCode( typeDelta );

            // Reserves the 4 header bytes now; their value depends on section sizes that are only
            // known once the group ends.
            int newPosition = typePos + GROUP_HEADER_SIZE;

            if ( newPosition + VByte.INT_CODE_SIZES[sizeOfTypeDelta] > targetBuf.limit() )
            {
                //We did not have room for the header + typeDelta in current typegroup, abort.
                return false;
            }

            //Advance position past the header to get correct "dirPos"
            targetBuf.position( newPosition );

            //Write the varint typeDelta
            VByte.encodeIntValue( typeDelta, sizeOfTypeDelta, targetBuf );
            //set/reset initial stats
            outgoingSize = -1;
            // The outgoing section starts right after the type delta.
            dirPos = targetBuf.position();
            currentDirection = null;
            numRelsForCurrType = 0;
            currentType = type;
            // The id chain restarts in every group, so a group's bytes never depend on an earlier
            // group.
            previousRelationshipId = -1;

            return true;
        }

        private void endType()
        {
            // Computes both section sizes from the current end of the buffer and patches them into
            // the reserved header.
            int currPos = targetBuf.position();

            //If we have not passed a direction group, Out -> In, set size of out == in and in size = 0;
            if ( outgoingSize == -1 )
            {
                // If only outgoing relationships were written, everything after dirPos is the
                // outgoing section, and the in-and-loop size becomes 0.
                outgoingSize = currPos - dirPos;
                dirPos = currPos;
            }

            int inAndLoopSize = currPos - dirPos;
            // The next group's type delta is computed against this type.
            previousType = currentType;

            //write to header
            writeTypeHeader( targetBuf, typePos, sizeOfTypeDelta, outgoingSize, inAndLoopSize );
        }

        /**
         * Tries the zero-byte id forms. FIRST applies to the first id of a section whose local id
         * is 0, whose owning node is not the other node, and whose scheme matches the default
         * scheme for (owner, type, outgoing). NEXT applies to a same-scheme id whose local id is
         * exactly previous + 1. Mapped ids and every other case return NULL, meaning a compact id
         * must be written.
         */
        private byte encodeLocalRelationshipId( int type, RelationshipDirection direction, long otherNodeId, long relationshipId )
        {
            if ( RelationshipId.isMapped( relationshipId ) )
            {
                return RELATIONSHIP_ID_MARKER_NULL;
            }
            RelationshipId.LocalScheme scheme = RelationshipId.LocalScheme.decode( relationshipId );
            if ( previousRelationshipId == -1 )
            {
                long owningNodeId = scheme.nodeId( relationshipId );
                if ( owningNodeId != otherNodeId )
                {
                    int localId = scheme.localId( relationshipId );
                    if ( localId == 0 )
                    {
                        RelationshipId.LocalScheme defaultScheme =
                                RelationshipId.LocalScheme.get( owningNodeId, type, direction != RelationshipDirection.INCOMING );
                        if ( defaultScheme != null && defaultScheme.id() == scheme.id() )
                        {
                            return RELATIONSHIP_ID_MARKER_FIRST;
                        }
                    }
                }
            }
            else if ( RelationshipId.isMapped( previousRelationshipId ) )
            {
                return RELATIONSHIP_ID_MARKER_NULL;
            }
            else
            {
                // For example, a previous local id of 7 and a current one of 8 in the same scheme
                // give NEXT, and nothing is stored.
                RelationshipId.LocalScheme previousScheme = RelationshipId.LocalScheme.decode( previousRelationshipId );
                if ( previousScheme != null && previousScheme.id() == scheme.id() )
                {
                    int previousLocalId = previousScheme.localId( previousRelationshipId );
                    int localId = scheme.localId( relationshipId );
                    int delta = localId - previousLocalId;
                    if ( delta == 1 )
                    {
                        return RELATIONSHIP_ID_MARKER_NEXT;
                    }
                }
            }
            return RELATIONSHIP_ID_MARKER_NULL;
        }

        private boolean beginWrite( int type, RelationshipDirection direction, long otherNodeId, long relationshipId, int propertiesSize,
                boolean propertiesOffloaded )
        {
            //Start of the write, if we are in a new type begin a new type group.
            if ( type != currentType )
            {
                // beginType also closes the previous group; if it returns false, there is no room
                // for the new header and type delta.
                if ( !beginType( type ) )
                {
                    return false;
                }
            }

            //If we are in a new direction we must set the out size.
            if ( currentDirection != direction )
            {
                previousOtherNode = 0;

                // The first non-outgoing relationship closes the outgoing section. Incoming and
                // loop share a section, so switching between them later does not re-measure
                // anything.
                if ( outgoingSize == -1 && direction != RelationshipDirection.OUTGOING )
                {
                    //If we are starting to write In or Loop directions, we know the previous
                    //direction ie. "Out" direction has finished, and we can record its size.
                    int currPos = targetBuf.position();
                    outgoingSize = targetBuf.position() - dirPos;
                    //update out position for in direction.
                    dirPos = currPos;
                    // The in-and-loop section starts its id chain from scratch, just as the Reader
                    // does when it leaves OUTGOING.
                    previousRelationshipId = -1;
                }
                currentDirection = direction;
            }

            // This counter is incremented before the room check below.
            numRelsForCurrType++;

            byte relationshipIdMarker = encodeLocalRelationshipId( type, direction, otherNodeId, relationshipId );
            long relationshipIdToWrite = 0;
            // Falls back to the compact id. If it is within ±255 of the previous compact id (0
            // when there is none), one delta byte is stored. For example, 1000 then 1003 stores
            // DELTA_POS with the byte 3. Otherwise the full compact id is stored as a varint, and
            // its size code becomes the marker.
            if ( relationshipIdMarker == RELATIONSHIP_ID_MARKER_NULL )
            {
                long compactRelationshipId = RelationshipId.toCompact( relationshipId );
                long previousCompactRelationshipId = previousRelationshipId == -1 ? 0 : RelationshipId.toCompact( previousRelationshipId );
                long delta = compactRelationshipId - previousCompactRelationshipId;
                if ( (delta < 0) && (delta >= -RELATIONSHIP_ID_DELTA_LIMIT) )
                {
                    relationshipIdMarker = RELATIONSHIP_ID_MARKER_DELTA_NEG;
                    relationshipIdToWrite = -delta;
                }
                else if ( (delta >= 0) && (delta <= RELATIONSHIP_ID_DELTA_LIMIT) )
                {
                    relationshipIdMarker = RELATIONSHIP_ID_MARKER_DELTA_POS;
                    relationshipIdToWrite = delta;
                }
                else
                {
                    relationshipIdMarker = VByte.longValueSizeCode( compactRelationshipId );
                    relationshipIdToWrite = compactRelationshipId;
                }
            }
            // The raw id, not the compact one, is kept as the baseline so that
            // encodeLocalRelationshipId can inspect its scheme.
            previousRelationshipId = relationshipId;

            //Properties size must fit in 9 bits, i.e. up to 511 bytes.
            if ( propertiesSize > 0b1_1111_1111 )
            {
                throw new IllegalStateException( "Properties too big" );
            }
            boolean hasProperties = propertiesSize > 0;

            // The +1 keeps a non-loop delta from being 0, because 0 is reserved to mean LOOP. For
            // example, a previous other node of 10 and a current one of 13 give 4; a repeat of 10
            // gives 1.
            long otherNodeIdDelta = direction != RelationshipDirection.LOOP ? otherNodeId - previousOtherNode + 1 : 0L;
            byte otherNodeDeltaSizeCode = VByte.longValueSizeCode( otherNodeIdDelta );

            int relationshipIdSize = sizeOfRelationshipIdMarker( relationshipIdMarker );
            // Total bytes: header, properties, an optional size byte, the node delta varint and
            // the id bytes. If this does not fit, nothing of this relationship is written.
            int size = 1 + propertiesSize + (hasProperties ? 1 : 0) + VByte.LONG_CODE_SIZES[otherNodeDeltaSizeCode] + relationshipIdSize;

            //If we dont have room for the current relationship, abort.
            if ( size > targetBuf.remaining() )
            {
                return false;
            }

            //Write out the header.
            //Two bits of other node size code, three bits of relationship id marker, one bit for offloaded properties or the high
            //properties size bit, one bit for having properties and one bit for direction.
            byte header = 0;
            header |= otherNodeDeltaSizeCode;
            header |= relationshipIdMarker << RELATIONSHIP_HEADER_RELATIONSHIP_MARKER_SHIFT;
            if ( propertiesOffloaded )
            {
                header |= PROPERTIES_OFFLOADED_MASK;
            }
            else
            {
                header |= hasProperties ? RELATIONSHIP_HEADER_HAS_PROPERTIES_MASK : 0;
                // For example, a size of 300 (0x12C) has bit 8 set, so header bit 5 is set, and
                // the size byte below holds 0x2C.
                header |= (propertiesSize & PROPERTIES_SIZE_HIGH_BITS_MASK) >>> RELATIONSHIP_HEADER_HIGH_PROPERTIES_BITS_SHIFT;
            }
            header |= direction == RelationshipDirection.INCOMING ? RELATIONSHIP_HEADER_DIRECTION_MASK : 0;
            targetBuf.put( header );

            //Store the low eight bits of the properties size.
            if ( hasProperties )
            {
                // The cast keeps only the low 8 bits; bit 8 is already in the header.
                targetBuf.put( (byte) propertiesSize );
            }

            VByte.encodeLongValue( otherNodeIdDelta, otherNodeDeltaSizeCode, targetBuf );
            // One byte means a delta marker; a larger count is the full compact id whose size code
            // is the marker; 0 means FIRST or NEXT, and nothing is written.
            if ( relationshipIdSize == 1 )
            {
                targetBuf.put( (byte) relationshipIdToWrite );
            }
            else if ( relationshipIdSize > 1 )
            {
                VByte.encodeLongValue( relationshipIdToWrite, relationshipIdMarker, targetBuf );
            }
            //Properties are written by external code

            previousOtherNode = otherNodeId;

            return true;
        }

        /**
         * Append relationship to current "end" of the target buffer.
         *
         * @param type type of relationship
         * @param direction of relationship
         * @param otherNodeId other end
         * @param relationshipId id of the relationship
         * @param properties properties to write, may be null
         * @param propertiesOffloaded whether the properties are stored elsewhere
         *
         * @return false if there is no room for the relationship in the target buffer.
         */
        public boolean write( int type, RelationshipDirection direction, long otherNodeId, long relationshipId, byte[] properties, boolean propertiesOffloaded )
        {
            // A null properties array counts as size 0, so no size byte is written.
            final int propertiesSize = properties == null ? 0 : properties.length;
            if ( !beginWrite( type, direction, otherNodeId, relationshipId, propertiesSize, propertiesOffloaded ) )
            {
                return false;
            }
            if ( propertiesSize > 0 )
            {
                //do a bulk put.
                targetBuf.put( properties );
            }
            return true;
        }

        /**
         * Write the relationship the reader currently points at, including its properties.
         */
        boolean copy( Reader reader )
        {
            // Re-encodes the reader's current relationship against this writer's own baselines, so
            // ids and deltas may take a different form than in the source; only the property bytes
            // are copied raw.
            if ( !beginWrite( reader.currentType(), reader.currentDirection(), reader.currentOtherNodeId(), reader.currentRelationshipId(),
                    reader.currentPropertiesSize(), reader.currentPropertiesOffloaded() ) )
            {
                return false;
            }
            reader.copyPropertiesBuffer( targetBuf );
            return true;
        }

        /**
         * Compared to {@link #copy} it's done on a type group basis and doesn't decode/re-encode everything.
         *
         * @param reader {@link Reader} which currently points at the group to copy.
         * @return {@code true} if group was copied, otherwise {@code false} of the buffer was full.
         */
        boolean copyGroup( Reader reader )
        {
            // Closes any open group so that its header is written before the copied bytes follow
            // it.
            endCurrentGroupIfAny();

            // The finally block always moves the reader past the whole group, even when there is
            // no room. It also sets numRelsForCurrType to that group's relationship count.
            try
            {
                // Check so that there's room in the target buffer for this group header and its body.
                int groupHeader = reader.groupHeader;
                // The source group's type delta was relative to the reader's previous group, so it
                // is recomputed against this writer's previousType.
                int typeDelta = reader.currentType() - previousType;
                byte typeDeltaSizeCode = VByte.intValueSizeCode( typeDelta );
                // Keeps both 15-bit section sizes from the source header and replaces only the top
                // two type size code bits.
                groupHeader &= 0x3FFFFFFF;
                groupHeader |= typeDeltaSizeCode << GROUP_HEADER_TYPE_SIZE_CODE_SHIFT;
                int headerSize = GROUP_HEADER_SIZE + VByte.sizeOfIntSizeIndex( typeDeltaSizeCode );
                int groupSize = reader.groupEndOffset - reader.groupStartOffset;
                if ( targetBuf.position() + headerSize + groupSize > targetBuf.limit() )
                {
                    return false;
                }

                // Write the header, i.e. the group sizes and type delta size code, followed by the type delta.
                targetBuf.putInt( groupHeader );
                VByte.encodeIntValue( typeDelta, typeDeltaSizeCode, targetBuf );

                // Copy the actual group.
                if ( targetBuf.position() + groupSize > targetBuf.limit() )
                {
                    return false;
                }
                targetBuf.put( reader.buffer.array(), reader.groupStartOffset, groupSize );

                previousType = reader.currentType();
                // Marks no group as open, so done will not patch a header over the copied group,
                // and the next write starts a new group.
                currentType = -1;
                return true;
            }
            finally
            {
                // Skip the reader past the group and count its relationships.
                numRelsForCurrType = reader.countAndSkipGroup();
            }
        }

        public void done()
        {
            // Writes the last group's header; without this call the final group's size fields stay
            // unwritten.
            endCurrentGroupIfAny();
        }

        private void endCurrentGroupIfAny()
        {
            if ( currentType != -1 )
            {
                endType();
            }
        }

        /**
         * Writes a type group header.
         * The lowest 15 bits describe the out size, the next 15 bits the in and loop size and the two MSB bits the type size code.
         *
         * @param buffer buffer to write the type header to.
         * @param position offset position in buffer.
         * @param typeSizeCode size code of the type delta, stored in the two most significant bits.
         * @param outSize size of this outgoing group.
         * @param inAndLoopSize size of this incoming +loop group.
         */
        private static void writeTypeHeader( BlockByteBuffer buffer, int position, byte typeSizeCode, int outSize, int inAndLoopSize )
        {
            // For example, outSize 10, inAndLoopSize 3 and size code 1 give 10 | 3<<15 | 1<<30.
            int groupHeader = 0;
            groupHeader |= outSize;
            groupHeader |= inAndLoopSize << GROUP_HEADER_IN_AND_LOOP_SIZE_SHIFT;
            groupHeader |= typeSizeCode << GROUP_HEADER_TYPE_SIZE_CODE_SHIFT;
            buffer.putInt( position, groupHeader );
        }
    }

    /**
     * Usage: initialize, then loop nextGroup, and inside it loop nextRelationship, reading the
     * current* accessors after each step.
     */
    public static class Reader
    {
        private BlockByteBuffer buffer;
        private long nodeId;
        private int globalEndOffset;

        /**
         * The raw int header of the current group, kept so that Writer.copyGroup can reuse its
         * section sizes.
         */
        private int groupHeader;
        int type;
        private int outSize;
        private int totalSize;
        private int groupStartOffset;
        private int groupEndOffset;

        long otherNodeId;
        RelationshipDirection direction;
        long relationshipId;
        private int propertiesOffset;
        private int propertiesSize;
        private boolean propertiesOffloaded;

        private int nextRelationshipOffset;

        public void initialize( BlockByteBuffer buffer, long nodeId, int relationshipDataSize )
        {
            this.nodeId = nodeId;
            this.buffer = buffer;

            // The relationship data ends relationshipDataSize bytes after the current buffer
            // position.
            this.globalEndOffset = buffer.position() + relationshipDataSize;
            // Setting the group end to the start makes the first nextGroup read its header at the
            // current position.
            this.groupEndOffset = buffer.position();

            // The type accumulates deltas group by group, starting from the same 0 baseline the
            // Writer uses.
            this.type = 0;
            relationshipId = -1;
        }

        public boolean nextGroup()
        {
            if ( groupEndOffset < globalEndOffset )
            {
                buffer.position( groupEndOffset );
                groupHeader = buffer.getInt();
                type += decodeTypeDelta( groupHeader, buffer );
                outSize = outSizeFromHeader( groupHeader );
                totalSize = outSize + inAndLoopSizeFromHeader( groupHeader );
                // The end offset is measured from after the type delta, because the section sizes
                // exclude the header and the delta.
                groupEndOffset = buffer.position() + totalSize;
                // A group that claims more bytes than remain in the block is rejected instead of
                // being read past the end.
                if ( groupEndOffset > globalEndOffset )
                {
                    throw new IllegalStateException(
                            String.format( "Group too large for node:%d, type:%d, groupEndOffset:%d, groupSize:%d, globalEndOffset:%d", nodeId, type,
                                    groupEndOffset, totalSize, globalEndOffset ) );
                }
                //position the bytebuffer before relationship group.
                groupStartOffset = buffer.position();
                // Iteration starts at the outgoing section.
                nextRelationshipOffset = groupStartOffset;

                //clean previous relationship data.
                direction = null;
                // Clears the baselines so the first relationship in the group decodes against 0,
                // matching the Writer's per-group reset.
                relationshipId = -1;
                return true;
            }
            else
            {
                return false;
            }
        }

        public boolean hasIncoming()
        {
            // True when the in-and-loop section is non-empty, which includes groups with only
            // loops.
            return totalSize > outSize;
        }

        public boolean hasOutgoing()
        {
            return outSize > 0;
        }

        /**
         * Resets the iteration state; the buffer and nodeId stay as they are.
         */
        void clearData()
        {
            globalEndOffset = 0;
            groupHeader = 0;
            type = 0;
            outSize = 0;
            totalSize = 0;
            groupEndOffset = 0;
            direction = null;
            relationshipId = -1;
            propertiesOffset = 0;
            propertiesSize = 0;
            nextRelationshipOffset = 0;
            propertiesOffloaded = false;
        }

        void skipToIncoming()
        {
            // Only valid right after nextGroup. It jumps over the outgoing section and restarts
            // the id chain for the in-and-loop section.
            assert groupStartOffset == nextRelationshipOffset;
            relationshipId = -1;
            nextRelationshipOffset += outSize;
        }

        int countAndSkipGroup()
        {
            // Counts relationships by decoding only headers, property size bytes and lengths. It
            // leaves the buffer at the group end and does not update the current relationship
            // fields.
            buffer.position( groupStartOffset );
            nextRelationshipOffset = groupStartOffset;
            int numRels = 0;
            while ( nextRelationshipOffset < groupEndOffset )
            {
                byte relHeader = buffer.get();
                readPropertiesSize( relHeader );
                // The header byte and the size byte have already been consumed, so only the
                // properties, node delta and id bytes remain to be skipped.
                int toSkip = propertiesSize + VByte.sizeOfLongSizeIndex( otherNodeSizeCode( relHeader ) ) +
                        sizeOfRelationshipIdMarker( relationshipIdMarker( relHeader ) );
                buffer.position( buffer.position() + toSkip );
                nextRelationshipOffset = buffer.position();
                numRels++;
            }
            return numRels;
        }

        public boolean nextRelationship()
        {
            // At the group end this returns false; the caller moves on with nextGroup.
            if ( nextRelationshipOffset < groupEndOffset )
            {
                //At next relationship slot
                buffer.position( nextRelationshipOffset );

                byte relHeader = buffer.get();

                //Read properties size and offloaded flag
                readPropertiesSize( relHeader );

                //Note that lower two bits are reserved for other node size code.
                long otherNodeIdDelta = VByte.decodeLongValue( otherNodeSizeCode( relHeader ), buffer );

                //Update direction and otherNodeId
                RelationshipDirection localDirection =
                        otherNodeIdDelta == 0L ? RelationshipDirection.LOOP : (relHeader & RELATIONSHIP_HEADER_DIRECTION_MASK) == 0 ? RelationshipDirection.OUTGOING
                                                                                                                                      : RelationshipDirection.INCOMING;
                // A direction change resets the other node baseline to 0, as the Writer does. The
                // id chain is reset only when leaving OUTGOING, because incoming and loop share
                // one chain on the write side.
                if ( localDirection != direction )
                {
                    otherNodeId = 0;
                    if ( direction == RelationshipDirection.OUTGOING )
                    {
                        relationshipId = -1;
                    }
                }
                // Loops point back to this node. Otherwise the delta is undone, so for example 10
                // + (4 - 1) = 13.
                otherNodeId = localDirection == RelationshipDirection.LOOP ? nodeId : otherNodeId + (otherNodeIdDelta - 1);
                direction = localDirection;

                byte relationshipIdMarker = relationshipIdMarker( relHeader );
                switch ( relationshipIdMarker )
                {
                case RELATIONSHIP_ID_MARKER_FIRST ->
                {
                    // Rebuilds the id the Writer recognised: local id 0 in the default scheme for
                    // this node, type and direction.
                    RelationshipId.LocalScheme defaultScheme = RelationshipId.LocalScheme.get( nodeId, type, direction != RelationshipDirection.INCOMING );
                    relationshipId = defaultScheme.encode( nodeId, type, 0 );
                }
                case RELATIONSHIP_ID_MARKER_NEXT ->
                {
                    // Takes the previous id's scheme and local id plus one. The owner is this node
                    // or the other node, depending on whether the scheme is outgoing and whether
                    // the direction is incoming.
                    RelationshipId.LocalScheme scheme = RelationshipId.LocalScheme.decode( relationshipId );
                    int localId = scheme.localId( relationshipId );
                    long owningNodeId =
                            scheme.isOutgoing() ? direction != RelationshipDirection.INCOMING ? nodeId : otherNodeId : direction == RelationshipDirection.INCOMING
                                                                                                                       ? nodeId : otherNodeId;
                    relationshipId = scheme.encode( owningNodeId, type, localId + 1 );
                }
                case RELATIONSHIP_ID_MARKER_DELTA_NEG, RELATIONSHIP_ID_MARKER_DELTA_POS ->
                {
                    // The byte is read unsigned and added or subtracted by marker, from base 0
                    // when there is no previous id.
                    long delta = buffer.get() & 0xFF;
                    long previousCompactRelationshipId = relationshipId == -1 ? 0 : RelationshipId.toCompact( relationshipId );
                    relationshipId = RelationshipId.fromCompact( previousCompactRelationshipId + ((relationshipIdMarker == RELATIONSHIP_ID_MARKER_DELTA_POS) ? delta : -delta), nodeId, otherNodeId, type, direction != RelationshipDirection.INCOMING );
                }
                default ->
                {
                    // The marker itself is the varint size code of the full compact id.
                    long compactRelationshipId = VByte.decodeLongValue( relationshipIdMarker, buffer );
                    relationshipId =
                            RelationshipId.fromCompact( compactRelationshipId, nodeId, otherNodeId, type, direction != RelationshipDirection.INCOMING );
                }
                }
                // An offset of 0 means there are no inline properties; the next relationship
                // starts right after the property bytes.
                propertiesOffset = propertiesSize == 0 ? 0 : buffer.position();
                nextRelationshipOffset = buffer.position() + propertiesSize;

                return true;
            }

            return false;
        }

        private static byte otherNodeSizeCode( byte relHeader )
        {
            // The low two bits of the header are the size code of the other node delta.
            return (byte) (relHeader & 0b11);
        }

        private static byte relationshipIdMarker( byte relHeader )
        {
            // The mask is 0x7, so the marker is bits 2-4 and takes values 0-7.
            return (byte) ((relHeader >>> RELATIONSHIP_HEADER_RELATIONSHIP_MARKER_SHIFT) & RELATIONSHIP_ID_MARKER_MASK);
        }

        private void readPropertiesSize( byte relHeader )
        {
            // Bit 5 means bit 8 of the size when has-properties is set, and means offloaded
            // otherwise.
            boolean hasProperties = (relHeader & RELATIONSHIP_HEADER_HAS_PROPERTIES_MASK) != 0;
            boolean hasLargePropertiesSize = (relHeader & RELATIONSHIP_HEADER_HIGH_PROPERTIES_BITS_MASK) != 0;
            if ( hasProperties )
            {
                propertiesOffloaded = false;
                // The header bit 5 shifted left by 3 becomes value bit 8; for example, header bit
                // set and byte 0x2C give 300.
                propertiesSize = (buffer.get() & 0xFF) | ((relHeader & RELATIONSHIP_HEADER_HIGH_PROPERTIES_BITS_MASK) << RELATIONSHIP_HEADER_HIGH_PROPERTIES_BITS_SHIFT);
            }
            else
            {
                propertiesSize = 0;
                propertiesOffloaded = hasLargePropertiesSize;
            }
        }

        //currentInfo
        public int currentType()
        {
            return type;
        }

        public long currentOtherNodeId()
        {
            return otherNodeId;
        }

        public long currentRelationshipId()
        {
            return relationshipId;
        }

        public RelationshipDirection currentDirection()
        {
            return direction;
        }

        public int currentPropertiesOffset()
        {
            return propertiesOffset;
        }

        public int currentPropertiesSize()
        {
            return propertiesSize;
        }

        public void copyPropertiesBuffer( BlockByteBuffer target )
        {
            // Copies the raw property bytes of the current relationship from the reader's backing
            // array.
            target.put( buffer.array(), propertiesOffset, propertiesSize );
        }

        public BlockByteBuffer currentPropertiesBuffer()
        {
            if ( propertiesSize == 0 )
            {
                return null;
            }
            // Returns null when there are no inline properties; otherwise it wraps the reader's
            // backing array at the property offset.
            return BlockByteBuffer.wrap( buffer.array(), propertiesOffset, propertiesSize );
        }

        public boolean currentPropertiesOffloaded()
        {
            return propertiesOffloaded;
        }
    }

    public static int decodeTypeDelta( int groupHeader, BlockByteBuffer buffer )
    {
        // Reads the varint type delta that follows the header, using the two-bit size code from
        // the header's top bits.
        return VByte.decodeIntValue( (byte) ((groupHeader >>> GROUP_HEADER_TYPE_SIZE_CODE_SHIFT) & 0b11), buffer );
    }

    public static int decodeTypeDelta( int groupHeader, PageCursor buffer )
    {
        return VByte.decodeIntValue( (byte) ((groupHeader >>> GROUP_HEADER_TYPE_SIZE_CODE_SHIFT) & 0b11), buffer );
    }

    public static int totalSizeFromHeader( int groupHeader )
    {
        // Gives the group body length after the header and type delta, that is, the outgoing plus
        // the in-and-loop bytes.
        return outSizeFromHeader( groupHeader ) + inAndLoopSizeFromHeader( groupHeader );
    }

    static int outSizeFromHeader( int groupHeader )
    {
        return groupHeader & GROUP_HEADER_OUT_SIZE_MASK;
    }

    static int inAndLoopSizeFromHeader( int groupHeader )
    {
        return (groupHeader >>> GROUP_HEADER_IN_AND_LOOP_SIZE_SHIFT) & GROUP_HEADER_IN_AND_LOOP_SIZE_MASK;
    }
}
