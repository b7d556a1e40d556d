/*
 * Stand-in for the host kernel's checked exception for a transaction that breaks a rule of the
 * graph, so it cannot commit.
 */
package org.neo4j.internal.kernel.api.exceptions;

import org.neo4j.exceptions.KernelException;

public class ConstraintViolationTransactionFailureException extends KernelException {
    public ConstraintViolationTransactionFailureException(String message) {
        super(message);
    }
}
