/*
 * Serializes token entries for a GB+tree. Each key is a single int id, and each value is a 4-byte
 * header int followed by the raw name bytes. The header packs the name length into the low 16
 * bits. For partitioned names, it also packs a partitioned flag, the partition count and
 * first/last/next-consecutive flags into the bits above. writeValue and readValue must therefore
 * stay exact mirrors. BYTES_PER_PARTITION and MAX_PARTITIONS are shared with TokenNamePartitioner,
 * which uses them to decide how many entries a name is split over.
 */
package org.neo4j.internal.blockformat.metadata;

import org.neo4j.index.internal.gbptree.DynamicSizeUtil;
import org.neo4j.index.internal.gbptree.Layout;
import org.neo4j.io.pagecache.PageCursor;

class TokenLayout extends Layout.Adapter<TokenKey, TokenValue>
{
    /**
     * The largest name slice one entry can carry: the key-value size cap for an 8192-byte page,
     * less the 4-byte key and the 4-byte value header.
     */
    static final int BYTES_PER_PARTITION = DynamicSizeUtil.keyValueSizeCapFromPageSize( 8192 ) - Integer.BYTES - Integer.BYTES;
    /**
     * The partition count occupies the four bits of NUMBER_OF_PARTITIONS_MASK, so 15 is the
     * largest count the header can hold.
     */
    static final int MAX_PARTITIONS = 15;

    private static final int DATA_LENGTH_MASK = 0xFFFF;
    private static final int NUMBER_OF_PARTITIONS_MASK = 0x00F00000;
    private static final int NUMBER_OF_PARTITIONS_SHIFT = Integer.numberOfTrailingZeros( NUMBER_OF_PARTITIONS_MASK );
    private static final int IS_PARTITIONED_MASK = 1 << 19;
    private static final int IS_FIRST_PARTITION_MASK = 1 << 18;
    private static final int IS_LAST_PARTITION_MASK = 1 << 17;
    private static final int IS_NEXT_CONSECUTIVE_PARTITION_MASK = 1 << 16;
    TokenLayout()
    {
        super( false, 0x140E0A878L, 0, 0 );
    }

    @Override
    public TokenKey newKey()
    {
        return new TokenKey();
    }

    @Override
    public TokenKey copyKey( TokenKey key, TokenKey into )
    {
        into.set( key.id );
        return into;
    }

    @Override
    public TokenValue newValue()
    {
        return new TokenValue();
    }

    @Override
    public int keySize( TokenKey tokenKey )
    {
        return Integer.BYTES;
    }

    @Override
    public int valueSize( TokenValue tokenValue )
    {
        return Integer.BYTES + tokenValue.nameBytes.length;
    }

    @Override
    public void writeKey( PageCursor cursor, TokenKey key )
    {
        cursor.putInt( key.id );
    }

    @Override
    public void writeValue( PageCursor cursor, TokenValue value )
    {
        // For example, a 10-byte first partition out of 3 gives 10 | 1<<19 | 3<<20 | 1<<18 =
        // 0x3C000A.
        int header = value.nameBytes.length & DATA_LENGTH_MASK;
        if ( value.isPartitioned )
        {
            assert value.numberOfPartitions > 1 && value.numberOfPartitions <= MAX_PARTITIONS;
            header |= IS_PARTITIONED_MASK;
            header |= (value.numberOfPartitions << NUMBER_OF_PARTITIONS_SHIFT);
            header |= value.isFirstPartition         ? IS_FIRST_PARTITION_MASK              : 0;
            header |= value.isLastPartition          ? IS_LAST_PARTITION_MASK               : 0;
            header |= value.nextPartitionIsConsecutive ? IS_NEXT_CONSECUTIVE_PARTITION_MASK : 0;
        }
        cursor.putInt( header );
        cursor.putBytes( value.nameBytes );
    }

    @Override
    public void readKey( PageCursor cursor, TokenKey into, int keySize )
    {
        into.set( cursor.getInt() );
    }

    @Override
    public void readValue( PageCursor cursor, TokenValue into, int valueSize )
    {
        // Only the header decides how many name bytes follow; the valueSize argument is not
        // consulted.
        int header = cursor.getInt();
        int length = header & DATA_LENGTH_MASK;
        byte[] nameBytes = new byte[length];
        cursor.getBytes( nameBytes );
        if ( (header & IS_PARTITIONED_MASK) != 0 )
        {
            into.setPartitioned( nameBytes, (header & NUMBER_OF_PARTITIONS_MASK) >>> NUMBER_OF_PARTITIONS_SHIFT,
                    (header & IS_FIRST_PARTITION_MASK) != 0,
                    (header & IS_LAST_PARTITION_MASK) != 0,
                    (header & IS_NEXT_CONSECUTIVE_PARTITION_MASK) != 0);
        }
        else
        {
            // An unpartitioned read leaves the previous partition fields on the reused value; they
            // only carry meaning while isPartitioned is true.
            into.set( nameBytes );
        }
    }

    @Override
    public void initializeAsLowest( TokenKey key )
    {
        // The lowest and highest int ids give the extreme bounds used when a seek must cover every
        // key.
        key.id = Integer.MIN_VALUE;
    }

    @Override
    public void initializeAsHighest( TokenKey key )
    {
        key.id = Integer.MAX_VALUE;
    }

    @Override
    public int compare( TokenKey o1, TokenKey o2 )
    {
        return o1.compareTo( o2 );
    }
}
