/*
 * Stand-in for the host kernel's index-backed constraint: a uniqueness or key constraint, with the
 * index that enforces it.
 */
package org.neo4j.internal.schema.constraints;

import org.neo4j.internal.schema.ConstraintDescriptor;
import org.neo4j.internal.schema.IndexType;

public interface IndexBackedConstraintDescriptor extends ConstraintDescriptor {
    boolean hasOwnedIndexId();

    long ownedIndexId();

    IndexType indexType();
}
