/*
 * Stand-in for the host kernel's internal database settings: id reuse order and the block size of
 * index population.
 */
package org.neo4j.configuration;

import static org.neo4j.configuration.SettingValueParsers.BOOL;
import static org.neo4j.configuration.SettingValueParsers.LONG;

import org.neo4j.graphdb.config.Setting;

public class GraphDatabaseInternalSettings implements SettingsDeclaration {
    @Internal
    @Description("Whether freed ids are always reused before new ids are handed out")
    public static final Setting<Boolean> strictly_prioritize_id_freelist =
            SettingImpl.newBuilder("internal.dbms.strictly_prioritize_id_freelist", BOOL, true).build();

    @Internal
    @Description("Size of the blocks that index population buffers entries in, in bytes")
    public static final Setting<Long> index_populator_block_size =
            SettingImpl.newBuilder("internal.dbms.index.populator_block_size", LONG, 1024L * 1024L).build();
}
