/*
 * Stand-in for the host kernel's check of whether a database may be written.
 */
package org.neo4j.dbms.database.readonly;

public interface DatabaseReadOnlyChecker {
    static DatabaseReadOnlyChecker writable() {
        return () -> false;
    }

    boolean isReadOnly();
}
