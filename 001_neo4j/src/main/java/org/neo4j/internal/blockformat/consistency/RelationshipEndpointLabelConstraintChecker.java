/*
 * Checks relationship endpoint label constraints during a store scan. The constructor reads every
 * constraint from the schema cache and records, per relationship type, the one label required on
 * the start node and the one required on the end node. A second constraint on the same type and
 * endpoint is reported as a rule inconsistency. Each node visited in the sparse stage then has its
 * outgoing types checked against the start requirements and its incoming types against the end
 * requirements. A missing label leads to a cursor walk that logs one violation per offending
 * relationship.
 */
package org.neo4j.internal.blockformat.consistency;

import static org.neo4j.graphdb.Direction.INCOMING;
import static org.neo4j.graphdb.Direction.OUTGOING;
import static org.neo4j.internal.blockformat.consistency.BlockConsistencyChecker.EntityType.NODE;
import static org.neo4j.internal.blockformat.consistency.BlockConsistencyChecker.EntityType.RELATIONSHIP;
import static org.neo4j.internal.blockformat.consistency.BlockConsistencyChecker.InconsistencyType.CONSTRAINT_RULE;
import static org.neo4j.internal.blockformat.consistency.BlockConsistencyChecker.InconsistencyType.CONSTRAINT_VIOLATION;
import static org.neo4j.internal.blockformat.consistency.BlockConsistencyChecker.SchemaType.CONSTRAINT;
import static org.neo4j.internal.blockformat.consistency.BlockConsistencyChecker.TokenType.LABEL;
import static org.neo4j.internal.blockformat.consistency.BlockConsistencyChecker.TokenType.RELATIONSHIP_TYPE;

import java.util.Arrays;
import java.util.Locale;

import org.eclipse.collections.api.factory.primitive.IntIntMaps;
import org.eclipse.collections.api.list.primitive.IntList;
import org.eclipse.collections.api.map.primitive.MutableIntIntMap;
import org.neo4j.graphdb.Direction;
import org.neo4j.internal.blockformat.BlockRelationshipTraversalCursor;
import org.neo4j.internal.blockformat.consistency.BlockConsistencyChecker.Context;
import org.neo4j.internal.blockformat.consistency.BlockConsistencyChecker.SimpleStatistics;
import org.neo4j.internal.schema.ConstraintDescriptor;
import org.neo4j.internal.schema.EndpointType;
import org.neo4j.storageengine.api.RelationshipSelection;

public class RelationshipEndpointLabelConstraintChecker implements StoreReader.Visitor {
    // Required endpoint label per relationship type; -1 means no requirement.
    private final MutableIntIntMap requiredStartLabelsForRelationshipType = IntIntMaps.mutable.empty();
    /**
     * Same scheme as the start map, but for the label required on the node a relationship points
     * to.
     */
    private final MutableIntIntMap requiredEndLabelsForRelationshipType = IntIntMaps.mutable.empty();
    private final Context context;

    RelationshipEndpointLabelConstraintChecker(Context context) {
        this.context = context;

        // Rule conflicts are counted into a statistics map tied to the summary and closed once
        // extraction ends, so both maps are complete before any node is visited.
        try (SimpleStatistics.Map inconsistencies = new SimpleStatistics.Map(context.summary)) {
            extractConstrainedLabelsByRelType(inconsistencies);
        }
    }

    @Override
    public void visitNodeAfter(
            long nodeId,
            IntList relationshipTypes,
            IntList outgoingRelationshipTypes,
            IntList incomingRelationshipTypes,
            int[] labels,
            StoreReader.VisitorContext visitorContext) {
        // Only the sparse stage does work; calls for any other stage return immediately.
        if (StoreReader.Visitor.Stage.SPARSE == visitorContext.stage()) {
            // When the schema has no endpoint constraints at all, every node is skipped without
            // looking at its relationship types.
            if (requiredEndLabelsForRelationshipType.isEmpty() && requiredStartLabelsForRelationshipType.isEmpty()) {
                return;
            }

            // An outgoing relationship has this node as its start, so the start-label map applies.
            outgoingRelationshipTypes.forEach(
                    relType -> {
                        int requiredLabel = requiredStartLabelsForRelationshipType.getIfAbsent(relType, -1);
                        checkRequiredLabelOnEndpoint(nodeId, labels, visitorContext, relType, requiredLabel, OUTGOING);
                    });

            // An incoming relationship has this node as its end, so the end-label map applies.
            incomingRelationshipTypes.forEach(
                    relType -> {
                        int requiredLabel = requiredEndLabelsForRelationshipType.getIfAbsent(relType, -1);
                        checkRequiredLabelOnEndpoint(nodeId, labels, visitorContext, relType, requiredLabel, INCOMING);
                    });
        }
    }

