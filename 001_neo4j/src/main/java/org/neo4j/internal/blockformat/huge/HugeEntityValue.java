/*
 * Value of a huge entity entry: the format version it was written in and its data, the encoded
 * property value, or none for a label.
 */
package org.neo4j.internal.blockformat.huge;

import org.neo4j.internal.blockformat.BlockByteBuffer;
import org.neo4j.internal.blockformat.BlockFormatVersion;

class HugeEntityValue {
    BlockFormatVersion version;
    BlockByteBuffer data;

    HugeEntityValue() {}

    HugeEntityValue(BlockFormatVersion version, BlockByteBuffer data) {
        this.version = version;
        this.data = data;
    }
}
