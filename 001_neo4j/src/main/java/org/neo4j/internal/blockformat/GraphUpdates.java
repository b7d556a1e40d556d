/*
 * Turns a transaction's changes into block commands. During the transaction the host reserves the
 * ids of new nodes and relationships here; at commit it walks its transaction state over this
 * visitor and then extracts the commands: the token and schema commands, then per touched node
 * (ascending id) a NodeCommand built by a MutableNode and a RelationshipsCommand built by a
 * MutableRelationships, then the counts. Each relationship change is tracked at both its nodes
 * through one shared Relationship. The SerializationContext carries what the builders share:
 * stores, cursors, scratch buffers and the serialization of the kernel version being written.
 * VersionCustomizations tells which value types and record features that version may use.
 */
package org.neo4j.internal.blockformat;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.eclipse.collections.api.IntIterable;
import org.eclipse.collections.api.factory.primitive.IntSets;
import org.eclipse.collections.api.map.primitive.MutableLongObjectMap;
import org.eclipse.collections.api.set.primitive.IntSet;
import org.eclipse.collections.api.set.primitive.MutableIntSet;
import org.eclipse.collections.impl.map.mutable.primitive.LongObjectHashMap;
import org.neo4j.counts.CountsVisitor;
import org.neo4j.internal.id.IdSequenceProvider;
import org.neo4j.internal.kernel.api.exceptions.ConstraintViolationTransactionFailureException;
import org.neo4j.internal.schema.ConstraintDescriptor;
import org.neo4j.internal.schema.IndexDescriptor;
import org.neo4j.internal.schema.SchemaRule;
import org.neo4j.io.pagecache.context.CursorContext;
import org.neo4j.lock.LockTracer;
import org.neo4j.lock.ResourceLocker;
import org.neo4j.memory.MemoryTracker;
import org.neo4j.storageengine.api.CountsDelta;
import org.neo4j.storageengine.api.RelationshipSelection;
import org.neo4j.storageengine.api.StorageProperty;
import org.neo4j.storageengine.api.cursor.StoreCursors;
import org.neo4j.storageengine.api.txstate.RelationshipModifications;
import org.neo4j.storageengine.api.txstate.TxStateVisitor;
import org.neo4j.storageengine.util.EagerDegrees;
import org.neo4j.token.api.NamedToken;

public final class GraphUpdates implements TxStateVisitor {
    public interface VersionCustomizations {
        /**
         * Every feature on, for the newest format.
         */
        VersionCustomizations SUPPORT_EVERYTHING = new VersionCustomizations() {
            @Override
            public boolean supportsRelationshipPropertiesDataOffload() {
                return true;
            }

            @Override
            public boolean supportsIdenticalPropertyValueTracking() {
                return true;
            }

            @Override
            public boolean supportsUUIDValueType() {
                return true;
            }

            @Override
            public boolean supportsVectorArrayValueType() {
                return true;
            }

            @Override
            public boolean supportsFloat16VectorValueType() {
                return true;
            }
        };

        boolean supportsRelationshipPropertiesDataOffload();

        boolean supportsIdenticalPropertyValueTracking();

        boolean supportsUUIDValueType();

        boolean supportsVectorArrayValueType();

        boolean supportsFloat16VectorValueType();
    }

    /**
     * What the command builders of one thread share. The scratch buffers, the reader of the
     * stored relationship records and the relationship Updater are reused by every node, so one
     * serialize call must end before the next starts. Closing releases the Updater's dense cursor
     * and the reused value buffer.
     */
    public static final class SerializationContext implements AutoCloseable {
        private final BlockCommandSerialization serialization;
        private final BlockFormatVersion version;
        private final Stores stores;
        private final Tombstones tombstones;
        private final CommitSerializationBuffers commitSerializationBuffers;
        private final StoreCursors storeCursors;
        private final CursorContext cursorContext;
        private final MemoryTracker memoryTracker;
        private final IdSequenceProvider idSequenceProvider;
        private final boolean multiversion;
        private final NodeRelsFormat.Reader nodeRelsReader;
        private final TrackedReusableBlockByteBuffer reusedBuffer;
        private MutableRelationships.Updater updater;

