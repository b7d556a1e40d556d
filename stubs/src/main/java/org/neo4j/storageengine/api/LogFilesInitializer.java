/*
 * Stand-in for the host kernel's writer of the first transaction log of a store built without
 * one, as an import does: the log starts with a checkpoint at the last transaction the store holds.
 */
package org.neo4j.storageengine.api;

import java.io.IOException;
import org.neo4j.configuration.Config;
import org.neo4j.io.fs.FileSystemAbstraction;
import org.neo4j.io.layout.DatabaseLayout;

public interface LogFilesInitializer {
    void initializeLogFiles(
            DatabaseLayout layout,
            MetadataProvider metadataProvider,
            LogMetadataProvider logMetadataProvider,
            FileSystemAbstraction fileSystem,
            String checkpointReason,
            Config config)
            throws IOException;
}
