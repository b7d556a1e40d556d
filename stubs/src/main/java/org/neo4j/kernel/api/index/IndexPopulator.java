/*
 * Stand-in for the host kernel's populator of a new index: takes the entries of the entities that
 * were there before the index, then makes the index online, or failed.
 */
package org.neo4j.kernel.api.index;

import java.util.Collection;
import org.neo4j.storageengine.api.IndexEntryUpdate;

public interface IndexPopulator {
    void add(Collection<? extends IndexEntryUpdate> updates);

    /** Makes the index online when its population completed, failed otherwise, and writes it. */
    void close(boolean populationCompletedSuccessfully);

    /** How many population threads share one buffer. */
    record Configuration(int threadSharingFactor) {}
}
