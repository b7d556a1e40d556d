/*
 * Stand-in for the host kernel's factory of the page cache's flush buffers; the stand-in's page
 * cache writes its pages without extra buffers, so this only carries its settings.
 */
package org.neo4j.configuration.pagecache;

import org.neo4j.configuration.Config;
import org.neo4j.memory.MemoryTracker;

public class ConfigurableIOBufferFactory {
    public ConfigurableIOBufferFactory(Config config, MemoryTracker memoryTracker) {}
}
