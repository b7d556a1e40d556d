/*
 * Stand-in for the host kernel's index sampling settings; the stand-in indexes are not sampled.
 */
package org.neo4j.kernel.impl.api.index;

import org.neo4j.configuration.Config;

public class IndexSamplingConfig {
    public IndexSamplingConfig(Config config) {}
}
