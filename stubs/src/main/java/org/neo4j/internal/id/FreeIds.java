/*
 * Stand-in for the host kernel's source of the ids to rebuild an id generator from, by scanning
 * its store.
 */
package org.neo4j.internal.id;

import java.io.IOException;

public interface FreeIds {
    /** Visits the ids, in ascending order, and returns the highest id in use, or -1 if none. */
    long accept(IdVisitor visitor) throws IOException;

    /** True when the visited ids are the free ones; false when they are the ids in use. */
    default boolean visitsDeletedIds() {
        return true;
    }

    interface IdVisitor {
        void accept(long id, int numberOfIds);

        default void accept(long id) {
            accept(id, 1);
        }
    }
}
