/*
 * Stand-in for the host kernel's state of a scan of all nodes shared by cursors that take batches
 * of it.
 */
package org.neo4j.storageengine.api;

public interface AllNodeScan {}