        private SerializationContext(
                BlockCommandSerialization serialization,
                BlockFormatVersion version,
                Stores stores,
                Tombstones tombstones,
                CommitSerializationBuffers commitSerializationBuffers,
                StoreCursors storeCursors,
                CursorContext cursorContext,
                MemoryTracker memoryTracker,
                IdSequenceProvider idSequenceProvider,
                boolean multiversion) {
            this.serialization = serialization;
            this.version = version;
            this.stores = stores;
            this.tombstones = tombstones;
            this.commitSerializationBuffers = commitSerializationBuffers;
            this.storeCursors = storeCursors;
            this.cursorContext = cursorContext;
            this.memoryTracker = memoryTracker;
            this.idSequenceProvider = idSequenceProvider;
            this.multiversion = multiversion;
            this.nodeRelsReader = NodeRelsFormat.reader(stores.recordSizes);
            this.reusedBuffer = new TrackedReusableBlockByteBuffer(memoryTracker);
        }

        public BlockCommandSerialization serialization() {
            return serialization;
        }

        /**
         * The record format version that new and rewritten records get.
         */
        public BlockFormatVersion version() {
            return version;
        }

        public Stores stores() {
            return stores;
        }

        public Tombstones tombstones() {
            return tombstones;
        }

        public CommitSerializationBuffers commitSerializationBuffers() {
            return commitSerializationBuffers;
        }

        public StoreCursors storeCursors() {
            return storeCursors;
        }

        public CursorContext cursorContext() {
            return cursorContext;
        }

        public MemoryTracker memoryTracker() {
            return memoryTracker;
        }

        public IdSequenceProvider idSequenceProvider() {
            return idSequenceProvider;
        }

        /**
         * Whether commands keep before images of the records, for stores that undo transactions.
         */
        public boolean multiversion() {
            return multiversion;
        }

        /**
         * No index commands are made: the node and relationship commands carry the before state
         * that the applier derives index updates from.
         */
        public boolean useIndexCommands() {
            return false;
        }

        NodeRelsFormat.Reader nodeRelsReader() {
            return nodeRelsReader;
        }

        TrackedReusableBlockByteBuffer reusedBuffer() {
            return reusedBuffer;
        }

        MutableRelationships.Updater updater() {
            if (updater == null) {
                updater = new MutableRelationships.Updater(stores, memoryTracker);
            }
            return updater;
        }

