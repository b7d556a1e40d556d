/*
 * Stand-in for the host kernel's completer of index configuration: gives an index descriptor what
 * its index provider knows about it (such as its capability) before the schema cache holds it.
 */
package org.neo4j.internal.schema;

@FunctionalInterface
public interface IndexConfigCompleter {
    IndexDescriptor completeConfiguration(IndexDescriptor index, StorageEngineIndexingBehaviour indexingBehaviour);
}
