/*
 * Stand-in for the host kernel's property type constraint: the types a property's values must
 * have, and the value an entity without the property gets, if any.
 */
package org.neo4j.internal.schema.constraints;

import java.util.Optional;
import org.neo4j.internal.schema.ConstraintDescriptor;

public interface TypeConstraintDescriptor extends ConstraintDescriptor {
    TypeRepresentation propertyType();

    Optional<DefaultValue> defaultValue();
}
