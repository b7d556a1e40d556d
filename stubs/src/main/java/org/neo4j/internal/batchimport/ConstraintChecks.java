/*
 * Stand-in for the host import tool's checks of one entity against the constraints of its labels
 * or relationship type, as it will be once written: required properties are there, property values
 * have their constraint's type, nodes have their required labels, and relationships have the
 * labels their endpoints need. Uniqueness is not checked here but over all written values.
 */
package org.neo4j.internal.batchimport;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.eclipse.collections.api.factory.primitive.IntSets;
import org.eclipse.collections.api.set.primitive.IntSet;
import org.eclipse.collections.api.set.primitive.MutableIntSet;
import org.neo4j.batchimport.api.input.ApplicationMode;
import org.neo4j.internal.schema.ConstraintDescriptor;
import org.neo4j.internal.schema.EndpointType;
import org.neo4j.internal.schema.SchemaCache;
import org.neo4j.internal.schema.constraints.TypeRepresentation;
import org.neo4j.token.TokenHolders;
import org.neo4j.values.storable.Values;

final class ConstraintChecks {
    private final SchemaCache schemaCache;
    private final TokenHolders tokenHolders;
    private final Predicate<ConstraintDescriptor> checked;

    ConstraintChecks(SchemaCache schemaCache, TokenHolders tokenHolders, Predicate<ConstraintDescriptor> checked) {
        this.schemaCache = schemaCache;
        this.tokenHolders = tokenHolders;
        this.checked = checked;
    }

    /** Reports each broken constraint to the visitor; true when none is broken. */
    boolean check(
            SchemaMonitor.Entity entity,
            SchemaMonitor.ExistingPropertyKeysLookup lookup,
            OtherAffectedSchemaMonitors.NodeLabelChecker labelChecker,
            SchemaMonitor.ViolationVisitor violationVisitor) {
        if (entity.mode == ApplicationMode.DELETE) {
            return true;
        }
        MutableIntSet tokens = IntSets.mutable.withAll(entity.existingEntityTokens);
        tokens.addAll(entity.entityTokens);
        tokens.removeAll(entity.removedEntityTokens);
        boolean relationship = entity instanceof SchemaMonitor.Relationship;
        List<ConstraintDescriptor> constraints = new ArrayList<>();
        MutableIntSet requiredKeys = IntSets.mutable.empty();
        for (var tokenIterator = tokens.intIterator(); tokenIterator.hasNext(); ) {
            int token = tokenIterator.next();
            var iterator = relationship
                    ? schemaCache.constraintsForRelationshipType(token)
                    : schemaCache.constraintsForLabel(token);
            iterator.forEachRemaining(constraint -> {
                if (checked.test(constraint)) {
                    constraints.add(constraint);
                    if (constraint.isPropertyExistenceConstraint() || constraint.isKeyConstraint()) {
                        requiredKeys.addAll(constraint.schema().getPropertyIds());
                    }
                }
            });
        }
        IntSet keys = requiredKeys.isEmpty() ? null : propertyKeys(entity, lookup, requiredKeys);
        boolean valid = true;
        for (ConstraintDescriptor constraint : constraints) {
            boolean broken = false;
            if (constraint.isPropertyExistenceConstraint() || constraint.isKeyConstraint()) {
                broken = !keys.containsAll(constraint.schema().getPropertyIds());
            } else if (constraint.isPropertyTypeConstraint()) {
                TypeRepresentation type = constraint.asPropertyTypeConstraint().propertyType();
                int key = constraint.schema().getPropertyId();
                broken = entity.properties.stream()
                        .anyMatch(p -> p.propertyKeyId() == key && TypeRepresentation.disallows(type, p.value()));
            } else if (constraint.isNodeLabelExistenceConstraint()) {
                broken = !tokens.contains(constraint.asNodeLabelExistenceConstraint().requiredLabelId());
            } else if (constraint.isRelationshipEndpointLabelConstraint()
                    && labelChecker != OtherAffectedSchemaMonitors.NodeLabelChecker.DISABLED) {
                var endpoint = constraint.asRelationshipEndpointLabelConstraint();
                var rel = (SchemaMonitor.Relationship) entity;
                long node = endpoint.endpointType() == EndpointType.START ? rel.startNodeId : rel.endNodeId;
                broken = !labelChecker.nodeHasLabel(node, endpoint.endpointLabelId());
            }
            if (broken) {
                violationVisitor.visit(entity, constraint.userDescription(tokenHolders));
                valid = false;
            }
        }
        return valid;
    }

    /**
     * The keys among the required ones that the entity has once written: the stored ones it keeps
     * and the ones it sets or gets defaults for.
     */
    private static IntSet propertyKeys(
            SchemaMonitor.Entity entity, SchemaMonitor.ExistingPropertyKeysLookup lookup, IntSet requiredKeys) {
        MutableIntSet keys = IntSets.mutable.empty();
        if (entity.mode == ApplicationMode.UPDATE) {
            keys.addAll(lookup.lookupPropertyKeys(entity.entityId, requiredKeys));
            keys.removeAll(entity.removedProperties);
        }
        entity.properties.forEach(p -> {
            if (p.value() == Values.NO_VALUE) {
                keys.remove(p.propertyKeyId());
            } else {
                keys.add(p.propertyKeyId());
            }
        });
        keys.addAll(entity.defaultedPropertyKeys);
        return keys;
    }
}
