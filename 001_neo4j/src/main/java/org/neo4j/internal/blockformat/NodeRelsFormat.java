/*
 * Encodes and decodes the headers of a node's relationship data in its x1 record and optional xd
 * dynamic record, and slices out the sections behind them. The x1 header is one byte with a 6-bit
 * sparse-types size, a may-have-dense flag and a tombstones flag. The xd header is a short with a
 * 15-bit size and a tombstones flag. In x1 the layout is header, sparse types, an optional type
 * bloom filter, then tombstones to the end; in xd it is header, owner id, sparse types, then
 * tombstones. Reader.initialize parses x1 and optionally xd, and ensureXdLoaded or
 * ensureXdLoadedInto fetch xd later.
 */
package org.neo4j.internal.blockformat;

import org.neo4j.io.pagecache.PageCursor;
import org.neo4j.memory.MemoryTracker;
import org.neo4j.storageengine.api.cursor.StoreCursors;

public final class NodeRelsFormat {
    public static final int X1_RELATIONSHIP_DATA_HEADER_SIZE = 1;
    public static final int XD_RELATIONSHIP_DATA_HEADER_SIZE = 2;

    /**
     * X1 byte: bits 0–5 are the size, bit 6 may-have-dense and bit 7 tombstones. XD short: bits
     * 0–14 are the size and bit 15 tombstones.
     */
    private static final int XD_HEADER_HAS_TOMBSTONES = 0x8000,
            X1_HEADER_HAS_TOMBSTONES = 0x80,
            X1_HEADER_MAY_HAVE_DENSE = 0x40,
            X1_HEADER_RELATIONSHIPS_SIZE_MASK = 0x3F;

    public static byte readRelationshipX1DataHeader( BlockByteBuffer buffer ) {
        return buffer.get();
    }

    static byte readRelationshipX1DataHeader( PageCursor cursor ) {
        return cursor.getByte();
    }

    /**
     * Sizes above 63 are rejected with IllegalArgumentException. Example: size 20 with both flags
     * gives 20 | 0x40 | 0x80 = 0xD4, stored as a negative byte.
     */
    public static void writeRelationshipX1DataHeader(BlockByteBuffer buffer, int relsSize, boolean mayHaveDense,
                                                     boolean hasTombstones ) {
        if (relsSize > X1_HEADER_RELATIONSHIPS_SIZE_MASK) {
            throw new IllegalArgumentException( "Relationships size " + relsSize +
                                                        " doesn't fit the X1 data header");
        }
        byte header = (byte)(relsSize | (mayHaveDense ? X1_HEADER_MAY_HAVE_DENSE : 0) |
                                     (hasTombstones ? X1_HEADER_HAS_TOMBSTONES : 0 ));
        buffer.put( header );
    }

    /**
     * The byte is sign-extended, but masking with 0x3F keeps only the size bits.
     */
    public static int relationshipX1HeaderRelationshipsSize(byte header) {
        return header & X1_HEADER_RELATIONSHIPS_SIZE_MASK;
    }

    public static boolean relationshipX1DataHeaderMayHaveDense(byte header) {
        return (header & X1_HEADER_MAY_HAVE_DENSE) != 0;
    }

    public static boolean relationshipX1DataHeaderHasTombstones(byte header) {
        return (header & X1_HEADER_HAS_TOMBSTONES) != 0;
    }

    public static void writeRelationshipXDDataHeader( BlockByteBuffer buffer, short xdDataHeader) {
        buffer.putShort( xdDataHeader );
    }

    public static short readRelationshipXDDataHeader( BlockByteBuffer buffer ) {
        return buffer.getShort();
    }

    public static short readRelationshipXDDataHeader( PageCursor cursor ) {
        return cursor.getShort();
    }

