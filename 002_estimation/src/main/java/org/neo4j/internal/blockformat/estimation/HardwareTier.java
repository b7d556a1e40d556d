/*
 * Lists hardware tiers in ascending order, each carrying RAM in GB, a core count and a database
 * size limit converted to bytes. Declaration order is relied on: nextBand steps by ordinal and fit
 * scans from the smallest limit upward. The constant names must equal the tier strings in the
 * training data that HardwareKNN reads.
 */
package org.neo4j.internal.blockformat.estimation;

import org.neo4j.io.ByteUnit;

/**
 * Hardware tiers, each with RAM, cores and a database size limit.
 */
public enum HardwareTier {
	GB1(1, 1, 1, ByteUnit.GibiByte),
	GB2(1, 1, 2, ByteUnit.GibiByte),
	GB4(2, 1, 4, ByteUnit.GibiByte),
	GB8(4, 1, 8, ByteUnit.GibiByte),
	GB16(8, 2, 16, ByteUnit.GibiByte),
	GB32(16, 3, 32, ByteUnit.GibiByte),
	GB48(24, 5, 48, ByteUnit.GibiByte),
	GB64(32, 6, 64, ByteUnit.GibiByte),
	GB96(48, 10, 96, ByteUnit.GibiByte),
	GB128(64, 12, 128, ByteUnit.GibiByte),
	GB192(96, 20, 192, ByteUnit.GibiByte),
	GB256(128, 24, 256, ByteUnit.GibiByte),
	GB384(192, 36, 384, ByteUnit.GibiByte),
	GB512(256, 48, 512, ByteUnit.GibiByte),
	GB768(384, 82, 768, ByteUnit.GibiByte),
	TB1(512, 96, 1, ByteUnit.TebiByte),
	TB2(768, 128, 2, ByteUnit.TebiByte),
	TB4(1024, 256, 4, ByteUnit.TebiByte),
	TB8(2048, 512, 8, ByteUnit.TebiByte),
	TB16(2048, 512, 16, ByteUnit.TebiByte),
	TB32(2048, 512, 32, ByteUnit.TebiByte),
	TB64(2048, 512, 64, ByteUnit.TebiByte),
	TB128(2048, 512, 128, ByteUnit.TebiByte),
	TB512(2048, 512, 512, ByteUnit.TebiByte);

	/**
	 * Cached once because values() returns a fresh array on each call.
	 */
	public static final HardwareTier[] ALL_HARDWARE = values();

	public final int ramInGb;
	public final int cores;
	public final long dbSizeInBytes;

	HardwareTier(int ramInGb, int cores, long dbSize, ByteUnit unit) {
		this.ramInGb = ramInGb;
		this.cores = cores;
		this.dbSizeInBytes = unit.toBytes(dbSize);
	}

	public MachineSpec toMachineSpec() {
		return new MachineSpec(ramInGb, cores, dbSizeInBytes);
	}

	/**
	 * Returns the next larger tier, or this tier if it is already the largest.
	 */
	public HardwareTier nextBand() {
		// TB512 is the last constant, so this guard keeps ordinal() + 1 inside the array.
		if (this == TB512) {
			return this;
		}
		return ALL_HARDWARE[ordinal() + 1];
	}

	/**
	 * Returns the smallest tier whose database size exceeds the given size.
	 * For database sizes beyond the highest available tier it returns the highest tier.
	 */
	public static HardwareTier fit(long dbSize) {
		for (HardwareTier size : ALL_HARDWARE) {
			// The comparison is strict, so a size equal to a limit moves to the next tier: exactly
			// 1 GiB gives GB2, not GB1.
			if (dbSize < size.dbSizeInBytes) {
				return size;
			}
		}
		return TB512;
	}
}
