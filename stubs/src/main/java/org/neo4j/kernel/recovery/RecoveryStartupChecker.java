/*
 * Stand-in for the host kernel's check, during long startup work, of whether startup was cancelled;
 * it throws when it was.
 */
package org.neo4j.kernel.recovery;

@FunctionalInterface
public interface RecoveryStartupChecker {
    /** A checker of a startup that is never cancelled. */
    RecoveryStartupChecker EMPTY_CHECKER = () -> {};

    void checkIfCanceled();
}
