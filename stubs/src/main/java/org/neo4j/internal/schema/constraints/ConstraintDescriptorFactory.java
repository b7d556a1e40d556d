/*
 * Stand-in for the host kernel's factory of constraint descriptors, one per kind of constraint; a
 * new descriptor has no id (-1) and no name until it is given them.
 */
package org.neo4j.internal.schema.constraints;

import org.neo4j.internal.schema.EndpointType;
import org.neo4j.internal.schema.GraphTypeDependence;
import org.neo4j.internal.schema.IndexType;
import org.neo4j.internal.schema.SchemaDescriptor;
import org.neo4j.internal.schema.SchemaDescriptors;
import org.neo4j.internal.schema.constraints.ConstraintDescriptorImplementation.Kind;

public final class ConstraintDescriptorFactory {
    private ConstraintDescriptorFactory() {}

    private static ConstraintDescriptorImplementation of(
            Kind kind,
            SchemaDescriptor schema,
            IndexType indexType,
            TypeRepresentation propertyType,
            DefaultValue defaultValue,
            int otherLabelId,
            EndpointType endpointType) {
        return new ConstraintDescriptorImplementation(kind, schema, -1, null, GraphTypeDependence.UNDESIGNATED,
                indexType, null, propertyType, defaultValue, otherLabelId, endpointType);
    }

    public static ConstraintDescriptorImplementation uniqueForSchema(SchemaDescriptor schema, IndexType indexType) {
        return of(Kind.UNIQUE, schema, indexType, null, null, -1, null);
    }

    public static ConstraintDescriptorImplementation keyForSchema(SchemaDescriptor schema, IndexType indexType) {
        return of(Kind.KEY, schema, indexType, null, null, -1, null);
    }

    public static ConstraintDescriptorImplementation existsForSchema(SchemaDescriptor schema) {
        return of(Kind.EXISTS, schema, null, null, null, -1, null);
    }

    /** A property type constraint; the default value may be null. */
    public static ConstraintDescriptorImplementation typeForSchema(
            SchemaDescriptor schema, TypeRepresentation propertyType, DefaultValue defaultValue) {
        return of(Kind.PROPERTY_TYPE, schema, null, propertyType, defaultValue, -1, null);
    }

    public static ConstraintDescriptorImplementation nodeLabelExistence(int schemaLabelId, int requiredLabelId) {
        return of(Kind.LABEL_EXISTENCE, SchemaDescriptors.forLabel(schemaLabelId), null, null, null, requiredLabelId,
                null);
    }

    public static ConstraintDescriptorImplementation relationshipEndpointLabel(
            int relationshipTypeId, int endpointLabelId, EndpointType endpointType) {
        return of(Kind.ENDPOINT_LABEL, SchemaDescriptors.forRelType(relationshipTypeId), null, null, null,
                endpointLabelId, endpointType);
    }
}
