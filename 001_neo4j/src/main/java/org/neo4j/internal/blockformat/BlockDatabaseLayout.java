/*
 * Where a block-format database keeps its files: every store file by name in the database
 * directory, with its id file beside it, and one file per vector store.
 */
package org.neo4j.internal.blockformat;

import java.nio.file.Path;
import java.util.Optional;

import org.neo4j.graphdb.Vector;
import org.neo4j.io.layout.DatabaseFile;
import org.neo4j.io.layout.DatabaseLayout;
import org.neo4j.io.pagecache.impl.muninn.StoreFile;

public class BlockDatabaseLayout extends DatabaseLayout {
    public BlockDatabaseLayout(Path databaseDirectory, Path transactionLogsDirectory) {
        super(databaseDirectory, transactionLogsDirectory);
    }

    /**
     * A layout that keeps the transaction logs in the database directory too.
     */
    public static BlockDatabaseLayout ofFlat(Path databaseDirectory) {
        return new BlockDatabaseLayout(databaseDirectory, databaseDirectory);
    }

    public StoreFile file(DatabaseFile file) {
        return new StoreFile(databaseDirectory().resolve(file.getName()));
    }

    public Optional<StoreFile> idFile(DatabaseFile file) {
        return file.hasIdFile() ? Optional.of(BareBoneSingleFileStore.idFileStoreFile(file(file))) : Optional.empty();
    }

    public Path fileName(BlockDatabaseFile file) {
        return file(file).baseSegment();
    }

    public StoreFile sharedX1Store() {
        return file(BlockDatabaseFile.SHARED_X1_STORE);
    }

    public VectorFile vectorFile(Vector.CoordinateType coordinateType, int dimensions) {
        return new VectorFile(coordinateType, dimensions);
    }

    public StoreFile vectorStore(Vector.CoordinateType coordinateType, int dimensions) {
        return file(vectorFile(coordinateType, dimensions));
    }

    public StoreFile vectorStoresStore() {
        return file(BlockDatabaseFile.VECTORS_STORES_STORE);
    }
}
