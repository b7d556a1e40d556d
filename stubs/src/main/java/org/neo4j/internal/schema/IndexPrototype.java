/*
 * Stand-in for the host kernel's index prototype: an index definition without an id, which
 * materialise turns into an index descriptor.
 */
package org.neo4j.internal.schema;

import java.util.Objects;
import java.util.Optional;

public final class IndexPrototype {
    private final SchemaDescriptor schema;
    private final boolean unique;
    private final IndexType indexType;
    private final IndexProviderDescriptor indexProvider;
    private final String name;

    private IndexPrototype(
            SchemaDescriptor schema, boolean unique, IndexType indexType, IndexProviderDescriptor indexProvider, String name) {
        this.schema = Objects.requireNonNull(schema);
        this.unique = unique;
        this.indexType = indexType;
        this.indexProvider = indexProvider;
        this.name = name;
    }

    public static IndexPrototype forSchema(SchemaDescriptor schema) {
        // The provider is left null in this stub, whereas the kernel's prototype starts with its
        // undecided provider descriptor.
        return new IndexPrototype(schema, false, IndexType.RANGE, null, null);
    }

    public static IndexPrototype uniqueForSchema(SchemaDescriptor schema) {
        return new IndexPrototype(schema, true, IndexType.RANGE, null, null);
    }

    public IndexPrototype withName(String name) {
        return new IndexPrototype(schema, unique, indexType, indexProvider, name);
    }

    public IndexPrototype withIndexType(IndexType indexType) {
        return new IndexPrototype(schema, unique, indexType, indexProvider, name);
    }

    public IndexPrototype withIndexProvider(IndexProviderDescriptor indexProvider) {
        return new IndexPrototype(schema, unique, indexType, indexProvider, name);
    }

    public SchemaDescriptor schema() {
        return schema;
    }

    public boolean isUnique() {
        return unique;
    }

    public IndexType getIndexType() {
        return indexType;
    }

    public Optional<String> getName() {
        return Optional.ofNullable(name);
    }

    /** The index descriptor of this prototype with the given id; it must have a name by now. */
    public IndexDescriptor materialise(long id) {
        if (name == null) {
            throw new IllegalStateException("Index prototype must have a name before it is materialised: " + this);
        }
        return new IndexDescriptor(
                id, name, schema, unique, indexType, indexProvider, null, IndexCapability.NO_CAPABILITY);
    }

    @Override
    public String toString() {
        return "IndexPrototype[" + (name == null ? "unnamed" : name) + ", " + indexType + (unique ? ", unique" : "")
                + ", " + schema + "]";
    }
}
