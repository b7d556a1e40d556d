/*
 * Stand-in for the host kernel's cache of a database's current kernel version and log format,
 * which upgrade commands move forward as they apply.
 */
package org.neo4j.kernel.database;

import org.neo4j.kernel.KernelVersion;
import org.neo4j.kernel.KernelVersionProvider;
import org.neo4j.wal.entry.LogFormat;

public class MetadataCache implements KernelVersionProvider {
    private volatile KernelVersion kernelVersion;
    private volatile LogFormat currentLogFormat;

    public MetadataCache(KernelVersion kernelVersion) {
        this.kernelVersion = kernelVersion;
        this.currentLogFormat = LogFormat.fromKernelVersion(kernelVersion);
    }

    @Override
    public KernelVersion kernelVersion() {
        return kernelVersion;
    }

    public void setKernelVersion(KernelVersion kernelVersion) {
        this.kernelVersion = kernelVersion;
    }

    public LogFormat getCurrentLogFormat() {
        return currentLogFormat;
    }

    public void setCurrentLogFormat(LogFormat logFormat) {
        this.currentLogFormat = logFormat;
    }
}
