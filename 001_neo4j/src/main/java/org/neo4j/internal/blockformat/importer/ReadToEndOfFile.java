/*
 * Never stops a file's reading before its end.
 */
package org.neo4j.internal.blockformat.importer;

final class ReadToEndOfFile implements StoppingStrategy {
    @Override
    public boolean shouldStop(long position) {
        return false;
    }
}
