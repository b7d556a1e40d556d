/*
 * Stand-in for the host kernel's exception telling that a consistency check could not finish.
 */
package org.neo4j.consistency.checking;

public class ConsistencyCheckIncompleteException extends Exception {
    public ConsistencyCheckIncompleteException(Exception cause) {
        super("Consistency check did not complete: " + cause.getMessage(), cause);
    }
}
