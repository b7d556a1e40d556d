/*
 * Packs a relationship id into one long whose top 4 bits select a scheme. Scheme 0 means the low
 * 60 bits hold a plain mapped id. Each registered local scheme splits the remaining 60 bits into a
 * local id, a type and the owning node id. The static scheme table is filled once at class load,
 * and each direction must occupy a consecutive run of indices ordered by falling local-id width.
 * get picks a fitting scheme, and encode and the extractors convert between the long and its
 * parts. toCompact and fromCompact drop the node and type and restore them from values the caller
 * passes back.
 */
package org.neo4j.internal.blockformat;

/**
 * Relationship Id have additional blockformat specific encoding to efficiently represent the relationship.
 * Each relationship encoded as LocalId (table local) uses 64 bits (long):
 * MSB              LSB
 * [x,x,x,x,  xxxx      ,   xxx...xxx  ,   xxx...xxx  ,    xxx...xxx ]
 *  scheme      local id      type          node id          node id
 * The MSB 4bits represent one scheme id. The scheme id specifies the bit encoding function between left and right part.
 * right part always contains the nodeId in clear. Scheme should only be used if the form will make better use
 * of available bits than simply leaving the uncompressed relationship id
 */
public class RelationshipId {
    static final int NUM_SCHEMA_BITS = 4;
    private static final int NUM_BITS_WITHOUT_SCHEMA = 60;
    private static final int MAPPED_SCHEME_ID = 0;

    private static final int FIRST_OUTGOING_INDEX;
    private static final int LAST_OUTGOING_INDEX;
    private static final int FIRST_INCOMING_INDEX;
    private static final int LAST_INCOMING_INDEX;

    /**
     * One slot per 4-bit scheme id; slots 0, 15 and any unregistered id stay null.
     */
    static final LocalScheme[] schemes = new LocalScheme[(int) max( NUM_SCHEMA_BITS ) + 1];

    static {
        // localId, numTypeBits, numNodeBits
        register(1, true, 9, 11, 40 );
        register(2, true, 9, 16, 35 );

        register(3, true, 5, 20, 35 );
        register(4, true, 5, 15, 40 );
        register(5, true, 5, 10, 45 );

        register(6, false, 9, 11, 40 );
        register(7, false, 9, 16, 35 );

        // The ranges can only be computed once every register call has filled the table.
        int[] outgoingRange = findRange( true );
        int[] incomingRange = findRange( false );

        FIRST_OUTGOING_INDEX = outgoingRange[0];
        LAST_OUTGOING_INDEX = outgoingRange[ 1 ];
        FIRST_INCOMING_INDEX = incomingRange[0];
        LAST_INCOMING_INDEX = incomingRange[ 1 ];
    }

    /**
     * Returns the first and last index of schemes with the given direction; with the registrations
     * above, outgoing gives {1, 5} and incoming gives {6, 7}. The assertions guarantee that get's
     * scan sees a contiguous run in which later schemes never have more local bits.
     */
    private static int[] findRange(boolean outgoing) {
        int firstIndex = -1;
        int lastIndex = -1;
        for (int i = 1; i < schemes.length; i++) {
            LocalScheme scheme = schemes[i];
            if (scheme == null || scheme.outgoing != outgoing) {
                continue;
            }

            if (firstIndex == -1) {
                firstIndex = i;
            }
            assert lastIndex == -1 || i == lastIndex + 1 :
                    "Schemes of outgoing=" + outgoing + " are not consecutive";
            assert lastIndex == -1 || scheme.numLocalBits <= schemes[lastIndex].numLocalBits :
                    "Schemes of outgoing=" + outgoing + " does not have (desc) ordered numLocalBits";
            lastIndex = i;
        }
        assert firstIndex >= 1;
        assert lastIndex >= firstIndex;
        return new int[]{firstIndex, lastIndex};
    }

    public static final int MAX_LOCAL_ID = (int) max( 9 );

    public static class LocalScheme { // TODO non-public?
        private final int schemeId;
        private final boolean outgoing;
        private final int numLocalBits;
        private final int numTypeBits;
        private final int numNodeBits;

