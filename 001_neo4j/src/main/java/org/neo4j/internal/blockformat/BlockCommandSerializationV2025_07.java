/*
 * The link of the serializer chain between 2025.05 and 2025.10. It keeps the 2025.05 layout of
 * every command: three node header bytes, the relationship layout of 5.14 and upgrade commands
 * with the target log format byte. 2025.10 builds its vector records on top of it.
 */
package org.neo4j.internal.blockformat;

import org.neo4j.kernel.KernelVersion;

public class BlockCommandSerializationV2025_07 extends BlockCommandSerializationV2025_05 {
    BlockCommandSerializationV2025_07(KernelVersion kernelVersion) {
        super(kernelVersion);
    }
}
