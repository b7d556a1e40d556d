/*
 * Stand-in for the host kernel's checked exception for data that breaks a constraint, found while
 * validating a change or verifying existing data.
 */
package org.neo4j.internal.kernel.api.exceptions.schema;

import org.neo4j.common.TokenNameLookup;
import org.neo4j.exceptions.KernelException;
import org.neo4j.internal.schema.ConstraintDescriptor;

public class ConstraintValidationException extends KernelException {
    /** When the breach was found. */
    public enum Phase {
        VALIDATION,
        VERIFICATION
    }

    protected ConstraintValidationException(ConstraintDescriptor constraint, Phase phase, String message) {
        super(message);
    }

    @Override
    public String getUserMessage(TokenNameLookup tokenNameLookup) {
        return getMessage();
    }
}
