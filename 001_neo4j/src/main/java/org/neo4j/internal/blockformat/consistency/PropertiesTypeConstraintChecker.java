/*
 * Checks property type constraints during a store scan: a constrained property of a node with the
 * constraint's label, or of a relationship of its type, must hold a value of one of the allowed
 * types; a missing property is allowed. Nodes are checked in the sparse stage, where their
 * properties are read, and relationships once, from their outgoing or loop side. Each value of a
 * wrong type is one CONSTRAINT_VIOLATION.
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
import org.neo4j.internal.blockformat.PropertyValueFormat;
import org.neo4j.internal.blockformat.consistency.BlockConsistencyChecker.Context;
import org.neo4j.internal.schema.constraints.TypeConstraintDescriptor;
import org.neo4j.internal.schema.constraints.TypeRepresentation;
import org.neo4j.memory.EmptyMemoryTracker;
import org.neo4j.storageengine.api.RelationshipDirection;
import org.neo4j.values.storable.Value;

class PropertiesTypeConstraintChecker implements StoreReader.Visitor {
    private final Context context;
    /**
     * The constraints per label and per relationship type.
     */
    private final MutableIntObjectMap<List<TypeConstraintDescriptor>> nodeConstraints = IntObjectMaps.mutable.empty();
    private final MutableIntObjectMap<List<TypeConstraintDescriptor>> relationshipConstraints =
            IntObjectMaps.mutable.empty();

    PropertiesTypeConstraintChecker(Context context) {
        this.context = context;
        for (var constraint : context.schemaCache.constraints()) {
            if (constraint.isPropertyTypeConstraint()) {
                var schema = constraint.schema();
                var constraints = schema.entityType() == EntityType.NODE ? nodeConstraints : relationshipConstraints;
                for (int token : schema.getEntityTokenIds()) {
                    constraints.getIfAbsentPut(token, ArrayList::new).add(constraint.asPropertyTypeConstraint());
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
                check(BlockConsistencyChecker.EntityType.NODE, nodeId, nodeConstraints.get(label), propertyValues, visitorContext);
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
                    propertyValues,
                    visitorContext);
        }
    }

    private void check(
            BlockConsistencyChecker.EntityType entityType,
            long entityId,
            List<TypeConstraintDescriptor> constraints,
            IntObjectMap<Value> propertyValues,
            StoreReader.VisitorContext visitorContext) {
        if (constraints == null) {
            return;
        }
        for (TypeConstraintDescriptor constraint : constraints) {
            for (int key : constraint.schema().getPropertyIds()) {
                Value value = propertyValues.get(key);
                if (value != null
                        && TypeRepresentation.disallows(
                                constraint.propertyType(),
                                PropertyValueFormat.ensureEagerlyRead(value, EmptyMemoryTracker.INSTANCE))) {
                    context.logError(
                            visitorContext.inconsistencies().get(CONSTRAINT_VIOLATION),
                            "The %s of `%s` has a value of a type that constraint `%s` does not allow",
                            context.token(PROPERTY_KEY, key),
                            entityType.withId(entityId),
                            constraint.userDescription(context.tokenHolders));
                }
            }
        }
    }
}