    /**
     * The second assertion holds only when relsSize fits bits 0–14, so the size never overlaps the
     * tombstones bit. Example: 300 with tombstones gives 0x812C, a negative short whose size reads
     * back as 300.
     */
    public static short buildRelationshipXDDataHeader( int relsSize, boolean hasTombstones ) {
        assert relsSize < Short.MAX_VALUE;
        assert relsSize == relationshipXDHeaderRelationshipsSize((short) relsSize);

        return (short)(relsSize | (hasTombstones ? XD_HEADER_HAS_TOMBSTONES : 0));
    }

    /**
     * Masking with 0xFFFF first undoes the sign extension of the short, and then the tombstones
     * bit is cleared.
     */
    public static int relationshipXDHeaderRelationshipsSize(short header) {
        return header & 0xFFFF & ~XD_HEADER_HAS_TOMBSTONES;
    }

    public static boolean relationshipXDDataHeaderHasTombstones( short header ) {
        return ( ( header & 0xFFFF ) & XD_HEADER_HAS_TOMBSTONES ) != 0;
    }

    /**
     * The bloom filter begins right after the one-byte header and the sparse types, so size 20
     * puts it at offset 21.
     */
    public static int x1RelTypeFilterPosition( byte x1DataHeader ) {
        return X1_RELATIONSHIP_DATA_HEADER_SIZE + NodeRelsFormat.relationshipX1HeaderRelationshipsSize(x1DataHeader);
    }

    /**
     * The unit size minus one byte and the one-byte header: a 64-byte unit leaves 62, and
     * x1RelationshipDataSizeWithXd takes six more, leaving 56.
     */
    public static int x1RelationshipDataSizeWithoutXd(int x1RelationshipRecordUnitSize) {
        return x1RelationshipRecordUnitSize - 1 - X1_RELATIONSHIP_DATA_HEADER_SIZE;
    }

    public static int x1RelationshipDataSizeWithXd(int x1RelationshipRecordUnitSize) {
        return x1RelationshipDataSizeWithoutXd(x1RelationshipRecordUnitSize) - 6;
    }

    public static Reader reader( Stores.InternalRecordSizes recordSizes ) {
        return new Reader( recordSizes, false);
    }

    /**
     * This reader has no record sizes. loadedX1 skips the filter and tombstones in this mode, so
     * it never needs them, and their getters assert the reader is not restricted.
     */
    public static Reader restrictedSparseRelationshipsReader() {
        return new Reader( null, true );
    }
    public static class Reader {
        private final Stores.InternalRecordSizes recordSizes;
        private final boolean restrictReadingToSparseRelationships;
        X1Record x1;
        DynamicRecord xd;
        RelationshipTypeBloomFilter filter;
        private BlockByteBuffer sparseTypes, tombstones;

        private Reader( Stores.InternalRecordSizes recordSizes, boolean restrictToSparse) {
            this.recordSizes = recordSizes;
            this.restrictReadingToSparseRelationships = restrictToSparse;
        }

        /**
         * Resets every section and xd before parsing, so a reused reader keeps nothing from the
         * previous node.
         */
        public void initialize(X1Record x1 ) {
            this.x1 = x1;
            this.sparseTypes = null;
            this.tombstones = null;
            this.filter = null;
            this.xd = null;

            if (x1 != null) {
                loadedX1();
            }
        }
        public void initialize(X1Record x1, DynamicRecord xd) {
            this.initialize( x1 );
            if (xd != null) {
                this.xd = xd;
                loadedXd();
            }
        }

