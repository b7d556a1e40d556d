/*
 * Checks the structure of every index that the consistency check reads: the online value indexes
 * and the node label and relationship type lookup indexes. Each index checks itself, side by side
 * with the others, and what it reports is counted as INDEX inconsistencies.
 */
package org.neo4j.internal.blockformat.consistency;

import java.util.ArrayList;
import java.util.List;

import org.neo4j.consistency.checking.ConsistencyCheckIncompleteException;
import org.neo4j.function.ThrowingAction;
import org.neo4j.internal.blockformat.consistency.BlockConsistencyChecker.Context;
import org.neo4j.internal.blockformat.consistency.BlockConsistencyChecker.ContextTag;
import org.neo4j.internal.blockformat.consistency.BlockConsistencyChecker.InconsistencyType;
import org.neo4j.internal.helpers.progress.ProgressMonitorFactory;
import org.neo4j.kernel.api.index.IndexAccessor;

class IndexStructureConsistencyChecker {
    private static final ContextTag TAG = ContextTag.INDEX_STRUCTURE_CHECKER;
    private final Context context;

    IndexStructureConsistencyChecker(Context context) {
        this.context = context;
    }

    void check() throws ConsistencyCheckIncompleteException {
        List<IndexAccessor> accessors = new ArrayList<>();
        context.indexAccessors.onlineRules().forEach(index -> accessors.add(context.indexAccessors.accessorFor(index)));
        accessors.add(context.indexAccessors.nodeLabelIndex());
        accessors.add(context.indexAccessors.relationshipTypeIndex());
        accessors.removeIf(accessor -> accessor == null);
        try (var progress = context.createProgressMonitorFor(TAG, accessors.size())) {
            List<ThrowingAction<Exception>> tasks = new ArrayList<>();
            for (IndexAccessor accessor : accessors) {
                tasks.add(() -> BlockConsistencyChecker.checkConsistencyCheckable(
                        InconsistencyType.INDEX, accessor, context, ProgressMonitorFactory.mapped(progress, 1)));
            }
            context.parallelExecution.run(TAG, tasks);
        }
    }
}
