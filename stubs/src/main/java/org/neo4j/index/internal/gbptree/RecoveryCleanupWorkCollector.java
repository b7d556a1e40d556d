/*
 * Stand-in for the host kernel's collector of the cleanup work that trees need after a crash; the
 * stand-in trees need none.
 */
package org.neo4j.index.internal.gbptree;

public abstract class RecoveryCleanupWorkCollector {
    private static final RecoveryCleanupWorkCollector IMMEDIATE = new RecoveryCleanupWorkCollector() {};
    private static final RecoveryCleanupWorkCollector IGNORE = new RecoveryCleanupWorkCollector() {};

    /** Cleans up at once, as the tree opens. */
    public static RecoveryCleanupWorkCollector immediate() {
        return IMMEDIATE;
    }

    /** Does no cleanup. */
    public static RecoveryCleanupWorkCollector ignore() {
        return IGNORE;
    }
}
