/*
 * Stand-in for the host kernel's index descriptor: a stored index rule with its id, name, schema,
 * uniqueness, type, provider, owning constraint and capability.
 */
package org.neo4j.internal.schema;

import java.util.Objects;
import java.util.OptionalLong;
import org.neo4j.common.TokenNameLookup;

/**
 * An immutable index rule whose with-methods each return a new descriptor that copies every field
 * and replaces one, so callers must keep the returned value. A null name is rejected at
 * construction. hashCode reads only id, name, schema, uniqueness and type, all of which equals
 * also compares, so equal descriptors always hash alike. toString prints the schema's own string
 * where userDescription resolves it through the token lookup.
 */
public final class IndexDescriptor implements SchemaRule {
    private final long id;
    private final String name;
    private final SchemaDescriptor schema;
    private final boolean unique;
    private final IndexType indexType;
    private final IndexProviderDescriptor indexProvider;
    private final Long owningConstraintId;
    private final IndexCapability capability;

    IndexDescriptor(
            long id,
            String name,
            SchemaDescriptor schema,
            boolean unique,
            IndexType indexType,
            IndexProviderDescriptor indexProvider,
            Long owningConstraintId,
            IndexCapability capability) {
        this.id = id;
        this.name = Objects.requireNonNull(name);
        this.schema = schema;
        this.unique = unique;
        this.indexType = indexType;
        this.indexProvider = indexProvider;
        this.owningConstraintId = owningConstraintId;
        this.capability = capability;
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public SchemaDescriptor schema() {
        return schema;
    }

    public boolean isUnique() {
        return unique;
    }

    public IndexType getIndexType() {
        return indexType;
    }

    public IndexProviderDescriptor getIndexProvider() {
        return indexProvider;
    }

    public OptionalLong getOwningConstraintId() {
        return owningConstraintId == null ? OptionalLong.empty() : OptionalLong.of(owningConstraintId);
    }

    public IndexCapability getCapability() {
        return capability;
    }

    public IndexDescriptor withOwningConstraintId(long owningConstraintId) {
        return new IndexDescriptor(id, name, schema, unique, indexType, indexProvider, owningConstraintId, capability);
    }

    public IndexDescriptor withIndexCapability(IndexCapability capability) {
        return new IndexDescriptor(id, name, schema, unique, indexType, indexProvider, owningConstraintId, capability);
    }

    @Override
    public String userDescription(TokenNameLookup tokenNameLookup) {
        return String.format(
                "Index( id=%d, name='%s', type='%s', schema=%s, indexProvider='%s'%s )",
                id,
                name,
                (unique ? "UNIQUE " : "") + indexType,
                schema.userDescription(tokenNameLookup),
                indexProvider == null ? "none" : indexProvider.name(),
                owningConstraintId == null ? "" : ", owningConstraint=" + owningConstraintId);
    }

    /** Equal when the stored parts are equal; the capability is not stored and not compared. */
    @Override
    public boolean equals(Object o) {
        return o instanceof IndexDescriptor other
                && id == other.id
                && name.equals(other.name)
                && schema.equals(other.schema)
                && unique == other.unique
                && indexType == other.indexType
                && Objects.equals(indexProvider, other.indexProvider)
                && Objects.equals(owningConstraintId, other.owningConstraintId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name, schema, unique, indexType);
    }

    @Override
    public String toString() {
        return "Index( id=" + id + ", name='" + name + "', type='" + (unique ? "UNIQUE " : "") + indexType + "', schema="
                + schema + (owningConstraintId == null ? "" : ", owningConstraint=" + owningConstraintId) + " )";
    }
}
