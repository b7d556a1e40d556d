/*
 * A number of equal Hashes partitions that threads fill side by side, each taking the next one in
 * turn, and that are folded into one once all updates are in.
 */
package org.neo4j.internal.blockformat.consistency;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

class PartitionedHashes<T extends Hashes> {
    private final List<T> partitions = new ArrayList<>();
    private final AtomicInteger nextPartition = new AtomicInteger();
    private T merged;

    PartitionedHashes(Supplier<T> factory, int numPartitions) {
        for (int i = 0; i < Math.max(1, numPartitions); i++) {
            partitions.add(factory.get());
        }
    }

    T nextPartition() {
        return partitions.get(Math.floorMod(nextPartition.getAndIncrement(), partitions.size()));
    }

    /**
     * Folds every partition into the first, once, and returns it.
     */
    synchronized T merged() {
        if (merged == null) {
            merged = partitions.getFirst();
            for (int i = 1; i < partitions.size(); i++) {
                merged.addAll(partitions.get(i));
            }
        }
        return merged;
    }
}
