/*
 * Keeps the parent's node command and schema value layouts and changes only the reported
 * customizations. UUID becomes a supported value type, while vector array and float16 vector types
 * stay off. Two shared instances use this for different kernel versions.
 */
package org.neo4j.internal.blockformat;

import org.neo4j.kernel.KernelVersion;

/**
 * Same as {@link BlockCommandSerializationV2026_06} except:
 * <ul>
 *     <li>UUID is a supported value type</li>
 * </ul>
 */
public class BlockCommandSerializationV2026_08 extends BlockCommandSerializationV2026_06 {
    static final BlockCommandSerializationV2026_08 V2026_08_INSTANCE =
            new BlockCommandSerializationV2026_08(KernelVersion.V2026_08);
    static final BlockCommandSerializationV2026_08 V2026_10_INSTANCE =
            new BlockCommandSerializationV2026_08(KernelVersion.V2026_10);

    protected BlockCommandSerializationV2026_08(KernelVersion kernelVersion) {
        super(kernelVersion);
    }

    /**
     * The parent's field is private, so this is a separate field. Only the override below makes
     * callers see it instead of the parent's set, which reports UUID as unsupported.
     */
    private final GraphUpdates.VersionCustomizations versionCustomizations =
            new GraphUpdates.VersionCustomizations() {
                @Override
                public boolean supportsRelationshipPropertiesDataOffload() {
                    return true;
                }

                @Override
                public boolean supportsIdenticalPropertyValueTracking() {
                    return true;
                }

                @Override
                public boolean supportsUUIDValueType() {
                    // This is the only customization that differs from the parent's set.
                    return true;
                }

                @Override
                public boolean supportsVectorArrayValueType() {
                    return false;
                }

                @Override
                public boolean supportsFloat16VectorValueType() {
                    return false;
                }
            };

    /**
     * Without this override, the inherited accessor would return the parent's customizations, with
     * UUID reported as unsupported.
     */
    @Override
    public GraphUpdates.VersionCustomizations versionCustomizations() {
        return versionCustomizations;
    }
}
