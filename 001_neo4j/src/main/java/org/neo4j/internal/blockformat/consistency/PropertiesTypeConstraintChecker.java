/*
 * Checks property type constraints during a store scan: a constrained property of a node with the
 * constraint's label, or of a relationship of its type, must hold a value of one of the allowed
 * types; a missing property is allowed. Each value of a wrong type is one CONSTRAINT_VIOLATION.
 */
package org.neo4j.internal.blockformat.consistency;

import static org.neo4j.internal.blockformat.consistency.BlockConsistencyChecker.InconsistencyType.CONSTRAINT_VIOLATION;
import static org.neo4j.internal.blockformat.consistency.BlockConsistencyChecker.TokenType.PROPERTY_KEY;

import java.util.List;

import org.eclipse.collections.api.map.primitive.IntObjectMap;
import org.eclipse.collections.api.tuple.primitive.IntObjectPair;
import org.neo4j.internal.blockformat.BlockByteBuffer;
import org.neo4j.internal.blockformat.PropertyValueFormat;
import org.neo4j.internal.blockformat.consistency.BlockConsistencyChecker.Context;
import org.neo4j.internal.schema.constraints.TypeConstraintDescriptor;
import org.neo4j.internal.schema.constraints.TypeRepresentation;
import org.neo4j.memory.EmptyMemoryTracker;
import org.neo4j.values.storable.Value;

class PropertiesTypeConstraintChecker extends PropertyConstraintChecker<TypeConstraintDescriptor> {
    PropertiesTypeConstraintChecker(Context context) {
        super(
                context,
                constraint -> constraint.isPropertyTypeConstraint() ? constraint.asPropertyTypeConstraint() : null);
    }

    @Override
    void check(
            BlockConsistencyChecker.EntityType entityType,
            long entityId,
            TypeConstraintDescriptor constraint,
            List<IntObjectPair<BlockByteBuffer>> rawPropertyValues,
            IntObjectMap<Value> propertyValues,
            StoreReader.VisitorContext visitorContext) {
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
