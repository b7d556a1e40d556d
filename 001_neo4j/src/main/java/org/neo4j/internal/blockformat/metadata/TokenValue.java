/*
 * A mutable, reusable holder of one tree value: the name bytes plus, when a name is split, which
 * of its partitions this is and how the partitions relate.
 */
package org.neo4j.internal.blockformat.metadata;

import org.apache.commons.lang3.ArrayUtils;
import org.neo4j.string.UTF8;

/**
 * Holds a token in raw byte[] format. Context of which encoding is used belongs with the user of this class.
 */
class TokenValue
{
    byte[] nameBytes = ArrayUtils.EMPTY_BYTE_ARRAY;
    boolean isPartitioned;
    int numberOfPartitions;
    boolean isLastPartition;
    boolean isFirstPartition;
    boolean nextPartitionIsConsecutive;

    TokenValue set( byte[] nameBytes )
    {
        this.nameBytes = nameBytes;
        // The other partition fields are left as they were; TokenLayout.writeValue ignores them
        // while isPartitioned is false.
        this.isPartitioned = false;
        return this;
    }

    TokenValue setPartitioned( byte[] nameBytes, int numberOfPartitions, boolean isFirst, boolean isLast, boolean isConsecutive )
    {
        this.nameBytes = nameBytes;
        this.isPartitioned = true;
        this.numberOfPartitions = numberOfPartitions;
        this.isFirstPartition = isFirst;
        this.isLastPartition = isLast;
        this.nextPartitionIsConsecutive = isConsecutive;
        return this;
    }

    @Override
    public String toString()
    {
        // Always decodes as UTF-8 for display, whatever encoding the caller used.
        return String.format( "TokenValue[name:%s]", UTF8.decode( nameBytes ) );
    }
}
