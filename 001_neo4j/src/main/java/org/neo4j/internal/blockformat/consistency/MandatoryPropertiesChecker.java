/*
 * Checks property existence and key constraints during a store scan: every node with a
 * constrained label, and every relationship of a constrained type, must have each property the
 * constraint names. A missing property is one CONSTRAINT_VIOLATION.
 */
package org.neo4j.internal.blockformat.consistency;

import static org.neo4j.internal.blockformat.consistency.BlockConsistencyChecker.InconsistencyType.CONSTRAINT_VIOLATION;
import static org.neo4j.internal.blockformat.consistency.BlockConsistencyChecker.TokenType.PROPERTY_KEY;

import java.util.List;

import org.eclipse.collections.api.map.primitive.IntObjectMap;
import org.eclipse.collections.api.tuple.primitive.IntObjectPair;
import org.neo4j.internal.blockformat.BlockByteBuffer;
import org.neo4j.internal.blockformat.consistency.BlockConsistencyChecker.Context;
import org.neo4j.internal.schema.ConstraintDescriptor;
import org.neo4j.values.storable.Value;

class MandatoryPropertiesChecker extends PropertyConstraintChecker<ConstraintDescriptor> {
    MandatoryPropertiesChecker(Context context) {
        super(
                context,
                constraint -> constraint.isPropertyExistenceConstraint() || constraint.isKeyConstraint()
                        ? constraint
                        : null);
    }

    /**
     * The raw properties hold every known key, also those whose values could not be read, which
     * are reported elsewhere.
     */
    @Override
    void check(
            BlockConsistencyChecker.EntityType entityType,
            long entityId,
            ConstraintDescriptor constraint,
            List<IntObjectPair<BlockByteBuffer>> rawPropertyValues,
            IntObjectMap<Value> propertyValues,
            StoreReader.VisitorContext visitorContext) {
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
