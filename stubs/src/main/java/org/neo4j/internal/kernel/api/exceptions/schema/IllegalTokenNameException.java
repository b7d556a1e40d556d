/*
 * Stand-in for the host kernel's checked exception for a token name that is not allowed.
 */
package org.neo4j.internal.kernel.api.exceptions.schema;

import org.neo4j.exceptions.KernelException;

public class IllegalTokenNameException extends KernelException {
    public IllegalTokenNameException(String message) {
        super(message);
    }
}
