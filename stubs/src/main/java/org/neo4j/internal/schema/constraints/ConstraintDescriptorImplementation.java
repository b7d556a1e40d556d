/*
 * Stand-in for the host kernel's constraint descriptor implementation: one value class for every
 * kind of constraint, with the kind-specific parts left empty where they do not apply.
 */
package org.neo4j.internal.schema.constraints;

import java.util.Objects;
import java.util.Optional;
import org.neo4j.common.TokenNameLookup;
import org.neo4j.internal.schema.ConstraintDescriptor;
import org.neo4j.internal.schema.EndpointType;
import org.neo4j.internal.schema.GraphTypeDependence;
import org.neo4j.internal.schema.IndexType;
import org.neo4j.internal.schema.SchemaDescriptor;

public final class ConstraintDescriptorImplementation
        implements IndexBackedConstraintDescriptor,
                TypeConstraintDescriptor,
                NodeLabelExistenceConstraintDescriptor,
                RelationshipEndpointLabelConstraintDescriptor {
    /** The kinds of constraint. */
    public enum Kind {
        UNIQUE,
        EXISTS,
        KEY,
        PROPERTY_TYPE,
        LABEL_EXISTENCE,
        ENDPOINT_LABEL
    }

    private final Kind kind;
    private final SchemaDescriptor schema;
    private final long id;
    private final String name;
    private final GraphTypeDependence graphTypeDependence;
    private final IndexType indexType;
    private final Long ownedIndexId;
    private final TypeRepresentation propertyType;
    private final DefaultValue defaultValue;
    private final int otherLabelId;
    private final EndpointType endpointType;

    ConstraintDescriptorImplementation(
            Kind kind,
            SchemaDescriptor schema,
            long id,
            String name,
            GraphTypeDependence graphTypeDependence,
            IndexType indexType,
            Long ownedIndexId,
            TypeRepresentation propertyType,
            DefaultValue defaultValue,
            int otherLabelId,
            EndpointType endpointType) {
        this.kind = kind;
        this.schema = schema;
        this.id = id;
        this.name = name;
        this.graphTypeDependence = graphTypeDependence;
        this.indexType = indexType;
        this.ownedIndexId = ownedIndexId;
        this.propertyType = propertyType;
        this.defaultValue = defaultValue;
        this.otherLabelId = otherLabelId;
        this.endpointType = endpointType;
    }

    public Kind kind() {
        return kind;
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public SchemaDescriptor schema() {
        return schema;
    }

    @Override
    public GraphTypeDependence graphTypeDependence() {
        return graphTypeDependence;
    }

    @Override
    public boolean enforcesUniqueness() {
        return kind == Kind.UNIQUE || kind == Kind.KEY;
    }

    @Override
    public boolean isIndexBackedConstraint() {
        return enforcesUniqueness();
    }

    @Override
    public IndexBackedConstraintDescriptor asIndexBackedConstraint() {
        return narrow(isIndexBackedConstraint(), "index-backed");
    }

    @Override
    public boolean isUniquenessConstraint() {
        return kind == Kind.UNIQUE;
    }

    @Override
    public boolean isKeyConstraint() {
        return kind == Kind.KEY;
    }

    @Override
    public boolean isPropertyExistenceConstraint() {
        return kind == Kind.EXISTS;
    }

    @Override
    public boolean isPropertyTypeConstraint() {
        return kind == Kind.PROPERTY_TYPE;
    }

    @Override
    public TypeConstraintDescriptor asPropertyTypeConstraint() {
        return narrow(isPropertyTypeConstraint(), "property type");
    }

    @Override
    public boolean isNodeLabelExistenceConstraint() {
        return kind == Kind.LABEL_EXISTENCE;
    }

    @Override
    public NodeLabelExistenceConstraintDescriptor asNodeLabelExistenceConstraint() {
        return narrow(isNodeLabelExistenceConstraint(), "label existence");
    }

    @Override
    public boolean isRelationshipEndpointLabelConstraint() {
        return kind == Kind.ENDPOINT_LABEL;
    }

    @Override
    public RelationshipEndpointLabelConstraintDescriptor asRelationshipEndpointLabelConstraint() {
        return narrow(isRelationshipEndpointLabelConstraint(), "endpoint label");
    }

    private ConstraintDescriptorImplementation narrow(boolean isKind, String kindName) {
        if (!isKind) {
            throw new IllegalStateException("Constraint " + this + " is not a " + kindName + " constraint");
        }
        return this;
    }

    @Override
    public boolean hasOwnedIndexId() {
        return ownedIndexId != null;
    }

    @Override
    public long ownedIndexId() {
        if (ownedIndexId == null) {
            throw new IllegalStateException("Constraint " + this + " owns no index");
        }
        return ownedIndexId;
    }

    @Override
    public IndexType indexType() {
        return indexType;
    }

    @Override
    public TypeRepresentation propertyType() {
        return propertyType;
    }

    @Override
    public Optional<DefaultValue> defaultValue() {
        return Optional.ofNullable(defaultValue);
    }

    @Override
    public int schemaLabelId() {
        return schema.getLabelId();
    }

    @Override
    public int requiredLabelId() {
        return otherLabelId;
    }

    @Override
    public EndpointType endpointType() {
        return endpointType;
    }

    @Override
    public int endpointLabelId() {
        return otherLabelId;
    }

    @Override
    public ConstraintDescriptorImplementation withId(long id) {
        return new ConstraintDescriptorImplementation(kind, schema, id, name, graphTypeDependence, indexType,
                ownedIndexId, propertyType, defaultValue, otherLabelId, endpointType);
    }

    @Override
    public ConstraintDescriptorImplementation withName(String name) {
        return new ConstraintDescriptorImplementation(kind, schema, id, name, graphTypeDependence, indexType,
                ownedIndexId, propertyType, defaultValue, otherLabelId, endpointType);
    }

    @Override
    public ConstraintDescriptorImplementation withOwnedIndexId(long indexId) {
        narrow(isIndexBackedConstraint(), "index-backed");
        return new ConstraintDescriptorImplementation(kind, schema, id, name, graphTypeDependence, indexType,
                indexId, propertyType, defaultValue, otherLabelId, endpointType);
    }

    /** The same constraint with this relation to the graph type. */
    public ConstraintDescriptorImplementation withGraphTypeDependence(GraphTypeDependence dependence) {
        return new ConstraintDescriptorImplementation(kind, schema, id, name, dependence, indexType,
                ownedIndexId, propertyType, defaultValue, otherLabelId, endpointType);
    }

    @Override
    public boolean equalsIgnoreName(ConstraintDescriptor other) {
        return other instanceof ConstraintDescriptorImplementation that
                && kind == that.kind
                && schema.equals(that.schema)
                && indexType == that.indexType
                && Objects.equals(propertyType, that.propertyType)
                && Objects.equals(defaultValue, that.defaultValue)
                && otherLabelId == that.otherLabelId
                && endpointType == that.endpointType
                && graphTypeDependence == that.graphTypeDependence;
    }

    @Override
    public boolean conflictsWith(ConstraintDescriptor other) {
        if (!(other instanceof ConstraintDescriptorImplementation that) || !schema.equals(that.schema)) {
            return false;
        }
        boolean sameFamily = (isIndexBackedConstraint() && that.isIndexBackedConstraint())
                || (kind == Kind.PROPERTY_TYPE && that.kind == Kind.PROPERTY_TYPE);
        return sameFamily && !equalsIgnoreName(that);
    }

    @Override
    public String userDescription(TokenNameLookup lookup) {
        String what = switch (kind) {
            case UNIQUE -> "UNIQUENESS";
            case EXISTS -> "PROPERTY EXISTENCE";
            case KEY -> "KEY";
            case PROPERTY_TYPE -> "PROPERTY TYPE " + propertyType;
            case LABEL_EXISTENCE -> "LABEL EXISTENCE requires :" + lookup.labelGetName(otherLabelId);
            case ENDPOINT_LABEL -> "ENDPOINT LABEL " + endpointType + " :" + lookup.labelGetName(otherLabelId);
        };
        return String.format(
                "Constraint( id=%d, name='%s', type='%s', schema=%s%s )",
                id,
                name,
                what,
                schema.userDescription(lookup),
                ownedIndexId == null ? "" : ", ownedIndex=" + ownedIndexId);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ConstraintDescriptorImplementation that
                && id == that.id
                && Objects.equals(name, that.name)
                && Objects.equals(ownedIndexId, that.ownedIndexId)
                && equalsIgnoreName(that);
    }

    @Override
    public int hashCode() {
        return Objects.hash(kind, schema, id, name);
    }

    @Override
    public String toString() {
        return "Constraint( id=" + id + ", name='" + name + "', type='" + kind + "', schema=" + schema
                + (ownedIndexId == null ? "" : ", ownedIndex=" + ownedIndexId) + " )";
    }
}
