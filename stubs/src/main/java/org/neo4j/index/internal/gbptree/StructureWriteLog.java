/*
 * Stand-in for the host kernel's log of a tree's structure changes, kept for debugging; the
 * stand-in trees log nothing.
 */
package org.neo4j.index.internal.gbptree;

import org.neo4j.configuration.Config;
import org.neo4j.io.fs.FileSystemAbstraction;
import org.neo4j.io.pagecache.impl.muninn.StoreFile;

public interface StructureWriteLog {
    StructureWriteLog EMPTY = new StructureWriteLog() {};

    static StructureWriteLog structureWriteLog(FileSystemAbstraction fs, StoreFile storeFile, Config config) {
        return EMPTY;
    }
}
