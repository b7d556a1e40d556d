/*
 * Stand-in for the host kernel's transaction state: the changes a transaction makes, kept until it
 * commits, when a storage engine visits them to make its commands. Changes that cancel out are
 * dropped: a node or relationship created and deleted in the same transaction leaves nothing, and
 * the label and property changes of a deleted entity are forgotten.
 */
package org.neo4j.kernel.impl.api.state;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import org.eclipse.collections.api.factory.primitive.IntLists;
import org.eclipse.collections.api.factory.primitive.IntSets;
import org.eclipse.collections.api.set.primitive.MutableIntSet;
import org.neo4j.internal.kernel.api.exceptions.ConstraintViolationTransactionFailureException;
import org.neo4j.internal.schema.ConstraintDescriptor;
import org.neo4j.internal.schema.IndexDescriptor;
import org.neo4j.storageengine.api.PropertyKeyValue;
import org.neo4j.storageengine.api.StorageProperty;
import org.neo4j.storageengine.api.txstate.ReadableTransactionState;
import org.neo4j.storageengine.api.txstate.RelationshipModifications;
import org.neo4j.storageengine.api.txstate.TxStateVisitor;
import org.neo4j.values.storable.Value;

public class TxState implements ReadableTransactionState {
    private record Token(int id, String name, boolean internal) {}

    private final List<Token> createdLabels = new ArrayList<>();
    private final List<Token> createdPropertyKeys = new ArrayList<>();
    private final List<Token> createdRelationshipTypes = new ArrayList<>();
    private final Map<Long, IndexDescriptor> addedIndexes = new LinkedHashMap<>();
    private final Map<Long, IndexDescriptor> removedIndexes = new LinkedHashMap<>();
    private final Map<Long, ConstraintDescriptor> addedConstraints = new LinkedHashMap<>();
    private final Map<Long, ConstraintDescriptor> removedConstraints = new LinkedHashMap<>();
    private final TreeSet<Long> createdNodes = new TreeSet<>();
    private final TreeSet<Long> deletedNodes = new TreeSet<>();
    private final TreeMap<Long, EntityChanges> nodeChanges = new TreeMap<>();
    private final TreeMap<Long, RelationshipChange> createdRelationships = new TreeMap<>();
    private final TreeMap<Long, RelationshipChange> deletedRelationships = new TreeMap<>();
    private final TreeMap<Long, RelationshipChange> updatedRelationships = new TreeMap<>();

    public void labelDoCreateForName(String name, boolean internal, int id) {
        createdLabels.add(new Token(id, name, internal));
    }

    public void propertyKeyDoCreateForName(String name, boolean internal, int id) {
        createdPropertyKeys.add(new Token(id, name, internal));
    }

    public void relationshipTypeDoCreateForName(String name, boolean internal, int id) {
        createdRelationshipTypes.add(new Token(id, name, internal));
    }

    public void indexDoAdd(IndexDescriptor index) {
        if (removedIndexes.remove(index.getId()) == null) {
            addedIndexes.put(index.getId(), index);
        }
    }

    public void indexDoDrop(IndexDescriptor index) {
        if (addedIndexes.remove(index.getId()) == null) {
            removedIndexes.put(index.getId(), index);
        }
    }

    public void constraintDoAdd(ConstraintDescriptor constraint) {
        if (removedConstraints.remove(constraint.getId()) == null) {
            addedConstraints.put(constraint.getId(), constraint);
        }
    }

    public void constraintDoDrop(ConstraintDescriptor constraint) {
        if (addedConstraints.remove(constraint.getId()) == null) {
            removedConstraints.put(constraint.getId(), constraint);
        }
    }

    public void nodeDoCreate(long nodeId) {
        createdNodes.add(nodeId);
    }

    public void nodeDoDelete(long nodeId) {
        nodeChanges.remove(nodeId);
        if (!createdNodes.remove(nodeId)) {
            deletedNodes.add(nodeId);
        }
    }

    public void nodeDoAddLabel(int labelId, long nodeId) {
        node(nodeId).addLabel(labelId);
    }

    public void nodeDoRemoveLabel(int labelId, long nodeId) {
        node(nodeId).removeLabel(labelId);
    }

