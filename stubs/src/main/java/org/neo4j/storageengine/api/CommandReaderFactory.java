/*
 * Stand-in for the host kernel's factory of command readers, one per kernel version.
 */
package org.neo4j.storageengine.api;

import org.neo4j.kernel.KernelVersion;

public interface CommandReaderFactory {
    CommandReader get(KernelVersion kernelVersion);
}
