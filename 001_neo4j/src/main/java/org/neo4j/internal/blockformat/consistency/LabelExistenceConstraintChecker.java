/*
 * Checks node label existence constraints during the sparse stage of a store scan: a node with the
 * constraint's label must also have the label the constraint requires. Each missing label is one
 * CONSTRAINT_VIOLATION.
 */
package org.neo4j.internal.blockformat.consistency;

import static org.neo4j.internal.blockformat.consistency.BlockConsistencyChecker.InconsistencyType.CONSTRAINT_VIOLATION;
import static org.neo4j.internal.blockformat.consistency.BlockConsistencyChecker.TokenType.LABEL;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.eclipse.collections.api.map.primitive.IntObjectMap;
import org.eclipse.collections.api.map.primitive.MutableIntObjectMap;
import org.eclipse.collections.api.tuple.primitive.IntObjectPair;
import org.eclipse.collections.impl.factory.primitive.IntObjectMaps;
import org.neo4j.internal.blockformat.BlockByteBuffer;
import org.neo4j.internal.blockformat.consistency.BlockConsistencyChecker.Context;
import org.neo4j.internal.schema.ConstraintDescriptor;
import org.neo4j.values.storable.Value;

/**
 * Of the visitor callbacks, only visitNodeBefore is overridden, so this checker acts on nothing
 * but nodes.
 */
class LabelExistenceConstraintChecker implements StoreReader.Visitor {
    private final Context context;
    /**
     * The constraints per label they apply to.
     */
    private final MutableIntObjectMap<List<ConstraintDescriptor>> constraintsByLabel = IntObjectMaps.mutable.empty();

    LabelExistenceConstraintChecker(Context context) {
        this.context = context;
        // Runs once, at construction, so the constraints in the schema cache at that moment are
        // the ones checked for the whole scan.
        for (ConstraintDescriptor constraint : context.schemaCache.constraints()) {
            if (constraint.isNodeLabelExistenceConstraint()) {
                // Groups the constraints by the label id they apply to; several constraints on the
                // same label share one list.
                constraintsByLabel
                        .getIfAbsentPut(constraint.schema().getLabelId(), ArrayList::new)
                        .add(constraint);
            }
        }
    }

    @Override
    public void visitNodeBefore(
            long nodeId,
            int[] labels,
            List<IntObjectPair<BlockByteBuffer>> rawPropertyValues,
            IntObjectMap<Value> propertyValues,
            StoreReader.VisitorContext visitorContext) {
        // Returns early outside the SPARSE stage and when there are no such constraints at all, so
        // in those cases a node costs no label lookups.
        if (StoreReader.Visitor.Stage.SPARSE != visitorContext.stage() || constraintsByLabel.isEmpty()) {
            return;
        }
        for (int label : labels) {
            // getIfAbsent with List::of gives an empty list for a label that has no constraints;
            // unlike getIfAbsentPut, it adds nothing to the map.
            for (ConstraintDescriptor constraint : constraintsByLabel.getIfAbsent(label, List::of)) {
                int requiredLabel = constraint.asNodeLabelExistenceConstraint().requiredLabelId();
                // Scans the node's own labels for the required one. For example, with labels [3,
                // 7] and a constraint on 3: if it requires 7, nothing is reported; if it requires
                // 5, one error is logged.
                if (!ArrayUtils.contains(labels, requiredLabel)) {
                    context.logError(
                            visitorContext.inconsistencies().get(CONSTRAINT_VIOLATION),
                            "`%s` lacks %s, which constraint `%s` requires",
                            BlockConsistencyChecker.EntityType.NODE.withId(nodeId),
                            context.token(LABEL, requiredLabel),
                            constraint.userDescription(context.tokenHolders));
                }
            }
        }
    }
}
