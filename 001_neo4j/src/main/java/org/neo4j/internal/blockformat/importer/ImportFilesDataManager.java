/*
 * The temporary area of an import and the names of its files: the node input ids, the node range
 * markers, the relationship ids, the relationship IR files of each node range and the large
 * values. Names are fixed per range index, so a resumed import finds the files of the
 * interrupted one. A resumable import keeps what the area holds; any other starts it empty.
 */
package org.neo4j.internal.blockformat.importer;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Locale;

import org.neo4j.batchimport.api.Configuration;
import org.neo4j.internal.blockformat.BlockDatabaseLayout;
import org.neo4j.io.fs.FileSystemAbstraction;

public class ImportFilesDataManager {
    public enum RangedFileType {
        RELATIONSHIPS_INITIAL,
        RELATIONSHIPS_FINAL,
        DENSE_RELATIONSHIPS,
        RELATIONSHIPS_PROPERTIES
    }

    private final FileSystemAbstraction fileSystem;
    private final Path baseDirectory;

    private ImportFilesDataManager(FileSystemAbstraction fileSystem, Path baseDirectory) {
        this.fileSystem = fileSystem;
        this.baseDirectory = baseDirectory;
    }

    public static ImportFilesDataManager create(
            FileSystemAbstraction fileSystem,
            Configuration configuration,
            BlockDatabaseLayout databaseLayout,
            boolean resumable)
            throws IOException {
        Path baseDirectory = configuration.tempDirectory(databaseLayout.databaseDirectory());
        if (!resumable) {
            fileSystem.deleteRecursively(baseDirectory);
        }
        var manager = new ImportFilesDataManager(fileSystem, baseDirectory);
        fileSystem.mkdirs(manager.nodeMarkersDirectory());
        fileSystem.mkdirs(manager.relationshipsIdsDirectory());
        fileSystem.mkdirs(manager.relationshipsIRDirectory());
        return manager;
    }

    public FileSystemAbstraction fileSystem() {
        return fileSystem;
    }

    public Path baseDirectory() {
        return baseDirectory;
    }

    public Path nodeToInput() {
        return baseDirectory.resolve("node-to-input");
    }

    public Path nodeInputStrings() {
        return baseDirectory.resolve("node-input-strings");
    }

    public Path nodeMarker(int rangeIndex) {
        return nodeMarkersDirectory().resolve("range-" + rangeIndex);
    }

    public Path relationshipsIdsDirectory() {
        return baseDirectory.resolve("relationship-ids");
    }

    public Path relationshipsIRForRange(RangedFileType type, int rangeIndex) {
        return relationshipsIRDirectory().resolve(type.name().toLowerCase(Locale.ROOT) + "-range-" + rangeIndex);
    }

    public Path pathForLargeValues() {
        return baseDirectory.resolve("large-values");
    }

    public void deleteTemporaryArea() throws IOException {
        fileSystem.deleteRecursively(baseDirectory);
    }

    private Path nodeMarkersDirectory() {
        return baseDirectory.resolve("node-markers");
    }

    private Path relationshipsIRDirectory() {
        return baseDirectory.resolve("relationships-ir");
    }
}