        @Override
        public void close() {
            try (reusedBuffer;
                    var relationshipsUpdater = updater) {
                updater = null;
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    public static SerializationContext serializationContext(
            BlockCommandSerialization serialization,
            BlockFormatVersion version,
            Stores stores,
            Tombstones tombstones,
            CommitSerializationBuffers commitSerializationBuffers,
            StoreCursors storeCursors,
            CursorContext cursorContext,
            MemoryTracker memoryTracker,
            IdSequenceProvider idSequenceProvider,
            boolean multiversion) {
        return new SerializationContext(
                serialization,
                version,
                stores,
                tombstones,
                commitSerializationBuffers,
                storeCursors,
                cursorContext,
                memoryTracker,
                idSequenceProvider,
                multiversion);
    }

    private enum State {
        /**
         * Only relationships of the node changed.
         */
        TOUCHED,
        CREATED,
        UPDATED,
        DELETED
    }

    private static final class NodeChanges {
        State state = State.TOUCHED;
        IntSet addedLabels;
        IntSet removedLabels;
        List<StorageProperty> addedProperties;
        IntIterable removedProperties;
        MutableRelationships relationships;
    }

    private final SerializationContext context;
    private final ResourceLocker locks;
    private final LockTracer lockTracer;
    private final RelationshipIdGenerator relationshipIdGenerator;
    private final RelationshipIdCache relationshipIdCache;
    private final MutableLongObjectMap<NodeChanges> nodes = new LongObjectHashMap<>();
    private final List<BlockCommand> tokenAndSchemaCommands = new ArrayList<>();
    private final CountsDelta counts = new CountsDelta();
    private final List<RelationshipCountChange> relationshipCountChanges = new ArrayList<>();
    private BlockNodeCursor nodeCursor;

    /**
     * The changes of one transaction. The locks guard the local relationship ids that
     * reserveRelationship takes from the nodes.
     */
    public GraphUpdates(SerializationContext context, ResourceLocker locks, LockTracer lockTracer) {
        this.context = context;
        this.locks = locks;
        this.lockTracer = lockTracer;
        this.relationshipIdGenerator = new RelationshipIdGenerator(context.stores().relationshipIdMapStore);
        this.relationshipIdCache = new RelationshipIdCache(
                context.stores(), CursorAccessPatternTracer.NO_TRACING, context.tombstones(), context.memoryTracker());
        relationshipIdCache.initialize(context.cursorContext(), context.storeCursors());
    }

    /**
     * A new node id from the X1 store.
     */
    public long reserveNode() {
        return context.idSequenceProvider()
                .getIdSequence(BlockStoreIdType.X1)
                .nextId(context.cursorContext());
    }

    /**
     * A new relationship id: a local id of one of the nodes where that node has one free, else a
     * mapped id.
     */
    public long reserveRelationship(
            long sourceNode, long targetNode, int type, boolean sourceNodeAddedInTx, boolean targetNodeAddedInTx) {
        return relationshipIdGenerator.reserveId(
                sourceNode,
                targetNode,
                type,
                locks,
                lockTracer,
                relationshipIdCache,
                sourceNodeAddedInTx,
                targetNodeAddedInTx,
                context.cursorContext());
    }

    private NodeChanges node(long nodeId) {
        return nodes.getIfAbsentPut(nodeId, NodeChanges::new);
    }

    @Override
    public void visitCreatedLabelToken(int id, String name, boolean internal) {
        tokenAndSchemaCommands.add(BlockCommand.LabelToken.create(
                context.serialization(), new NamedToken(name, id, internal), context.memoryTracker()));
    }

    @Override
    public void visitCreatedPropertyKeyToken(int id, String name, boolean internal) {
        tokenAndSchemaCommands.add(BlockCommand.PropertyKeyToken.create(
                context.serialization(), new NamedToken(name, id, internal), context.memoryTracker()));
    }

    @Override
    public void visitCreatedRelationshipTypeToken(int id, String name, boolean internal) {
        tokenAndSchemaCommands.add(BlockCommand.RelationshipTypeToken.create(
                context.serialization(), new NamedToken(name, id, internal), context.memoryTracker()));
    }

    @Override
    public void visitAddedIndex(IndexDescriptor index) {
        schemaRule(index, BlockCommand.Mode.CREATE);
    }

    @Override
    public void visitRemovedIndex(IndexDescriptor index) {
        schemaRule(index, BlockCommand.Mode.DELETE);
    }

    @Override
    public void visitAddedConstraint(ConstraintDescriptor constraint) {
        schemaRule(constraint, BlockCommand.Mode.CREATE);
    }

    @Override
    public void visitRemovedConstraint(ConstraintDescriptor constraint) {
        schemaRule(constraint, BlockCommand.Mode.DELETE);
    }

    private void schemaRule(SchemaRule rule, BlockCommand.Mode mode) {
        tokenAndSchemaCommands.add(BlockCommand.Schema.createWithoutValidation(
                context.serialization(), rule, mode, context.memoryTracker()));
    }

    @Override
    public void visitCreatedNode(long id) {
        node(id).state = State.CREATED;
    }

    /**
     * The node goes with its labels and properties; its relationships must all be deleted in the
     * same transaction, or extractCommands refuses it.
     */
    @Override
    public void visitDeletedNode(long id) {
        NodeChanges node = node(id);
        node.state = State.DELETED;
        if (node.relationships != null) {
            node.relationships.deleted();
        }
    }

    @Override
    public void visitNodeLabelChanges(long id, IntSet added, IntSet removed) {
        NodeChanges node = updated(id);
        node.addedLabels = added;
        node.removedLabels = removed;
    }

    @Override
    public void visitNodePropertyChanges(
            long id, Iterable<StorageProperty> added, Iterable<StorageProperty> changed, IntIterable removed) {
        NodeChanges node = updated(id);
        node.addedProperties = new ArrayList<>();
        added.forEach(node.addedProperties::add);
        changed.forEach(node.addedProperties::add);
        node.removedProperties = removed;
    }

    private NodeChanges updated(long nodeId) {
        NodeChanges node = node(nodeId);
        if (node.state == State.TOUCHED) {
            node.state = State.UPDATED;
        }
        return node;
    }

    /**
     * Each relationship change becomes one Relationship that both its nodes track, so that its
     * properties are merged once. Created and deleted relationships move the relationship counts.
     */
    @Override
    public void visitRelationshipModifications(RelationshipModifications modifications) {
        modifications.creations().forEach((id, type, startNode, endNode, added, removed) -> {
            track(startNode, endNode, MutableRelationships.Relationship.create(id, startNode, endNode, type, true, added));
            relationshipCountChanges.add(new RelationshipCountChange(type, startNode, endNode, 1));
        });
        modifications.deletions().forEach((id, type, startNode, endNode, added, removed) -> {
            track(startNode, endNode, MutableRelationships.Relationship.delete(id, startNode, endNode, type, true));
            relationshipCountChanges.add(new RelationshipCountChange(type, startNode, endNode, -1));
        });
        modifications.updates().forEach((id, type, startNode, endNode, added, removed) -> {
            var relationship = MutableRelationships.Relationship.update(id, startNode, endNode, type, true);
            relationship.updateProperties(added, removed);
            track(startNode, endNode, relationship);
        });
    }

    private void track(long startNode, long endNode, MutableRelationships.Relationship relationship) {
        relationships(startNode).track(relationship);
        if (endNode != startNode) {
            relationships(endNode).track(relationship);
        }
    }

    /**
     * The node's relationship changes, in the mode of the node: created nodes are visited before
     * the relationships, and a node deleted after them turns its changes into a delete.
     */
    private MutableRelationships relationships(long nodeId) {
        NodeChanges node = node(nodeId);
        if (node.relationships == null) {
            node.relationships =
                    switch (node.state) {
                        case CREATED -> MutableRelationships.create();
                        case DELETED -> MutableRelationships.delete();
                        default -> MutableRelationships.update();
                    };
        }
        return node.relationships;
    }

    /**
     * Adds the commands of the visited changes to the given collection, in the order they must be
     * applied: tokens and schema rules, then per node (ascending id) its node command and its
     * relationships command, then the counts. Throws when a deleted node still has relationships.
     */
    public void extractCommands(Collection<? super BlockCommand> commands)
            throws ConstraintViolationTransactionFailureException {
        commands.addAll(tokenAndSchemaCommands);
        for (var change : relationshipCountChanges) {
            countRelationship(change.type, change.startNode, change.endNode, change.delta);
        }
        for (long nodeId : nodes.keySet().toSortedArray()) {
            NodeChanges node = nodes.get(nodeId);
            if (node.state != State.TOUCHED) {
                NodeCommand command = nodeMutation(nodeId, node).serialize(nodeId, context);
                commands.add(command);
                countNode(command);
            }
            MutableRelationships relationships = node.relationships;
            if (relationships == null && node.state == State.CREATED) {
                relationships = MutableRelationships.create();
            } else if (relationships == null && node.state == State.DELETED) {
                relationships = MutableRelationships.delete();
            }
            if (relationships != null) {
                commands.add(relationships.serialize(nodeId, context));
            }
        }
        counts.accept(new CountsVisitor() {
            @Override
            public void visitNodeCount(int labelId, long count) {
                commands.add(BlockCommand.NodeCount.create(
                        context.serialization(), labelId, count, context.memoryTracker()));
            }

            @Override
            public void visitRelationshipCount(int startLabelId, int typeId, int endLabelId, long count) {
                commands.add(BlockCommand.RelationshipCount.create(
                        context.serialization(), startLabelId, typeId, endLabelId, count, context.memoryTracker()));
            }
        });
    }

    private static MutableNode nodeMutation(long nodeId, NodeChanges node) {
        MutableNode mutableNode =
                switch (node.state) {
                    case CREATED -> MutableNode.create();
                    case DELETED -> MutableNode.delete();
                    default -> MutableNode.update();
                };
        if (node.state != State.DELETED) {
            if (node.addedLabels != null) {
                mutableNode.updateLabels(node.addedLabels, node.removedLabels);
            }
            if (node.addedProperties != null) {
                mutableNode.updateProperties(nodeId, node.addedProperties, node.removedProperties);
            }
        }
        return mutableNode;
    }

    // Counts

    private record RelationshipCountChange(int type, long startNode, long endNode, long delta) {}

    /**
     * Node counts per label and, when the labels of a stored node change, the relationship counts
     * by label of the relationships it had before.
     */
    private void countNode(NodeCommand command) {
        var removedAndAdded = command.removedAndAddedLabels();
        int[] removed = removedAndAdded.getLeft();
        int[] added = removedAndAdded.getRight();
        switch (command.mode) {
            case CREATE -> counts.incrementNodeCount(-1, 1);
            case DELETE -> counts.incrementNodeCount(-1, -1);
            default -> {}
        }
        counts.incrementNodeCount(removed, -1);
        counts.incrementNodeCount(added, 1);
        if (command.mode != BlockCommand.Mode.CREATE && (removed.length > 0 || added.length > 0)) {
            EagerDegrees degrees = new EagerDegrees();
            nodeCursor(command.nodeId()).degrees(RelationshipSelection.ALL_RELATIONSHIPS, degrees);
            for (int type : degrees.types()) {
                long out = degrees.outgoingDegree(type);
                long in = degrees.incomingDegree(type);
                for (int label : removed) {
                    counts.incrementRelationshipCountsForLabelChange(type, label, -out, -in);
                }
                for (int label : added) {
                    counts.incrementRelationshipCountsForLabelChange(type, label, out, in);
                }
            }
        }
    }

    /**
     * A created or deleted relationship, counted with the labels its nodes have after the
     * transaction. The label-free totals move once, at the start node.
     */
    private void countRelationship(int type, long startNode, long endNode, long delta) {
        boolean loop = startNode == endNode;
        counts.incrementRelationshipCount(-1, -1, -1, delta);
        counts.incrementRelationshipCount(-1, type, -1, delta);
        for (int label : labelsAfter(startNode)) {
            counts.incrementRelationshipCount(label, -1, -1, delta);
            counts.incrementRelationshipCount(label, type, -1, delta);
        }
        for (int label : loop ? labelsAfter(startNode) : labelsAfter(endNode)) {
            counts.incrementRelationshipCount(-1, -1, label, delta);
            counts.incrementRelationshipCount(-1, type, label, delta);
        }
    }

    /**
     * The labels the node has when the transaction is applied. Relationships are counted with
     * these, and label changes with the relationships the node had before, so that each count
     * moves from its value before the transaction to its value after.
     */
    private int[] labelsAfter(long nodeId) {
        NodeChanges node = nodes.get(nodeId);
        if (node.state == State.DELETED) {
            return ArrayUtils.EMPTY_INT_ARRAY;
        }
        MutableIntSet labels = node.state == State.CREATED
                ? IntSets.mutable.empty()
                : IntSets.mutable.of(nodeCursor(nodeId).labels());
        if (node.addedLabels != null) {
            labels.removeAll(node.removedLabels);
            labels.addAll(node.addedLabels);
        }
        return labels.toArray();
    }

    private BlockNodeCursor nodeCursor(long nodeId) {
        if (nodeCursor == null) {
            nodeCursor = new BlockNodeCursor(
                    context.stores(),
                    CursorAccessPatternTracer.NO_TRACING,
                    context.cursorContext(),
                    context.storeCursors(),
                    context.memoryTracker(),
                    BlockNodeCursor.BlockCursorType.CURSOR_FACTORY);
        }
        nodeCursor.single(nodeId);
        if (!nodeCursor.next()) {
            throw new IllegalStateException("Node " + nodeId + " does not exist");
        }
        return nodeCursor;
    }

    @Override
    public void close() {
        try (relationshipIdCache;
                var cursor = nodeCursor) {
            nodeCursor = null;
        }
    }
}
