/*
 * Decides how many tree entries a token name must be spread over. Each entry holds at most
 * TokenLayout.BYTES_PER_PARTITION name bytes, and a name may use at most
 * TokenLayout.MAX_PARTITIONS entries. The String overload skips UTF-8 encoding for short names and
 * otherwise defers to the byte-count overload, which does the ceiling division and enforces the
 * limit.
 */
package org.neo4j.internal.blockformat.metadata;

import org.neo4j.string.UTF8;

/**
 * Helper class for splitting token names into multiple "smaller" segments in order to
 * fit into stores where the values of tokens have a maximum size.
 */
public class TokenNamePartitioner
{
    /**
     * A UTF-16 code unit never encodes to more than 4 UTF-8 bytes. So a name with fewer code units
     * than this always fits in one partition.
     */
    private static final int NUMBER_OF_WIDEST_CODE_UNITS = TokenLayout.BYTES_PER_PARTITION / 4; // assume at most 4 encoded bytes per code unit

    /**
     * Computes number of partitions a specified token name is going to be split into, based on its length,
     * consumers of this API can avoid encoding strings in order to check this.
     *
     * If the length of the specified name is {@code <} ({@link #NUMBER_OF_WIDEST_CODE_UNITS}), this method assumes
     * number of partitions is 1, without encoding the string, otherwise it forces encoding and count the actual number of bytes.
     * The reason for this is because {@link UTF8} encoding is performance critical and consumers of this API
     * want to avoid creating a byte-array for the encoded string if only checking partitions.
     *
     * @param tokenName the name to check the number of partitions for.
     * @return number of partitions for the name.
     */
    public static int numberOfPartitions( String tokenName )
    {
        if ( tokenName.length() < NUMBER_OF_WIDEST_CODE_UNITS )
        {
            return 1;
        }
        // Names at or above the threshold may still fit in one partition; only the encoded length
        // can tell.
        return numberOfPartitions( UTF8.encode( tokenName ) );
    }

    /**
     * Computes number of partitions a specified token name is going to be split into, based on its overall size.
     *
     * @param data the encoded name to compute number of partitions for.
     * @return number of partitions for the name.
     */
    public static int numberOfPartitions( byte[] data )
    {
        // Ceiling division by BYTES_PER_PARTITION: a length of exactly one partition gives 1, one
        // byte more gives 2, and an empty name still counts as 1.
        int result = Math.max( (data.length + (TokenLayout.BYTES_PER_PARTITION - 1)) / TokenLayout.BYTES_PER_PARTITION, 1 );
        if ( result > TokenLayout.MAX_PARTITIONS )
        {
            // Thrown before any splitting happens, because the header has only four bits for the
            // partition count.
            throw new IllegalArgumentException( "Token partitioning exceeds the maximum supported number of partitions." );
        }
        return result;
    }

    /**
     * Answer whether or not this token requires partitioning.
     *
     * @param tokenName the token name to check for.
     * @return {@code true} if partitioning is required, otherwise {@code false}.
     */
    public static boolean needsPartitioning( String tokenName )
    {
        return numberOfPartitions( tokenName ) > 1;
    }
}
