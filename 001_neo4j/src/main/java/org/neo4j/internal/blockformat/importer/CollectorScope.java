/*
 * Passed to CollectorFactory.of; only PROPERTIES_ONLY diverts id-column problems away from the
 * real collector.
 */
package org.neo4j.internal.blockformat.importer;

/**
 * Specifies which collectors use the real collector: all of them, or only the property collector.
 */
public enum CollectorScope {
    ANY,
    PROPERTIES_ONLY
}
