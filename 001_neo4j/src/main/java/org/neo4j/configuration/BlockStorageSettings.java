/*
 * Declares internal block-format settings: a bounded size limit for dynamic relationship records
 * and a switch for record fragmentation in the big-value store.
 */
package org.neo4j.configuration;

import static org.neo4j.configuration.SettingConstraints.max;
import static org.neo4j.configuration.SettingConstraints.min;
import static org.neo4j.configuration.SettingValueParsers.BOOL;
import static org.neo4j.configuration.SettingValueParsers.INT;

import org.neo4j.graphdb.config.Setting;

public class BlockStorageSettings implements SettingsDeclaration {
    /**
     * Defaults to 16 units, and the builder constraints reject values below 8 or above 64. With
     * the 128-byte unit from the description, the default caps a record at 16 × 128 = 2048 bytes
     * and the maximum at 64 × 128 = 8192 bytes.
     */
    @Internal
    @Description("Maximum number of record units the internal dynamic relationships records can grow to." + " These records stores relationship data in 'sparse' representation, which is cheaper"
            + " than 'dense' representation where the relationship data goes to a different, more bloaty, store."
            + " Record unit size is 128 and max number of units is therefor 64 (resulting in an 8k record)."
            + " One downside of increasing this value too much is that transaction log size may get"
            + " a little bigger, depending on the shape of the write load")
    public static final Setting<Integer> dynamic_relationships_record_max_units =
            SettingImpl.newBuilder("internal.db.block.dynamic_relationships_record_max_units", INT, 16)
                    .addConstraint(min(8))
                    .addConstraint(max(64))
                    .build();

    /**
     * Boolean setting that defaults to true and has no constraints, so both values are accepted.
     */
    @Internal
    @Description(
            "Whether to allow fragmentation of records in the BigPropertyValueStore, i.e. if one sub-page record can"
                    + " be broken up into multiple smaller records, improving ID reuse.")
    public static final Setting<Boolean> big_value_store_fragmentation =
            SettingImpl.newBuilder("internal.db.block.big_value_store_fragmentation", BOOL, true)
                    .build();
}
