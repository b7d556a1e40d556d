/*
 * Stand-in for the host kernel's cuckoo-hashing id mapper, which the stand-in never uses
 * (IdMappers.USE_CUCKOO_MAPPER is false). Its estimate is that of the mapper used instead.
 */
package org.neo4j.internal.batchimport.cache.idmapping.cuckoo;

import org.neo4j.internal.batchimport.cache.idmapping.string.EncodingIdMapper;

public final class CuckooIdMapper {
    private CuckooIdMapper() {}

    /** Off-heap bytes for this many nodes. */
    public static long estimateMemory(long numberOfNodes) {
        return EncodingIdMapper.estimateMemory(numberOfNodes, 1);
    }
}
