/*
 * Stand-in for the host kernel's public database settings: the store format and the logs directory.
 */
package org.neo4j.configuration;

import static org.neo4j.configuration.SettingValueParsers.PATH;
import static org.neo4j.configuration.SettingValueParsers.STRING;

import java.nio.file.Path;
import org.neo4j.graphdb.config.Setting;

public class GraphDatabaseSettings implements SettingsDeclaration {
    @Description("Database format")
    public static final Setting<String> db_format =
            SettingImpl.newBuilder("db.format", STRING, "block").build();

    @Description("Path of the logs directory")
    public static final Setting<Path> logs_directory =
            SettingImpl.newBuilder("server.directories.logs", PATH, Path.of("logs")).build();
}
