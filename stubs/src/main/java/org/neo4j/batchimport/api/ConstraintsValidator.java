/*
 * Stand-in for the host kernel's validator of new constraints against the data already stored:
 * collects the constraints, then validates them all and returns those that the data breaks.
 */
package org.neo4j.batchimport.api;

import java.io.IOException;
import java.util.Set;

import org.neo4j.internal.helpers.progress.ProgressListener;
import org.neo4j.internal.schema.ConstraintDescriptor;

public interface ConstraintsValidator {
    boolean add(ConstraintDescriptor constraint);

    Set<ConstraintDescriptor> validate(ProgressListener progress) throws IOException;
}
