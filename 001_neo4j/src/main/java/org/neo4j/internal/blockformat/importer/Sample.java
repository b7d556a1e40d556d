/*
 * Immutable counts of sampled entities, properties, property bytes and labels; plus adds them
 * field by field, and empty is its zero, for summing samples.
 */
package org.neo4j.internal.blockformat.importer;

record Sample(long entityCount, long propertyCount, long propertySize, long labelCount) {

    static Sample empty() {
        return new Sample(0, 0, 0, 0);
    }

    Sample plus(Sample other) {
        return new Sample(
                this.entityCount + other.entityCount,
                this.propertyCount + other.propertyCount,
                this.propertySize + other.propertySize,
                this.labelCount + other.labelCount);
    }
}