        /**
         * Parses in layout order while advancing the x1 buffer position: sparse types, then the
         * filter if the may-have-dense flag is set, then tombstones. In restricted mode the
         * position stops after the sparse types.
         */
        private void loadedX1() {
            assert sparseTypes == null;
            BlockByteBuffer buffer = x1.data();


            byte header = readRelationshipX1DataHeader( buffer );
            int relsSize = NodeRelsFormat.relationshipX1HeaderRelationshipsSize(header);
            if (relsSize > 0) {
                sparseTypes = BlockByteBuffer.wrap( buffer.array(),
                        buffer.position(),
                        relsSize );
                buffer.position( buffer.position() + relsSize );
            }

            if (!restrictReadingToSparseRelationships) {

                boolean mayHaveDense = NodeRelsFormat.relationshipX1DataHeaderMayHaveDense(header);
                if (mayHaveDense) {

                    if (this.filter == null) {
                        this.filter =
                                RelationshipTypeBloomFilter.empty(recordSizes.relationshipTypeBloomFilterNumLongs);
                    }
                    this.filter.deserialize(buffer);
                }

                boolean hasTombstones = NodeRelsFormat.relationshipX1DataHeaderHasTombstones(header);
                // Tombstones carry no length of their own and span from the current position to
                // the buffer's limit.
                if (hasTombstones && recordSizes != null) {
                    int tombstonesSize = buffer.limit() - buffer.position();
                    tombstones = BlockByteBuffer.wrap(buffer.array(),
                            buffer.position(),
                            tombstonesSize);
                }
            }
        }

        /**
         * The assertions require xd to be the record x1 points to, and x1 to have held no sparse
         * types, so sparse types live in only one record. Unlike in loadedX1, xd tombstones are
         * read even by a restricted reader.
         */
        private void loadedXd() {
            assert x1 == null || (x1.xdId() != -1L && x1.xdId() == xd.id);
            assert sparseTypes == null;
            BlockByteBuffer buffer = xd.data;
            // Rewinds so the header is read from the start even if this record was read before.
            buffer.position( 0 );
            short header = readRelationshipXDDataHeader( buffer );

            // The owner id sits between the header and the sparse types and must match x1's id.
            long x1Pointer = DynamicRecord.readOwnerId( buffer );
            assert x1 == null || x1Pointer == x1.id();

            int relsSize = NodeRelsFormat.relationshipXDHeaderRelationshipsSize(header);
            if (relsSize > 0) {
                sparseTypes = BlockByteBuffer.wrap( buffer.array(),
                                                    buffer.position(),
                                                    relsSize );
                buffer.position( buffer.position() + relsSize );
            }

            boolean hasTombstones = NodeRelsFormat.relationshipXDDataHeaderHasTombstones(header);
            if (hasTombstones) {
                int tombstonesSize = buffer.limit() - buffer.position();
                tombstones = BlockByteBuffer.wrap( buffer.array(),
                                                   buffer.position(),
                                                   tombstonesSize );
                buffer.position( buffer.position() + tombstonesSize );
            }
        }

        /**
         * Does nothing if xd is already held or x1 has no xd; x1 must be non-null.
         */
        public void ensureXdLoaded( DynamicStore store, StoreCursors storeCursors, MemoryTracker memoryTracker) {
            if (xd == null && x1.hasXd()) {
                // slow path, create a new record.
                xd = DynamicRecord.read( store, x1.xdId(), storeCursors, memoryTracker);
                loadedXd();
            }
        }

        void ensureXdLoadedInto( DynamicStore store, StoreCursors storeCursors, DynamicRecord providedXd) {
            if (xd == null && x1.hasXd()) {
                // fast path, read directly into provided xd.
                providedXd.read( store, x1.xdId(), storeCursors );
                // The caller's record becomes this reader's xd and stays shared with it until the
                // next initialize.
                xd = providedXd;
                loadedXd();
            }
        }

        public X1Record x1() {
            return x1;
        }

        public DynamicRecord xd() {
            return xd;
        }

        public long xdId() {
            return x1.xdId();
        }

        public RelationshipTypeBloomFilter getDenseTypesFilter() {
            assert !restrictReadingToSparseRelationships;
            return filter;
        }

        /**
         * Returns the sparse types from whichever record held them, or null if neither did; unlike
         * the node reader's buffers, this one is not rewound.
         */
        public BlockByteBuffer getSparseTypesBufferFromLoaded() {
            return sparseTypes;
        }

        public BlockByteBuffer getTombstonesBuffer() {
            assert !restrictReadingToSparseRelationships;
            return tombstones;
        }
    }
}
