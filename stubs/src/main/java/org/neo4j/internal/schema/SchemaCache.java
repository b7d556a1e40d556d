/*
 * Stand-in for the host kernel's schema cache: holds the schema rules by id and answers which
 * indexes and constraints apply to which tokens, names and schemas. Indexes get their
 * configuration completed as they are added.
 */
package org.neo4j.internal.schema;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListMap;
import org.eclipse.collections.api.factory.primitive.IntSets;
import org.eclipse.collections.api.set.primitive.IntSet;
import org.eclipse.collections.api.set.primitive.MutableIntSet;
import org.neo4j.common.EntityType;
import org.neo4j.internal.schema.constraints.TypeConstraintDescriptor;
import org.neo4j.storageengine.api.ConstraintRuleAccessor;

public class SchemaCache {
    private final ConstraintRuleAccessor constraintRuleAccessor;
    private final IndexConfigCompleter indexConfigCompleter;
    private final StorageEngineIndexingBehaviour indexingBehaviour;
    private final Map<Long, IndexDescriptor> indexes = new ConcurrentSkipListMap<>();
    private final Map<Long, ConstraintDescriptor> constraints = new ConcurrentSkipListMap<>();

    public SchemaCache(
            ConstraintRuleAccessor constraintRuleAccessor,
            IndexConfigCompleter indexConfigCompleter,
            StorageEngineIndexingBehaviour indexingBehaviour) {
        this.constraintRuleAccessor = constraintRuleAccessor;
        this.indexConfigCompleter = indexConfigCompleter;
        this.indexingBehaviour = indexingBehaviour;
    }

    /** Replaces the held rules with these. */
    public synchronized void load(Iterable<? extends SchemaRule> rules) {
        indexes.clear();
        constraints.clear();
        for (SchemaRule rule : rules) {
            addSchemaRule(rule);
        }
    }

    /** Adds the rule, or replaces the rule with the same id. */
    public synchronized void addSchemaRule(SchemaRule rule) {
        if (rule instanceof IndexDescriptor index) {
            indexes.put(index.getId(), indexConfigCompleter.completeConfiguration(index, indexingBehaviour));
        } else if (rule instanceof ConstraintDescriptor constraint) {
            constraints.put(constraint.getId(), constraintRuleAccessor.readConstraint(constraint));
        } else {
            throw new IllegalArgumentException("Not an index or constraint rule: " + rule);
        }
    }

    public synchronized void removeSchemaRule(SchemaRule rule) {
        indexes.remove(rule.getId());
        constraints.remove(rule.getId());
    }

    public Iterable<IndexDescriptor> indexes() {
        return List.copyOf(indexes.values());
    }

    public Iterable<ConstraintDescriptor> constraints() {
        return List.copyOf(constraints.values());
    }

    public IndexDescriptor getIndex(long id) {
        return indexes.get(id);
    }

    public IndexDescriptor indexForName(String name) {
        for (IndexDescriptor index : indexes.values()) {
            if (index.getName().equals(name)) {
                return index;
            }
        }
        return null;
    }

    public ConstraintDescriptor constraintForName(String name) {
        for (ConstraintDescriptor constraint : constraints.values()) {
            if (name.equals(constraint.getName())) {
                return constraint;
            }
        }
        return null;
    }

    public Iterator<IndexDescriptor> indexesForSchema(SchemaDescriptor schema) {
        List<IndexDescriptor> found = new ArrayList<>();
        for (IndexDescriptor index : indexes.values()) {
            if (index.schema().equals(schema)) {
                found.add(index);
            }
        }
        return found.iterator();
    }

    /** The index of this schema and type, or null when there is none. */
    public IndexDescriptor indexForSchemaAndType(SchemaDescriptor schema, IndexType type) {
        for (IndexDescriptor index : indexes.values()) {
            if (index.schema().equals(schema) && index.getIndexType() == type) {
                return index;
            }
        }
        return null;
    }

