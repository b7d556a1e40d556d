/*
 * Packs and unpacks the size headers that open a node's x1 record and its optional xd dynamic
 * record, and locates the labels and properties bytes behind them. The x1 header is a short with
 * 7-bit labels and properties sizes, two marker values and a huge-properties flag. The xd header
 * is a 24-bit int with 11-bit labels and 13-bit properties sizes. Reader.initialize parses x1, and
 * optionally xd, into slices; labels always precede properties, and each section sits in at most
 * one of the two records. ensureXdLoaded or ensureXdLoadedInto fetch xd later when it was not
 * supplied.
 */
package org.neo4j.internal.blockformat;

import org.neo4j.io.pagecache.PageCursor;
import org.neo4j.memory.MemoryTracker;
import org.neo4j.storageengine.api.cursor.StoreCursors;

public final class NodeFormat {
    /**
     * Byte width of the x1 header, which is always read and written as a single short.
     */
    public static final int X1_NODE_DATA_HEADER_SIZE = 2;

    // u8 x3 header
    public static final int XD_NODE_DATA_HEADER_SIZE = 3;

    /**
     * X1 short layout: bits 0–6 are the properties size, bits 7–13 the labels size field, and bit
     * 15 the huge-properties flag. XD 24-bit layout: bits 0–12 are the properties size and bits
     * 13–23 the labels size.
     */
    private static final int X1_HEADER_LABELS_SIZE_MASK = 0x7F,
            X1_HEADER_PROPERTIES_SIZE_MASK = 0x7F,
            X1_HEADER_LABELS_SIZE_SHIFT = 7,
            X1_HEADER_HAS_HUGE_PROPERTIES = 0x8000,
            XD_HEADER_LABELS_SIZE_MASK = 0x7FF,
            XD_HEADER_PROPERTIES_SIZE_MASK = 0x1FFF,
            XD_HEADER_LABELS_SIZE_SHIFT  = 13;
    /**
     * These equal the XD masks 0x7FF and 0x1FFF, so they are the largest labels and properties
     * sizes an xd header can hold.
     */
    static final int MAX_INLINED_LABEL_SIZE = 2047;
    static final int MAX_INLINED_PROPERTIES_SIZE = 8191;

    // Labels size value marking huge labels
    static final int X1_HEADER_LABELS_SIZE_MARK_HUGE = 0x7F;
    // Labels size value marking a node without labels in the header
    static final int X1_HEADER_LABELS_SIZE_MARK_NONE = 0x7E;
    /**
     * Largest real labels size in the 7-bit field, since 126 and 127 are taken by the no-labels
     * and huge-labels markers.
     */
    private static final int X1_HEADER_LABELS_SIZE_MAX_VALUE = 125;

    public static short readNodeX1DataHeader( PageCursor cursor ) {
        return cursor.getShort();
    }

    public static short readNodeX1DataHeader( BlockByteBuffer buffer ) {
        return buffer.getShort();
    }

    public static void writeNodeX1DataHeader( BlockByteBuffer buffer, short x1DataHeader ) {
        buffer.putShort( x1DataHeader );
    }

    /**
     * The shift binds tighter than the mask. The short is sign-extended to int, but masking with
     * 0x7F after the shift keeps only bits 7–13, so the huge-properties bit never leaks into the
     * result.
     */
    private static int extractX1HeaderLabelsSizeBits(short x1DataHeader) {
        return x1DataHeader >>> X1_HEADER_LABELS_SIZE_SHIFT & X1_HEADER_LABELS_SIZE_MASK;
    }

    /**
     * Both marker values map to 0, so a 0 here does not tell empty, absent or huge labels apart;
     * nodeX1HeaderHasHugeLabels and nodeX1HeaderNodeHasXLabels do that.
     */
    public static int nodeX1HeaderLabelsSize(short x1DataHeader){
        int size = extractX1HeaderLabelsSizeBits( x1DataHeader );
        return size < X1_HEADER_LABELS_SIZE_MARK_NONE ? size : 0;
    }

    public static int nodeX1HeaderPropertiesSize( short x1DataHeader ) {
        return x1DataHeader & X1_HEADER_PROPERTIES_SIZE_MASK;
    }

    /**
     * Bit 15 is the short's sign bit, so any header with this flag set is negative.
     */
    public static boolean nodeX1HeaderHasHugeProperties( short x1DataHeader ) {
        return (x1DataHeader & X1_HEADER_HAS_HUGE_PROPERTIES) != 0;
    }

    public static boolean nodeX1HeaderHasHugeLabels(short x1DataHeader){
        int size = extractX1HeaderLabelsSizeBits( x1DataHeader );
        return size == X1_HEADER_LABELS_SIZE_MARK_HUGE;
    }

