/*
 * Stand-in for the host kernel's default value of a property type constraint.
 */
package org.neo4j.internal.schema.constraints;

import org.neo4j.values.storable.Value;

public record DefaultValue(Value value) {}
