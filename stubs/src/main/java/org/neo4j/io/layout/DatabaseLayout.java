/*
 * Stand-in for the host kernel's database layout: where a database keeps its store files and its
 * transaction logs; the database is named after its directory.
 */
package org.neo4j.io.layout;

import java.nio.file.Path;

public class DatabaseLayout {
    private final Path databaseDirectory;
    private final Path transactionLogsDirectory;

    public DatabaseLayout(Path databaseDirectory, Path transactionLogsDirectory) {
        this.databaseDirectory = databaseDirectory.toAbsolutePath().normalize();
        this.transactionLogsDirectory = transactionLogsDirectory.toAbsolutePath().normalize();
    }

    public Path databaseDirectory() {
        return databaseDirectory;
    }

    public Path getTransactionLogsDirectory() {
        return transactionLogsDirectory;
    }

    public String getDatabaseName() {
        return databaseDirectory.getFileName().toString();
    }
}