        private LocalScheme(int schemeId, boolean outgoing, int numLocalBits, int numTypeBits, int numNodeBits) {
            assert NUM_SCHEMA_BITS + numLocalBits + numTypeBits + numNodeBits == 64;
            this.schemeId = schemeId;
            this.outgoing = outgoing;
            this.numLocalBits = numLocalBits;
            this.numTypeBits = numTypeBits;
            this.numNodeBits = numNodeBits;
        }

        int id() {
            return schemeId;
        }

        public boolean isOutgoing() {
            return outgoing;
        }

        /**
         * Shifting left by 4 drops the scheme, and the unsigned right shift then drops the type
         * and node bits. For scheme 1 the right shift is 4 + 11 + 40 = 55, leaving the 9 local
         * bits.
         */
        public int localId(long relationshipId) {
            assert !isMapped( relationshipId );
            long localId = (relationshipId << NUM_SCHEMA_BITS) >>> (NUM_SCHEMA_BITS + numTypeBits + numNodeBits);
            assert localId >= 0 && localId <= Integer.MAX_VALUE;
            return (int) localId;
        }

        public int maxLocalId() {
            return (int) RelationshipId.max( numLocalBits );
        }

        /**
         * Shifting left by 4 + local bits removes the scheme and local id, and shifting right by
         * that plus the node bits removes the node id, leaving only the type.
         */
        public int type(long relationshipId) {
            assert !isMapped(relationshipId);
            return (int)((relationshipId << (NUM_SCHEMA_BITS + numLocalBits)) >>> (NUM_SCHEMA_BITS + numLocalBits + numNodeBits));
        }

        int maxType() {
            return (int) RelationshipId.max( numTypeBits );
        }

        /**
         * Shifting everything above the node field out and back with >>> leaves the node id
         * exactly as it was stored.
         */
        public long nodeId(long relationshipId) {
            assert !isMapped(relationshipId);
            return (relationshipId << (NUM_SCHEMA_BITS + numLocalBits + numTypeBits)) >>> (NUM_SCHEMA_BITS + numLocalBits + numTypeBits);
        }

        long maxNodeId() {
            return RelationshipId.max( numNodeBits );
        }

        /**
         * Fields are ORed in without masking, so the bit-length assertions are the only check that
         * one field cannot spill into the next. For scheme 1, node 7, type 3 and local id 2 give
         * 1<<60 | 2<<51 | 3<<40 | 7.
         */
        public long encode(long nodeId, int type, int localId) {
            assert (32 - Integer.numberOfLeadingZeros( localId)) <= numLocalBits;
            assert (32 - Integer.numberOfLeadingZeros( type)) <= numTypeBits;
            assert (64 - Long.numberOfLeadingZeros( nodeId)) <= numNodeBits;
            return (((long) schemeId << NUM_BITS_WITHOUT_SCHEMA) | ((long) localId << (numTypeBits + numNodeBits)) |
                    ((long)type << (numNodeBits)) | nodeId );
        }

        /**
         * Scheme ids 8 to 15 have no registered scheme and come back as null, which toString
         * reports as a bad format.
         */
        public static LocalScheme decode(long relationshipId) {
            int schemeId = schemeIdFromRelationshipId(relationshipId);
            if (schemeId == 0) {
                throw new RuntimeException("Decoding local scheme from mapped relationship");
            }
            return schemes[ schemeId];
        }

        /**
         * Because each direction is sorted by falling local width, the first scheme that fits
         * leaves the most room for local ids. For example, an outgoing node needing 42 bits with a
         * 3-bit type skips schemes 1 to 4, whose node fields are 40, 35, 35 and 40 bits, and lands
         * on scheme 5. A null result means the caller must use a mapped id.
         */
        public static LocalScheme get( long nodeId, int type, boolean outgoing) {
            int numberOfBitsForType = requiredBitsFor(type);
            int numberOfBitsForNode = requiredBitsFor(nodeId);
            int first;
            int last;
            if (outgoing) {
                first = FIRST_OUTGOING_INDEX;
                last = LAST_OUTGOING_INDEX;
            } else {
                first = FIRST_INCOMING_INDEX;
                last = LAST_INCOMING_INDEX;
            }
            for (int i = first; i <= last; i++) {
                LocalScheme candidate = schemes[i];
                if (numberOfBitsForNode <= candidate.numNodeBits && numberOfBitsForType <= candidate.numTypeBits) {
                    return candidate;
                }
            }
            return null;
        }
    }

