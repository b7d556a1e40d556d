/*
 * Stand-in for the host kernel's check of the machine against an import before it starts; it
 * throws an ImportValidationException when the machine does not fit.
 */
package org.neo4j.batchimport.api;

import java.util.List;

import org.neo4j.batchimport.api.input.Estimates;
import org.neo4j.internal.schema.SchemaCommand;

@FunctionalInterface
public interface ImportHardwareValidator {
    void validateFor(List<SchemaCommand> schemaCommands, Estimates estimates);
}
