/*
 * Estimates the stored byte size of a set of property values. The result is a base overhead, plus
 * a per-value overhead, plus the rounded-up average of the best-case and worst-case encoded sizes.
 */
package org.neo4j.internal.blockformat.importer;

import java.util.List;

import org.neo4j.batchimport.api.input.PropertySizeCalculator;
import org.neo4j.internal.blockformat.PropertyValueFormat;
import org.neo4j.io.pagecache.context.CursorContext;
import org.neo4j.memory.MemoryTracker;
import org.neo4j.values.storable.Value;

public class BlockPropertySizeCalculator implements PropertySizeCalculator {

    /**
     * Both estimators keep running totals between resets, so one instance must not serve
     * concurrent calculateSize calls.
     */
    private final PropertyValueFormat.BestCaseSizeEstimator bestCase = new PropertyValueFormat.BestCaseSizeEstimator(false, false);
    private final PropertyValueFormat.WorstCaseSizeEstimator worstCase = new PropertyValueFormat.WorstCaseSizeEstimator(false);

    @Override
    public long calculateSize(Value[] values, CursorContext cursorContext, MemoryTracker memoryTracker) {
        return calculateSize(List.of(values));
    }

    public long calculateSize(Iterable<Value> values) {
        // Example: two values with a best case of 10 and a worst case of 15 give 2 + 3·2 +
        // ceil(12.5) = 21. An empty input gives 2.
        long result = 2; // base overhead
        for (final var value : values) {
            value.writeTo(bestCase);
            value.writeTo(worstCase);
            result += 3; // For body overhead in property
        }
        final var best = bestCase.size();
        final var worst = worstCase.size();
        // Reset after reading, so the next call starts its totals from zero.
        bestCase.reset();
        worstCase.reset();
        // average of the best and worst case sizes, rounded up
        result += (long) Math.ceil((best + worst) / 2.0);
        return result;
    }
}