    private void checkRequiredLabelOnEndpoint(
            long nodeId,
            int[] labels,
            StoreReader.VisitorContext visitorContext,
            int relType,
            int requiredLabel,
            Direction direction) {
        // The -1 marker means the type has no requirement. Binary search relies on the labels
        // array being sorted ascending, and a negative result means the label is absent: with
        // labels {2,5,9}, required 5 gives index 1 and passes, while required 4 gives a negative
        // value and is reported.
        if (requiredLabel != -1 && Arrays.binarySearch(labels, requiredLabel) < 0) {
            reportConstraintViolationInconsistency(nodeId, visitorContext, relType, requiredLabel, direction);
        }
    }

    private void reportConstraintViolationInconsistency(
            long nodeId, StoreReader.VisitorContext visitorContext, int relType, int requiredLabel, Direction direction) {
        // The cursor is closed by try-with-resources even if logging throws.
        try (BlockRelationshipTraversalCursor cursor = context.cursorFactory.allocateRelationshipTraversalCursor(
                visitorContext.cursorContext(), visitorContext.cursors(), visitorContext.memoryTracker())) {
            // The selection limits the walk to this type in this direction, so each relationship
            // that breaks the rule gets its own error line.
            cursor.init(nodeId, -1, RelationshipSelection.selection(relType, direction));
            while (cursor.next()) {
                context.logError(
                        visitorContext.inconsistencies().get(CONSTRAINT_VIOLATION),
                        "`%s` -> `%s` violates relationship endpoint constraint for %s (requires %s on %s node)",
                        NODE.withId(nodeId),
                        RELATIONSHIP.withId(cursor.entityReference()),
                        RELATIONSHIP_TYPE.withId(relType),
                        LABEL.withId(requiredLabel),
                        direction == Direction.OUTGOING ? "source" : "target");
            }
        }
    }

    private void extractConstrainedLabelsByRelType(SimpleStatistics.Map inconsistencies) {
        for (ConstraintDescriptor constraint : context.schemaCache.constraints()) {
            if (constraint.isRelationshipEndpointLabelConstraint()) {
                int relType = constraint.schema().getRelTypeId();
                int endpointLabel =
                        constraint.asRelationshipEndpointLabelConstraint().endpointLabelId();
                EndpointType endpointType =
                        constraint.asRelationshipEndpointLabelConstraint().endpointType();
                // -1 is the maps' absent marker, so a real constraint must never carry it as its
                // label.
                assert endpointLabel != -1;

                // START constraints go to the start map; every other endpoint type goes to the end
                // map.
                putRequiredOrConflict(
                        endpointType == EndpointType.START
                                ? requiredStartLabelsForRelationshipType
                                : requiredEndLabelsForRelationshipType,
                        inconsistencies,
                        constraint,
                        relType,
                        endpointType,
                        endpointLabel);
            }
        }
    }

    private void putRequiredOrConflict(
            MutableIntIntMap map,
            SimpleStatistics.Map inconsistencies,
            ConstraintDescriptor constraint,
            int relType,
            EndpointType endpointType,
            int endpointLabel) {
        // The first constraint seen wins and its label is kept. Later ones for the same type and
        // endpoint are only reported: if type 3 already requires label 7 at START, a second START
        // constraint on type 3 is logged and 7 stays.
        if (map.getIfAbsent(relType, -1) != -1) {
            conflictingConstraintFound(inconsistencies, constraint, relType, endpointType);
        } else {
            map.put(relType, endpointLabel);
        }
    }

    private void conflictingConstraintFound(
            SimpleStatistics.Map inconsistencies,
            ConstraintDescriptor constraint,
            int relType,
            EndpointType endpointType) {
        // The endpoint type is lowercased with Locale.ROOT so the message text does not depend on
        // the default locale.
        context.logError(
                inconsistencies.get(CONSTRAINT_RULE),
                "There is more than one relationship endpoint constraint on the same relationship type and endpoint type:"
                        + " %s %s. Violating constraint `%s`",
                RELATIONSHIP_TYPE.withId(relType),
                endpointType.name().toLowerCase(Locale.ROOT),
                CONSTRAINT.withId(constraint.getId()));
    }
}
