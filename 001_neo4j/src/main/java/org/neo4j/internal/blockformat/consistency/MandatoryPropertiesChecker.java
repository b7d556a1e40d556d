/*
 * Checks property existence and key constraints during a store scan: every node with a
 * constrained label, and every relationship of a constrained type, must have each property the
 * constraint names. Nodes are checked in the sparse stage, where their properties are read, and
 * relationships once, from their outgoing or loop side. A missing property is one
 * CONSTRAINT_VIOLATION.
 */
package org.neo4j.internal.blockformat.consistency;

import static org.neo4j.internal.blockformat.consistency.BlockConsistencyChecker.InconsistencyType.CONSTRAINT_VIOLATION;
import static org.neo4j.internal.blockformat.consistency.BlockConsistencyChecker.TokenType.PROPERTY_KEY;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.collections.api.map.primitive.IntObjectMap;
import org.eclipse.collections.api.map.primitive.MutableIntObjectMap;
import org.eclipse.collections.api.tuple.primitive.IntObjectPair;
import org.eclipse.collections.impl.factory.primitive.IntObjectMaps;
import org.neo4j.common.EntityType;
import org.neo4j.internal.blockformat.BlockByteBuffer;
import org.neo4j.internal.blockformat.consistency.BlockConsistencyChecker.Context;
import org.neo4j.internal.schema.ConstraintDescriptor;
import org.neo4j.storageengine.api.RelationshipDirection;
import org.neo4j.values.storable.Value;

class MandatoryPropertiesChecker implements StoreReader.Visitor {
    private final Context context;
    /**
     * The constraints per label and per relationship type.
     */
    private final MutableIntObjectMap<List<ConstraintDescriptor>> nodeConstraints = IntObjectMaps.mutable.empty();
    private final MutableIntObjectMap<List<ConstraintDescriptor>> relationshipConstraints =
            IntObjectMaps.mutable.empty();

    MandatoryPropertiesChecker(Context context) {
        this.context = context;
        for (ConstraintDescriptor constraint : context.schemaCache.constraints()) {
            if (constraint.isPropertyExistenceConstraint() || constraint.isKeyConstraint()) {
                var schema = constraint.schema();
                var constraints = schema.entityType() == EntityType.NODE ? nodeConstraints : relationshipConstraints;
                for (int token : schema.getEntityTokenIds()) {
                    constraints.getIfAbsentPut(token, ArrayList::new).add(constraint);
                }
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
        if (StoreReader.Visitor.Stage.SPARSE == visitorContext.stage() && !nodeConstraints.isEmpty()) {
            for (int label : labels) {
                check(BlockConsistencyChecker.EntityType.NODE, nodeId, nodeConstraints.get(label), rawPropertyValues, visitorContext);
            }
        }
    }

    @Override
    public void visitRelationship(
            long nodeId,
            long relationshipId,
            int type,
            long otherNode,
            RelationshipDirection direction,
            long sourceNode,
            long targetNode,
            List<IntObjectPair<BlockByteBuffer>> rawPropertyValues,
            IntObjectMap<Value> propertyValues,
            StoreReader.VisitorContext visitorContext) {
        if (direction != RelationshipDirection.INCOMING) {
            check(
                    BlockConsistencyChecker.EntityType.RELATIONSHIP,
                    relationshipId,
                    relationshipConstraints.get(type),
                    rawPropertyValues,
                    visitorContext);
        }
    }

    /**
     * The raw properties hold every known key, also those whose values could not be read, which
     * are reported elsewhere.
     */
    private void check(
            BlockConsistencyChecker.EntityType entityType,
            long entityId,
            List<ConstraintDescriptor> constraints,
            List<IntObjectPair<BlockByteBuffer>> rawPropertyValues,
            StoreReader.VisitorContext visitorContext) {
        if (constraints == null) {
            return;
        }
        for (ConstraintDescriptor constraint : constraints) {
            for (int key : constraint.schema().getPropertyIds()) {
                if (rawPropertyValues.stream().noneMatch(property -> property.getOne() == key)) {
                    context.logError(
                            visitorContext.inconsistencies().get(CONSTRAINT_VIOLATION),
                            "`%s` lacks the mandatory %s of constraint `%s`",
                            entityType.withId(entityId),
                            context.token(PROPERTY_KEY, key),
                            constraint.userDescription(context.tokenHolders));
                }
            }
        }
    }
}