    /**
     * True whenever the field holds a real size, including 0, which buildNodeX1DataHeader writes
     * when nodeHasXLabels is true and xLabelsSize is 0.
     */
    public static boolean nodeX1HeaderNodeHasXLabels(short x1DataHeader){
        int size = extractX1HeaderLabelsSizeBits( x1DataHeader );
        return size != X1_HEADER_LABELS_SIZE_MARK_NONE && size != X1_HEADER_LABELS_SIZE_MARK_HUGE;
    }

    /**
     * In the labels field the huge marker wins over the no-labels marker, which wins over the
     * literal size. Example: sizes 10 and 20, no huge flags, nodeHasXLabels true gives (10 << 7) |
     * 20 = 1300; with hasHugeLabels the field becomes 0x7F instead, giving 0x3F80 | 20. The
     * assertions require a size of 0 whenever the matching huge flag is set.
     */
    public static short buildNodeX1DataHeader( int xLabelsSize, int xPropertiesSize,
                                               boolean hasHugeLabels, boolean hasHugeProperties,
                                               boolean nodeHasXLabels) {
        assert xLabelsSize <= X1_HEADER_LABELS_SIZE_MAX_VALUE : xLabelsSize;
        assert xPropertiesSize <= X1_HEADER_PROPERTIES_SIZE_MASK : xPropertiesSize;
        assert (xLabelsSize == 0 || (xLabelsSize > 0 && !hasHugeLabels));
        assert (xPropertiesSize == 0 || (xPropertiesSize > 0 && !hasHugeProperties));
        assert !nodeHasXLabels || !hasHugeLabels;
        int headerLabelsSize = hasHugeLabels ? X1_HEADER_LABELS_SIZE_MARK_HUGE :
                                       !nodeHasXLabels ? X1_HEADER_LABELS_SIZE_MARK_NONE : xLabelsSize;
        return (short) ((hasHugeProperties ? X1_HEADER_HAS_HUGE_PROPERTIES : 0) |
                          (headerLabelsSize << X1_HEADER_LABELS_SIZE_SHIFT) |
                          xPropertiesSize);
    }

    public static int readNodeXDDataHeader( PageCursor cursor ) {
        return Bytes.get3BInt( cursor );
    }

    public static int readNodeXDDataHeader( BlockByteBuffer buffer ) {
        return Bytes.get3BInt( buffer );
    }

    public static void writeNodeXDDataHeader( BlockByteBuffer buffer, int xDDataHeader ) {
        Bytes.put3BInt( buffer, xDDataHeader );
    }

    public static int nodeXDHeaderLabelsSize( int xDDataHeader ) {
        return xDDataHeader >>> XD_HEADER_LABELS_SIZE_SHIFT & XD_HEADER_LABELS_SIZE_MASK;
    }

    public static int nodeXDHeaderPropertiesSize( int xDDataHeader ) {
        return xDDataHeader & XD_HEADER_PROPERTIES_SIZE_MASK;
    }

    /**
     * Example: labelsSize 100 and propertiesSize 500 give (100 << 13) | 500 = 819700, which fits
     * the three bytes written by writeNodeXDDataHeader.
     */
    public static int buildNodeXDDataHeader( int labelsSize, int propertiesSize ) {
        assert labelsSize <= XD_HEADER_LABELS_SIZE_MASK : "labelsSize:" + labelsSize + " is too large";
        assert propertiesSize <= XD_HEADER_PROPERTIES_SIZE_MASK :
        "propertiesSize:" + propertiesSize + " is too large";
        return (labelsSize << XD_HEADER_LABELS_SIZE_SHIFT) | propertiesSize;
    }

    /**
     * Usable x1 data bytes are the unit size minus one byte and the two-byte header, so a 64-byte
     * unit leaves 61; x1NodeDataSizeWithXd takes six more off, leaving 55.
     */
    public static int x1NodeDataSizeWithoutXd(int x1NodeRecordUnitSize) {
        return x1NodeRecordUnitSize - 1 - X1_NODE_DATA_HEADER_SIZE;
    }

    public static int x1NodeDataSizeWithXd(int x1NodeRecordUnitSize) {
        return x1NodeDataSizeWithoutXd(x1NodeRecordUnitSize) - 6;
    }

    /**
     * Locates the labels and properties sections of one node across its x1 and optional xd record.
     * An instance can be reused by calling initialize again.
     */
    public static class Reader {
        X1Record x1;
        DynamicRecord xd;
        private BlockByteBuffer properties, labels;
        private boolean propertiesInX1;
        private int xPropertiesSize;
        private boolean labelsInX1;
        private int xLabelsSize;
        boolean hasHugeProperties, hasHugeLabels;

        public Reader() {
        }

        public Reader( X1Record x1) {
            this.initialize( x1, null );
        }

        public Reader( X1Record x1, DynamicRecord xd) {
            this.initialize( x1, xd );
        }

