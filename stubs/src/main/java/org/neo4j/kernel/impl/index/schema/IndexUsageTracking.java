/*
 * Stand-in for the host kernel's tracking of index use by readers; the stand-in tracks nothing.
 */
package org.neo4j.kernel.impl.index.schema;

public interface IndexUsageTracking {
    IndexUsageTracking NO_USAGE_TRACKING = new IndexUsageTracking() {};
}