    /**
     * Id 15 is kept free so that a value with all four top bits set, such as -1, never matches a
     * registered scheme.
     */
    private static void register(int schemeId, boolean outgoing, int numLocalBits, int numTypeBits, int numNodeBits ) {
        assert (schemeId != MAPPED_SCHEME_ID) : "Reserved for mapped";
        assert (schemeId != ((1<<NUM_SCHEMA_BITS)-1) /*1111 */) : "Reserved for NULL and negative";

        assert (schemes[schemeId] == null);
        schemes[schemeId] = new LocalScheme( schemeId, outgoing, numLocalBits, numTypeBits, numNodeBits);
    }

    private static int schemeIdFromRelationshipId(long relationshipId) {
        // The unsigned shift makes a negative id give a scheme of 8 to 15 rather than a negative
        // index.
        return (int)(relationshipId >>> NUM_BITS_WITHOUT_SCHEMA);
    }

    public static boolean isMapped(long relationshipId) {
        return schemeIdFromRelationshipId( relationshipId) == MAPPED_SCHEME_ID;
    }

    public static long maxMapped() {
        return max( NUM_BITS_WITHOUT_SCHEMA );
    }

    /**
     * A mapped id has zero top bits, so shifting it left by 4 loses nothing and leaves scheme 0 in
     * the low bits. A local id keeps only (localId << 4) | schemeId, so scheme 2 with local id 5
     * becomes 0x52, and the node and type must be supplied again to fromCompact.
     */
    public static long toCompact(long relationshipId) {
        int schemeId = schemeIdFromRelationshipId( relationshipId );
        if (schemeId == MAPPED_SCHEME_ID) {
            return relationshipId << NUM_SCHEMA_BITS;
        }
        LocalScheme localScheme = schemes[schemeId];
        assert localScheme != null;

        long localId = localScheme.localId(relationshipId);
        return (localId << NUM_SCHEMA_BITS) | schemeId;
    }

    public static long fromCompact(long compactRelationshipId, long nodeId, long otherNodeId, int type, boolean outgoing) {
        int schemeId = (int)((compactRelationshipId << (64 - NUM_SCHEMA_BITS)) >>> (64 - NUM_SCHEMA_BITS));

        // hard-coded encoding of compact
        if (schemeId == MAPPED_SCHEME_ID) {
            return compactRelationshipId >>> NUM_SCHEMA_BITS;
        }
        LocalScheme localScheme = schemes[schemeId];
        assert localScheme != null : schemeId;

        int localId = (int)(compactRelationshipId >>> NUM_SCHEMA_BITS);

        // Outgoing schemes are owned by the source and incoming ones by the target, and outgoing
        // tells whether nodeId is the source. For example, an incoming scheme read with outgoing =
        // true is owned by otherNodeId.
        long owningId = localScheme.isOutgoing()
            ? (outgoing ? nodeId : otherNodeId)
            : (outgoing ? otherNodeId : nodeId);

        return localScheme.encode(owningId, type, localId);
    }

    public static String toString( long relationshipId )
    {
        if ( isMapped( relationshipId ) )
        {
            return String.format( "RelationshipId[mapped=%d]", relationshipId );
        }
        else
        {
            LocalScheme scheme = LocalScheme.decode( relationshipId );
            if ( scheme == null )
            {
                return String.format( "RelationshipId[Bad format=%d]", relationshipId );
            }
            return String.format( "RelationshipId[node=%d, type=%d, localId=%d, scheme=%d]",
                    scheme.nodeId( relationshipId ), scheme.type( relationshipId ), scheme.localId( relationshipId ), scheme.schemeId );
        }
    }

    private static long max(int numBits ) {
        return (1L << numBits) - 1L;
    }

    /**
     * A zero still counts as one bit, so every width compared in get is at least 1.
     */
    private static int requiredBitsFor(long x) {
        assert x >= 0;
        return (x != 0L) ? 64 - Long.numberOfLeadingZeros(x) : 1;
    }
}
