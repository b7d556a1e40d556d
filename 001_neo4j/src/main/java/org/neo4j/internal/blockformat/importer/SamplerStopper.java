/*
 * Stops the reading of a sampled file once the rows read span the sample size.
 */
package org.neo4j.internal.blockformat.importer;

import org.neo4j.io.ByteUnit;

final class SamplerStopper implements StoppingStrategy {
    static final long SAMPLE_SIZE = ByteUnit.mebiBytes(1);

    @Override
    public boolean shouldStop(long position) {
        return position >= SAMPLE_SIZE;
    }
}
