/*
 * Stand-in for the host kernel's provider of the kernel version a database runs at.
 */
package org.neo4j.kernel;

public interface KernelVersionProvider {
    KernelVersion kernelVersion();
}
