/*
 * Stand-in for the host kernel's unchecked exception for an internal kernel failure.
 */
package org.neo4j.internal.kernel.api.exceptions;

public class InternalKernelRuntimeException extends RuntimeException {
    public InternalKernelRuntimeException(String message) {
        super(message);
    }

    public InternalKernelRuntimeException(Throwable cause) {
        super(cause);
    }
}
