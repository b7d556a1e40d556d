/*
 * Stand-in for the host kernel's modes of applying a transaction to the stores: normal, recovery,
 * reverse recovery and the rollbacks of a multi-versioned store.
 */
package org.neo4j.storageengine.api;

public enum TransactionApplicationMode {
    /** A transaction committed in this database, with ids its generators handed out. */
    INTERNAL(false, true, false),
    /** A transaction that came from outside, such as another instance or an import. */
    EXTERNAL(false, true, true),
    /** A transaction replayed from the log after a crash. */
    RECOVERY(false, true, true),
    /** A transaction undone from the log, newest first, before recovery replays. */
    REVERSE_RECOVERY(true, false, false),
    /** An incomplete transaction undone from the log of a multi-versioned store. */
    MVCC_INCOMPLETE_REVERSE_RECOVERY(true, false, false),
    /** A failed transaction undone in a multi-versioned store. */
    MVCC_ROLLBACK(true, true, false);

    private final boolean reverseStep;
    private final boolean auxiliaryStores;
    private final boolean highIdTracking;

    TransactionApplicationMode(boolean reverseStep, boolean auxiliaryStores, boolean highIdTracking) {
        this.reverseStep = reverseStep;
        this.auxiliaryStores = auxiliaryStores;
        this.highIdTracking = highIdTracking;
    }

    /** Whether the commands are undone, their changes taken back. */
    public boolean isReverseStep() {
        return reverseStep;
    }

    /** Whether indexes, counts and id generators are updated along with the stores. */
    public boolean needsAuxiliaryStores() {
        return auxiliaryStores;
    }

    /** Whether the id generators' high ids follow the ids written. */
    public boolean needsHighIdTracking() {
        return highIdTracking;
    }
}
