/*
 * Stand-in for the host kernel's description of one file of a database: its name and whether an
 * id file goes with it.
 */
package org.neo4j.io.layout;

public interface DatabaseFile {
    String getName();

    boolean hasIdFile();

    default boolean isVector() {
        return false;
    }
}
