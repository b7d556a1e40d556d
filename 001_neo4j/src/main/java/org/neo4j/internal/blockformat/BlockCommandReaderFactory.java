/*
 * Picks the serialization of block commands for a kernel version: the one that writes the
 * version's log and reads it back. Versions that share a layout share a serializer class, each
 * with its own instance so that it knows its version.
 */
package org.neo4j.internal.blockformat;

import org.neo4j.kernel.KernelVersion;
import org.neo4j.storageengine.api.CommandReaderFactory;

public class BlockCommandReaderFactory implements CommandReaderFactory {
    public static final BlockCommandReaderFactory INSTANCE = new BlockCommandReaderFactory();

    private BlockCommandReaderFactory() {}

    @Override
    public BlockCommandSerialization get(KernelVersion version) {
        return switch (version) {
            case V5_14 -> BlockCommandSerializationV5_14.INSTANCE;
            case V5_15 -> BlockCommandSerializationV5_14.V5_15_INSTANCE;
            case V5_18 -> BlockCommandSerializationV5_14.V5_18_INSTANCE;
            case V5_19 -> BlockCommandSerializationV5_14.V5_19_INSTANCE;
            case V5_20 -> BlockCommandSerializationV5_14.V5_20_INSTANCE;
            case V5_22 -> BlockCommandSerializationV5_14.V5_22_INSTANCE;
            case V5_23 -> BlockCommandSerializationV5_14.V5_23_INSTANCE;
            case V5_25 -> BlockCommandSerializationV5_14.V5_25_INSTANCE;
            case V2025_04 -> BlockCommandSerializationV5_14.V2025_04_INSTANCE;
            case V2025_05 -> BlockCommandSerializationV2025_05.INSTANCE;
            case V2025_10 -> BlockCommandSerializationV2025_10.INSTANCE;
            case V2025_11 -> BlockCommandSerializationV2025_11.INSTANCE;
            case V2026_01 -> BlockCommandSerializationV2026_01.V2026_01_INSTANCE;
            case V2026_02 -> BlockCommandSerializationV2026_01.V2026_02_INSTANCE;
            case V2026_06 -> BlockCommandSerializationV2026_06.V2026_06_INSTANCE;
            case V2026_07 -> BlockCommandSerializationV2026_06.V2026_07_INSTANCE;
            case V2026_08 -> BlockCommandSerializationV2026_08.V2026_08_INSTANCE;
            case V2026_10 -> BlockCommandSerializationV2026_08.V2026_10_INSTANCE;
            case V2026_11 -> BlockCommandSerializationV2026_11.V2026_11_INSTANCE;
            case GLORIOUS_FUTURE -> BlockCommandSerializationGloriousFuture.INSTANCE;
        };
    }
}
