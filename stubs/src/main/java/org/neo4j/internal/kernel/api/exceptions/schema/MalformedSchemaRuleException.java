/*
 * Stand-in for the host kernel's checked exception for a stored schema rule that cannot be read.
 */
package org.neo4j.internal.kernel.api.exceptions.schema;

import org.neo4j.exceptions.KernelException;

public class MalformedSchemaRuleException extends KernelException {
    public MalformedSchemaRuleException(String message) {
        super(message);
    }

    public MalformedSchemaRuleException(String message, Throwable cause) {
        super(message, cause);
    }

    public static MalformedSchemaRuleException internalError(String component, String message) {
        return new MalformedSchemaRuleException(component + ": " + message);
    }
}