        /**
         * Clears the buffers and sizes before parsing, so leftovers from a previous node cannot
         * trip the single-assignment assertions in findBuffers.
         */
        public void initialize( X1Record x1, DynamicRecord xd) {
            this.x1 = x1;
            this.labels = null;
            this.properties = null;
            this.xLabelsSize = 0;
            this.xPropertiesSize = 0;
            this.labelsInX1 = false;
            this.propertiesInX1 = false;
            this.hasHugeProperties = false;
            this.hasHugeLabels = false;

            if (x1 != null) {
                BlockByteBuffer x1Buffer = x1.data();
                short x1Header = NodeFormat.readNodeX1DataHeader( x1Buffer );
                // After the two-byte header the x1 position is 2, so with labels size 10 and
                // properties size 20, labels occupy bytes 2–11 and properties bytes 12–31.
                findBuffers(x1Buffer,
                        NodeFormat.nodeX1HeaderLabelsSize( x1Header ),
                        NodeFormat.nodeX1HeaderPropertiesSize( x1Header ),
                        true,
                        0);
                hasHugeProperties = NodeFormat.nodeX1HeaderHasHugeProperties( x1Header );
                hasHugeLabels = NodeFormat.nodeX1HeaderHasHugeLabels(x1Header);
            }

            this.xd = xd;
            if (xd != null) {
                loadedXd();
            }
        }

        /**
         * Slices labels first and properties right after them, starting delta bytes past the
         * buffer's current position, which itself is not moved. A size of 0 leaves that section as
         * it was, and the assertions ensure a section is found in at most one of x1 and xd.
         */
        private void findBuffers(BlockByteBuffer buffer,
                                 int labelsSize,
                                 int propertiesSize,
                                 boolean isX1,
                                 int delta) {
            if (labelsSize > 0) {
                assert this.labels == null;
                assert this.xLabelsSize == 0;
                this.labels = buffer.slice( buffer.position() + delta , labelsSize );
                this.labelsInX1 = isX1;
                delta += labelsSize;
                this.xLabelsSize = labelsSize;
            }
            if ( propertiesSize > 0 ) {
                assert this.properties == null;
                assert this.xPropertiesSize == 0;
                this.properties = buffer.slice( (buffer.position() + delta), propertiesSize );
                this.propertiesInX1 = isX1;
                this.xPropertiesSize = propertiesSize;
            }
        }

        private void loadedXd() {
            // Rewinds to 0 so the header is read from the start even if this record's buffer was
            // read before.
            BlockByteBuffer xdBuffer = xd.data.position( 0 );
            int xdHeader = readNodeXDDataHeader( xdBuffer );
            // With the position at 3 after the header, delta 6 puts the labels at byte 9 and the
            // properties right after them.
            findBuffers(xdBuffer, // xd buffer position now set past the xd header
                           NodeFormat.nodeXDHeaderLabelsSize( xdHeader ),
                           NodeFormat.nodeXDHeaderPropertiesSize( xdHeader ),
                           false,
                        6 );
        }

        /**
         * Does nothing if xd is already held or x1 has no xd, so repeated calls are harmless; x1
         * must be non-null.
         */
        public void ensureXdLoaded( DynamicStore store, StoreCursors storeCursors, MemoryTracker memoryTracker) {
            if (xd == null && x1.hasXd()) {
                // create a new record every time, this is not the fast path
                xd = DynamicRecord.read( store, x1.xdId(), storeCursors, memoryTracker);
                loadedXd();
            }
        }

        /**
         * The caller's record becomes this reader's xd and stays shared with it until the next
         * initialize.
         */
        void ensureXdLoadedInto( DynamicStore store, StoreCursors storeCursors, DynamicRecord providedXd) {
            if (xd == null && x1.hasXd()) {
                providedXd.read( store, x1.xdId(), storeCursors );
                xd = providedXd;
                loadedXd();
            }
        }

        public X1Record x1() {
            return x1;
        }


        public long xdId() {
            return x1.xdId();
        }

        public DynamicRecord xd() {
            return xd;
        }

        public boolean areLabelsInX1() {
            return labelsInX1;
        }

        public boolean labelsFitInX1() {
            // True if labels were found in x1, or if none were found anywhere and the huge-labels
            // marker is absent; labels located in xd make it false.
            return labelsInX1 || (xLabelsSize == 0 && !hasHugeLabels);
        }

        public boolean propertiesFitInX1() {
            return propertiesInX1 || (xPropertiesSize == 0 && !hasHugeProperties);
        }

        /**
         * Rewinds the slice so every caller reads from the start; returns null when neither record
         * holds labels.
         */
        public BlockByteBuffer labelsBuffer() {
            if (labels != null) {
                labels.position( 0 );
            }
            return labels;
        }

        public boolean arePropertiesInX1() {
            return propertiesInX1;
        }


        public BlockByteBuffer propertiesBuffer() {
            if (properties != null) {
                properties.position( 0 );
            }
            return properties;
        }
    }
}