    public void nodeDoSetProperty(long nodeId, int propertyKeyId, Value value) {
        node(nodeId).setProperty(propertyKeyId, value);
    }

    public void nodeDoRemoveProperty(long nodeId, int propertyKeyId) {
        node(nodeId).removeProperty(propertyKeyId);
    }

    private EntityChanges node(long nodeId) {
        if (deletedNodes.contains(nodeId)) {
            throw new IllegalStateException("Node " + nodeId + " is deleted in this transaction");
        }
        return nodeChanges.computeIfAbsent(nodeId, id -> new EntityChanges());
    }

    public void relationshipDoCreate(long relationshipId, int typeId, long startNodeId, long endNodeId) {
        createdRelationships.put(
                relationshipId, new RelationshipChange(relationshipId, typeId, startNodeId, endNodeId));
    }

    public void relationshipDoDelete(long relationshipId, int typeId, long startNodeId, long endNodeId) {
        updatedRelationships.remove(relationshipId);
        if (createdRelationships.remove(relationshipId) == null) {
            deletedRelationships.put(
                    relationshipId, new RelationshipChange(relationshipId, typeId, startNodeId, endNodeId));
        }
    }

    public void relationshipDoSetProperty(
            long relationshipId, int typeId, long startNodeId, long endNodeId, int propertyKeyId, Value value) {
        relationship(relationshipId, typeId, startNodeId, endNodeId).changes.setProperty(propertyKeyId, value);
    }

    public void relationshipDoRemoveProperty(
            long relationshipId, int typeId, long startNodeId, long endNodeId, int propertyKeyId) {
        relationship(relationshipId, typeId, startNodeId, endNodeId).changes.removeProperty(propertyKeyId);
    }

    private RelationshipChange relationship(long relationshipId, int typeId, long startNodeId, long endNodeId) {
        if (deletedRelationships.containsKey(relationshipId)) {
            throw new IllegalStateException("Relationship " + relationshipId + " is deleted in this transaction");
        }
        RelationshipChange created = createdRelationships.get(relationshipId);
        return created != null
                ? created
                : updatedRelationships.computeIfAbsent(
                        relationshipId, id -> new RelationshipChange(relationshipId, typeId, startNodeId, endNodeId));
    }

    @Override
    public boolean hasChanges() {
        return !createdLabels.isEmpty()
                || !createdPropertyKeys.isEmpty()
                || !createdRelationshipTypes.isEmpty()
                || !addedIndexes.isEmpty()
                || !removedIndexes.isEmpty()
                || !addedConstraints.isEmpty()
                || !removedConstraints.isEmpty()
                || !createdNodes.isEmpty()
                || !deletedNodes.isEmpty()
                || !nodeChanges.isEmpty()
                || !createdRelationships.isEmpty()
                || !deletedRelationships.isEmpty()
                || !updatedRelationships.isEmpty();
    }

    @Override
    public boolean nodeIsAddedInThisBatch(long nodeId) {
        return createdNodes.contains(nodeId);
    }

    @Override
    public boolean nodeIsDeletedInThisBatch(long nodeId) {
        return deletedNodes.contains(nodeId);
    }

    @Override
    public boolean relationshipIsAddedInThisBatch(long relationshipId) {
        return createdRelationships.containsKey(relationshipId);
    }

    @Override
    public boolean relationshipIsDeletedInThisBatch(long relationshipId) {
        return deletedRelationships.containsKey(relationshipId);
    }

