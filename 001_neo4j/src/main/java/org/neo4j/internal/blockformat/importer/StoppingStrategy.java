/*
 * Decides, before each row of a file, whether reading stops there; position is the row's byte
 * position in the file.
 */
package org.neo4j.internal.blockformat.importer;

@FunctionalInterface
interface StoppingStrategy {
    boolean shouldStop(long position);
}