    /** The value indexes (not token lookups) of relationships of this type. */
    public Iterator<IndexDescriptor> indexesForRelationshipType(int relationshipTypeId) {
        List<IndexDescriptor> found = new ArrayList<>();
        int[] types = {relationshipTypeId};
        for (IndexDescriptor index : indexes.values()) {
            if (isValueIndex(index, EntityType.RELATIONSHIP) && index.schema().isAffected(types)) {
                found.add(index);
            }
        }
        return found.iterator();
    }

    /**
     * The value indexes that an entity's change may touch: every one on a token that the entity
     * gained or lost, and every one on a token it kept that covers a changed property. The changed
     * property keys must be sorted. When the property list is complete it holds all of the
     * entity's properties, which selects the same indexes.
     */
    public Set<IndexDescriptor> getValueIndexesRelatedTo(
            int[] changedEntityTokens,
            int[] unchangedEntityTokens,
            int[] sortedChangedPropertyKeys,
            boolean propertyListIsComplete,
            EntityType entityType) {
        Set<IndexDescriptor> related = new LinkedHashSet<>();
        for (IndexDescriptor index : indexes.values()) {
            if (!isValueIndex(index, entityType)) {
                continue;
            }
            SchemaDescriptor schema = index.schema();
            if (schema.isAffected(changedEntityTokens)
                    || (schema.isAffected(unchangedEntityTokens)
                            && coversAny(schema.getPropertyIds(), sortedChangedPropertyKeys))) {
                related.add(index);
            }
        }
        return related;
    }

    private static boolean isValueIndex(IndexDescriptor index, EntityType entityType) {
        return index.getIndexType() != IndexType.LOOKUP && index.schema().entityType() == entityType;
    }

    private static boolean coversAny(int[] propertyKeys, int[] sortedKeys) {
        for (int key : propertyKeys) {
            if (Arrays.binarySearch(sortedKeys, key) >= 0) {
                return true;
            }
        }
        return false;
    }

    public Iterator<ConstraintDescriptor> constraintsForLabel(int labelId) {
        return constraintsFor(EntityType.NODE, labelId).iterator();
    }

    public Iterator<ConstraintDescriptor> constraintsForRelationshipType(int relationshipTypeId) {
        return constraintsFor(EntityType.RELATIONSHIP, relationshipTypeId).iterator();
    }

    private List<ConstraintDescriptor> constraintsFor(EntityType entityType, int token) {
        List<ConstraintDescriptor> found = new ArrayList<>();
        int[] tokens = {token};
        for (ConstraintDescriptor constraint : constraints.values()) {
            if (constraint.schema().entityType() == entityType && constraint.schema().isAffected(tokens)) {
                found.add(constraint);
            }
        }
        return found;
    }

    /** The property type constraints with a default value on this label or relationship type. */
    public Collection<TypeConstraintDescriptor> typeConstraintsWithDefaultValue(int entityToken, EntityType entityType) {
        List<TypeConstraintDescriptor> found = new ArrayList<>();
        for (ConstraintDescriptor constraint : constraintsFor(entityType, entityToken)) {
            if (constraint.isPropertyTypeConstraint()
                    && constraint.asPropertyTypeConstraint().defaultValue().isPresent()) {
                found.add(constraint.asPropertyTypeConstraint());
            }
        }
        return found;
    }

    /** The labels or relationship types that have a property type constraint with a default value. */
    public IntSet typeConstraintsWithDefaultValueEntityTokens(EntityType entityType) {
        MutableIntSet tokens = IntSets.mutable.empty();
        for (ConstraintDescriptor constraint : constraints.values()) {
            if (constraint.schema().entityType() == entityType
                    && constraint.isPropertyTypeConstraint()
                    && constraint.asPropertyTypeConstraint().defaultValue().isPresent()) {
                tokens.addAll(constraint.schema().getEntityTokenIds());
            }
        }
        return tokens;
    }
}
