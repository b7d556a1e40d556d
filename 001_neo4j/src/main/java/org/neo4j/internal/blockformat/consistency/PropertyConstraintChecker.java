/*
 * Base of the checkers of property constraints during a store scan. It keeps the constraints it
 * checks per label and per relationship type, and hands each constraint to check for every node
 * with a constrained label, in the sparse stage where node properties are read, and for every
 * relationship of a constrained type, once, from its outgoing or loop side.
 */
package org.neo4j.internal.blockformat.consistency;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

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

abstract class PropertyConstraintChecker<C extends ConstraintDescriptor> implements StoreReader.Visitor {
    final Context context;
    /**
     * The constraints per label and per relationship type.
     */
    private final MutableIntObjectMap<List<C>> nodeConstraints = IntObjectMaps.mutable.empty();
    private final MutableIntObjectMap<List<C>> relationshipConstraints = IntObjectMaps.mutable.empty();

    /**
     * @param checked the constraint as this checker checks it, or null for one it does not check.
     */
    PropertyConstraintChecker(Context context, Function<ConstraintDescriptor, C> checked) {
        this.context = context;
        for (ConstraintDescriptor descriptor : context.schemaCache.constraints()) {
            C constraint = checked.apply(descriptor);
            if (constraint != null) {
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
                check(
                        BlockConsistencyChecker.EntityType.NODE,
                        nodeId,
                        nodeConstraints.get(label),
                        rawPropertyValues,
                        propertyValues,
                        visitorContext);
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
                    propertyValues,
                    visitorContext);
        }
    }

    private void check(
            BlockConsistencyChecker.EntityType entityType,
            long entityId,
            List<C> constraints,
            List<IntObjectPair<BlockByteBuffer>> rawPropertyValues,
            IntObjectMap<Value> propertyValues,
            StoreReader.VisitorContext visitorContext) {
        if (constraints != null) {
            for (C constraint : constraints) {
                check(entityType, entityId, constraint, rawPropertyValues, propertyValues, visitorContext);
            }
        }
    }

    /**
     * Checks one constraint on one entity with the constrained label or type.
     */
    abstract void check(
            BlockConsistencyChecker.EntityType entityType,
            long entityId,
            C constraint,
            List<IntObjectPair<BlockByteBuffer>> rawPropertyValues,
            IntObjectMap<Value> propertyValues,
            StoreReader.VisitorContext visitorContext);
}