    @Override
    public void accept(TxStateVisitor visitor) throws ConstraintViolationTransactionFailureException {
        createdLabels.forEach(token -> visitor.visitCreatedLabelToken(token.id, token.name, token.internal));
        createdPropertyKeys.forEach(token -> visitor.visitCreatedPropertyKeyToken(token.id, token.name, token.internal));
        createdRelationshipTypes.forEach(
                token -> visitor.visitCreatedRelationshipTypeToken(token.id, token.name, token.internal));
        removedConstraints.values().forEach(visitor::visitRemovedConstraint);
        removedIndexes.values().forEach(visitor::visitRemovedIndex);
        addedIndexes.values().forEach(visitor::visitAddedIndex);
        addedConstraints.values().forEach(visitor::visitAddedConstraint);
        for (long nodeId : createdNodes) {
            visitor.visitCreatedNode(nodeId);
        }
        for (Map.Entry<Long, EntityChanges> entry : nodeChanges.entrySet()) {
            EntityChanges changes = entry.getValue();
            if (!changes.addedLabels.isEmpty() || !changes.removedLabels.isEmpty()) {
                visitor.visitNodeLabelChanges(entry.getKey(), changes.addedLabels, changes.removedLabels);
            }
            if (!changes.setProperties.isEmpty() || !changes.removedProperties.isEmpty()) {
                // Every property set on a node that existed before this transaction is passed here
                // as changed, even a key the node did not have before, because this stub records
                // all sets through the single nodeDoSetProperty. The real TxState is given
                // separate add and change calls, and it reports a property that is new to the node
                // as added.
                boolean created = createdNodes.contains(entry.getKey());
                Iterable<StorageProperty> set = changes.properties();
                visitor.visitNodePropertyChanges(
                        entry.getKey(), created ? set : List.of(), created ? List.of() : set, changes.removedProperties);
            }
        }
        if (!createdRelationships.isEmpty() || !deletedRelationships.isEmpty() || !updatedRelationships.isEmpty()) {
            visitor.visitRelationshipModifications(new Modifications());
        }
        for (long nodeId : deletedNodes) {
            visitor.visitDeletedNode(nodeId);
        }
    }

    /** The label and property changes of one entity. */
    private static final class EntityChanges {
        private final MutableIntSet addedLabels = IntSets.mutable.empty();
        private final MutableIntSet removedLabels = IntSets.mutable.empty();
        private final TreeMap<Integer, Value> setProperties = new TreeMap<>();
        private final MutableIntSet removedProperties = IntSets.mutable.empty();

        void addLabel(int labelId) {
            if (!removedLabels.remove(labelId)) {
                addedLabels.add(labelId);
            }
        }

        void removeLabel(int labelId) {
            if (!addedLabels.remove(labelId)) {
                removedLabels.add(labelId);
            }
        }

        void setProperty(int key, Value value) {
            removedProperties.remove(key);
            setProperties.put(key, value);
        }

        void removeProperty(int key) {
            setProperties.remove(key);
            removedProperties.add(key);
        }

        List<StorageProperty> properties() {
            List<StorageProperty> properties = new ArrayList<>(setProperties.size());
            setProperties.forEach((key, value) -> properties.add(new PropertyKeyValue(key, value)));
            return properties;
        }
    }

    /** A created, deleted or updated relationship with its property changes. */
    private static final class RelationshipChange {
        private final long id;
        private final int type;
        private final long startNode;
        private final long endNode;
        private final EntityChanges changes = new EntityChanges();

        RelationshipChange(long id, int type, long startNode, long endNode) {
            this.id = id;
            this.type = type;
            this.startNode = startNode;
            this.endNode = endNode;
        }
    }

    /** A batch of relationship changes, visited in the order they were added. */
    private record Batch(List<RelationshipChange> relationships, boolean withRemovals)
            implements RelationshipModifications.RelationshipBatch {
        @Override
        public int size() {
            return relationships.size();
        }

        @Override
        public <E extends Exception> void forEach(RelationshipModifications.RelationshipVisitorWithProperties<E> visitor)
                throws E {
            for (RelationshipChange relationship : relationships) {
                visitor.visit(
                        relationship.id,
                        relationship.type,
                        relationship.startNode,
                        relationship.endNode,
                        relationship.changes.properties(),
                        withRemovals ? relationship.changes.removedProperties : IntLists.immutable.empty());
            }
        }
    }

    /** The relationships of one type at one node, by direction as the node sees them. */
    private static final class TypeIds implements RelationshipModifications.NodeRelationshipTypeIds {
        private final int type;
        private final List<RelationshipChange> out = new ArrayList<>();
        private final List<RelationshipChange> in = new ArrayList<>();
        private final List<RelationshipChange> loop = new ArrayList<>();
        private final boolean withRemovals;

