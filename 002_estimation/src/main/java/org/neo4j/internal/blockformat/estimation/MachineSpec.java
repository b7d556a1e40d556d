/*
 * Holds RAM, cores and disk size as an immutable record with readable forms for RAM and disk;
 * withUpdatedStorage copies it, replacing only the disk size.
 */
package org.neo4j.internal.blockformat.estimation;

import java.io.Serializable;

import org.neo4j.io.ByteUnit;

/**
 * A MachineSpec describes the hardware of a tier: RAM, cores and disk size.
 */
public record MachineSpec(int ramInGb, int cores, long diskSizeInBytes) implements Serializable {
	public String ram() {
		return ramInGb + ByteUnit.GibiByte.abbreviation();
	}

	public String diskSize() {
		return ByteUnit.bytesToString(diskSizeInBytes);
	}

	public MachineSpec withUpdatedStorage(long newDiskSizeInBytes) {
		return new MachineSpec(ramInGb, cores, newDiskSizeInBytes);
	}
}
