/*
 * Stand-in for the host kernel's checked base exception of kernel operations.
 */
package org.neo4j.exceptions;

import org.neo4j.common.TokenNameLookup;

public class KernelException extends Exception {
    protected KernelException(String message) {
        super(message);
    }

    protected KernelException(String message, Throwable cause) {
        super(message, cause);
    }

    /** The message for a user; token ids in it are turned into names where the subclass can. */
    public String getUserMessage(TokenNameLookup tokenNameLookup) {
        return getMessage();
    }
}
