/*
 * Stand-in for the host kernel's schema monitor of one import worker: checks batches of entities
 * against the constraints of the schema before they are written (a false result means the entity
 * violates one and is reported to the violation visitor), and receives the value index updates of
 * what is written, which it keeps for its SchemaMonitors to validate and write to the indexes.
 * NO_MONITOR accepts everything and keeps nothing.
 */
package org.neo4j.internal.batchimport;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

import org.eclipse.collections.api.factory.primitive.IntObjectMaps;
import org.eclipse.collections.api.factory.primitive.IntSets;
import org.eclipse.collections.api.map.primitive.IntObjectMap;
import org.eclipse.collections.api.map.primitive.MutableIntObjectMap;
import org.eclipse.collections.api.set.primitive.IntSet;
import org.neo4j.batchimport.api.input.ApplicationMode;
import org.neo4j.internal.schema.IndexDescriptor;
import org.neo4j.storageengine.api.IndexEntryUpdate;
import org.neo4j.storageengine.api.IndexUpdatesListener;
import org.neo4j.storageengine.api.StorageProperty;
import org.neo4j.values.storable.Value;

public interface SchemaMonitor extends IndexUpdatesListener {
    SchemaMonitor NO_MONITOR = new SchemaMonitor() {
        @Override
        public boolean[] handle(
                Entity[] entities,
                ExistingPropertyKeysLookup lookup,
                ViolationVisitor violationVisitor,
                UniquenessUpdatesListener uniquenessUpdatesListener) {
            boolean[] result = new boolean[entities.length];
            for (int i = 0; i < entities.length; i++) {
                result[i] = entities[i] != null;
            }
            return result;
        }

        @Override
        public void indexUpdate(IndexEntryUpdate update) {}

        @Override
        public void applyAsync() {}

        @Override
        public void close() {}
    };

    /** Existing nodes have no property keys. */
    ExistingPropertyKeysLookup NO_EXISTING_PROPERTY_KEYS_LOOKUP = (entityId, keys) -> IntSets.immutable.empty();

    UniquenessUpdatesListener EMPTY_UNIQUENESS_UPDATES_LISTENER = (entity, index, values) -> {};

    /** One flag per entity, true where it passes every check; null entries do not pass. */
    boolean[] handle(
            Entity[] entities,
            ExistingPropertyKeysLookup lookup,
            ViolationVisitor violationVisitor,
            UniquenessUpdatesListener uniquenessUpdatesListener);

    default boolean handle(
            Entity entity,
            ExistingPropertyKeysLookup lookup,
            ViolationVisitor violationVisitor,
            UniquenessUpdatesListener uniquenessUpdatesListener) {
        return handle(new Entity[] {entity}, lookup, violationVisitor, uniquenessUpdatesListener)[0];
    }

    @Override
    void close() throws IOException;

    @FunctionalInterface
    interface ViolationVisitor {
        void visit(Entity entity, String constraintDescription);
    }

    /** The property keys among the given ones that an existing entity has. */
    @FunctionalInterface
    interface ExistingPropertyKeysLookup {
        IntSet lookupPropertyKeys(long entityId, IntSet propertyKeys);
    }

    /** Told the values that an accepted entity gives an index of a uniqueness constraint. */
    @FunctionalInterface
    interface UniquenessUpdatesListener {
        void onUpdate(Entity entity, IndexDescriptor index, Value[] values);
    }

    /** An entity as the importer is about to write it: its tokens and properties before and after. */
    class Entity {
        public final Object inputId;
        public long entityId;
        public final List<StorageProperty> properties;
        public final List<StorageProperty> identifyingProperties;
        public final ByteBuffer encodedProperties;
        public final boolean encodedPropertiesOffloaded;
        public final IntSet removedProperties;
        public final IntSet existingEntityTokens;
        public final IntSet entityTokens;
        public final IntSet removedEntityTokens;
        /** Property keys that type constraints will give default values. */
        public final IntSet defaultedPropertyKeys;
        public final ApplicationMode mode;
        public final String sourceDescription;
        public final long lineNumber;

        public Entity(
                Object inputId,
                long entityId,
                List<StorageProperty> properties,
                List<StorageProperty> identifyingProperties,
                ByteBuffer encodedProperties,
                boolean encodedPropertiesOffloaded,
                IntSet removedProperties,
                IntSet existingEntityTokens,
                IntSet entityTokens,
                IntSet removedEntityTokens,
                IntSet defaultedPropertyKeys,
                ApplicationMode mode,
                String sourceDescription,
                long lineNumber) {
            this.inputId = inputId;
            this.entityId = entityId;
            this.properties = properties;
            this.identifyingProperties = identifyingProperties;
            this.encodedProperties = encodedProperties;
            this.encodedPropertiesOffloaded = encodedPropertiesOffloaded;
            this.removedProperties = removedProperties;
            this.existingEntityTokens = existingEntityTokens;
            this.entityTokens = entityTokens;
            this.removedEntityTokens = removedEntityTokens;
            this.defaultedPropertyKeys = defaultedPropertyKeys;
            this.mode = mode;
            this.sourceDescription = sourceDescription;
            this.lineNumber = lineNumber;
        }

        /** The values of the properties set, by key. */
        public IntObjectMap<Value> propertiesMap() {
            MutableIntObjectMap<Value> map = IntObjectMaps.mutable.empty();
            properties.forEach(property -> map.put(property.propertyKeyId(), property.value()));
            return map;
        }
    }

    /** A relationship as the importer is about to write it; its one entity token is its type. */
    class Relationship extends Entity {
        public final long startNodeId;
        public final long endNodeId;
        public final Object startId;
        public final Object endId;

        public Relationship(
                long entityId,
                List<StorageProperty> properties,
                List<StorageProperty> identifyingProperties,
                ByteBuffer encodedProperties,
                boolean encodedPropertiesOffloaded,
                IntSet removedProperties,
                IntSet existingEntityTokens,
                IntSet entityTokens,
                IntSet removedEntityTokens,
                IntSet defaultedPropertyKeys,
                ApplicationMode mode,
                long startNodeId,
                long endNodeId,
                Object startId,
                Object endId,
                String sourceDescription,
                long lineNumber) {
            super(
                    null,
                    entityId,
                    properties,
                    identifyingProperties,
                    encodedProperties,
                    encodedPropertiesOffloaded,
                    removedProperties,
                    existingEntityTokens,
                    entityTokens,
                    removedEntityTokens,
                    defaultedPropertyKeys,
                    mode,
                    sourceDescription,
                    lineNumber);
            this.startNodeId = startNodeId;
            this.endNodeId = endNodeId;
            this.startId = startId;
            this.endId = endId;
        }

        public int relationshipType() {
            return entityTokens.intIterator().next();
        }

        public Relationship newWithEntityId(long entityId) {
            return new Relationship(
                    entityId,
                    properties,
                    identifyingProperties,
                    encodedProperties,
                    encodedPropertiesOffloaded,
                    removedProperties,
                    existingEntityTokens,
                    entityTokens,
                    removedEntityTokens,
                    defaultedPropertyKeys,
                    mode,
                    startNodeId,
                    endNodeId,
                    startId,
                    endId,
                    sourceDescription,
                    lineNumber);
        }
    }
}