        TypeIds(int type, boolean withRemovals) {
            this.type = type;
            this.withRemovals = withRemovals;
        }

        @Override
        public int type() {
            return type;
        }

        @Override
        public RelationshipModifications.RelationshipBatch out() {
            return new Batch(out, withRemovals);
        }

        @Override
        public RelationshipModifications.RelationshipBatch in() {
            return new Batch(in, withRemovals);
        }

        @Override
        public RelationshipModifications.RelationshipBatch loop() {
            return new Batch(loop, withRemovals);
        }
    }

    /** The relationship changes of one node, split per kind of change and per type. */
    private static final class NodeIds implements RelationshipModifications.NodeRelationshipIds {
        private final long nodeId;
        private final TreeMap<Integer, TypeIds> creations = new TreeMap<>();
        private final TreeMap<Integer, TypeIds> deletions = new TreeMap<>();
        private final TreeMap<Integer, TypeIds> updates = new TreeMap<>();

        NodeIds(long nodeId) {
            this.nodeId = nodeId;
        }

        void add(TreeMap<Integer, TypeIds> split, RelationshipChange relationship, boolean withRemovals) {
            TypeIds typeIds = split.computeIfAbsent(relationship.type, type -> new TypeIds(type, withRemovals));
            if (relationship.startNode == relationship.endNode) {
                typeIds.loop.add(relationship);
            } else if (relationship.startNode == nodeId) {
                typeIds.out.add(relationship);
            } else {
                typeIds.in.add(relationship);
            }
        }

        @Override
        public long nodeId() {
            return nodeId;
        }

        @Override
        public boolean hasCreations() {
            return !creations.isEmpty();
        }

        @Override
        public boolean hasDeletions() {
            return !deletions.isEmpty();
        }

        @Override
        public boolean hasUpdates() {
            return !updates.isEmpty();
        }

        @Override
        public void forEachCreationSplitInterruptible(RelationshipModifications.InterruptibleTypeIdsVisitor visitor) {
            visit(creations, visitor);
        }

        @Override
        public void forEachDeletionSplitInterruptible(RelationshipModifications.InterruptibleTypeIdsVisitor visitor) {
            visit(deletions, visitor);
        }

        @Override
        public void forEachUpdateSplitInterruptible(RelationshipModifications.InterruptibleTypeIdsVisitor visitor) {
            visit(updates, visitor);
        }

        private static void visit(
                TreeMap<Integer, TypeIds> split, RelationshipModifications.InterruptibleTypeIdsVisitor visitor) {
            for (TypeIds typeIds : split.values()) {
                if (visitor.test(typeIds)) {
                    return;
                }
            }
        }
    }

    /** The relationship changes of this transaction as the engine sees them. */
    private final class Modifications implements RelationshipModifications {
        @Override
        public RelationshipBatch creations() {
            return new Batch(List.copyOf(createdRelationships.values()), false);
        }

        @Override
        public RelationshipBatch deletions() {
            return new Batch(List.copyOf(deletedRelationships.values()), false);
        }

        @Override
        public RelationshipBatch updates() {
            return new Batch(List.copyOf(updatedRelationships.values()), true);
        }

        @Override
        public void forEachSplit(IdsVisitor visitor) {
            TreeMap<Long, NodeIds> nodes = new TreeMap<>();
            split(nodes, createdRelationships, true, false);
            split(nodes, deletedRelationships, false, false);
            split(nodes, updatedRelationships, false, true);
            nodes.values().forEach(visitor::accept);
        }

        private static void split(
                TreeMap<Long, NodeIds> nodes,
                TreeMap<Long, RelationshipChange> relationships,
                boolean creations,
                boolean updates) {
            for (RelationshipChange relationship : relationships.values()) {
                for (long nodeId : relationship.startNode == relationship.endNode
                        ? new long[] {relationship.startNode}
                        : new long[] {relationship.startNode, relationship.endNode}) {
                    NodeIds node = nodes.computeIfAbsent(nodeId, NodeIds::new);
                    node.add(creations ? node.creations : updates ? node.updates : node.deletions, relationship, updates);
                }
            }
        }
    }
}
