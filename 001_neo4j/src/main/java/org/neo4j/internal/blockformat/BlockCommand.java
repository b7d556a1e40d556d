/*
 * The root of every command this storage engine writes to the transaction log. A command writes
 * itself through the BlockCommandSerialization it was created or read with, and hands itself to a
 * Dispatcher (the appliers) through accept. Next to the node and relationship commands
 * (X1XdCommand and its subclasses) and the enrichment command, this file holds the small commands:
 * tokens, schema rules, node and relationship counts, kernel version upgrades, vector store
 * creation, ghost writes and the ontology text.
 */
package org.neo4j.internal.blockformat;

import java.io.IOException;
import java.util.Objects;

import org.neo4j.common.EntityType;
import org.neo4j.graphdb.Vector;
import org.neo4j.internal.schema.SchemaRule;
import org.neo4j.io.fs.WritableChannel;
import org.neo4j.kernel.KernelVersion;
import org.neo4j.lock.LockService;
import org.neo4j.lock.LockType;
import org.neo4j.memory.HeapEstimator;
import org.neo4j.memory.MemoryTracker;
import org.neo4j.storageengine.api.StorageCommand;
import org.neo4j.storageengine.api.TransactionApplicationMode;
import org.neo4j.string.Mask;
import org.neo4j.token.api.NamedToken;
import org.neo4j.wal.entry.LogFormat;

/**
 * Each command is a value object built by a static create method, which charges its shallow heap
 * size to the given memory tracker. The command keeps the serialization it was built with, and
 * serialize hands the command back to one write method of it. accept calls the Dispatcher overload
 * for the command's own class, and every command defined below then returns false. Before parallel
 * recovery applies a command, lockForParallelRecovery settles what it must wait for: the simple
 * commands take nothing, while a schema command takes the schema boundary lock exclusively for
 * both entity types. The byte of BlockCommandType leads each serialized command and maps back to
 * its constant through a table indexed by that byte.
 */
public abstract class BlockCommand implements StorageCommand {
    /**
     * Custom lock type of the schema boundary: data commands take it shared per entity type and
     * schema commands exclusive, so a schema change is never recovered in parallel with the data
     * it governs. Types 0 to 4 are the record locks of X1XdCommand.
     */
    private static final int SCHEMA_BOUNDARY_LOCK_TYPE = 5;

    /**
     * The ordinal is persisted (schema commands, node commands from 2026.01 on), so the order of
     * the constants must never change.
     */
    public enum Mode {
        /**
         * CREATE has ordinal 0, UPDATE 1 and DELETE 2; a new mode can only be appended after
         * DELETE, which leaves the stored ordinals meaning what they did.
         */
        CREATE,
        UPDATE,
        DELETE
    }

    /**
     * Lets a reader turn a stored ordinal back into a Mode (MODES[1] is UPDATE) without the new
     * array that each values() call allocates.
     */
    public static final Mode[] MODES = Mode.values();

    /**
     * The byte that starts each command in the log; every write method puts it first and the
     * read dispatch in BlockCommandSerialization consumes it. The values are persisted.
     */
    public enum BlockCommandType {
        /**
         * Numbering starts at 1, so a zero byte is never a command and of rejects it.
         */
        NODE_COMMAND(1),
        RELATIONSHIPS_COMMAND(2),
        LABEL_TOKEN(3),
        RELATIONSHIP_TYPE_TOKEN(4),
        PROPERTY_KEY_TOKEN(5),
        SCHEMA(6),
        NODE_COUNT(7),
        RELATIONSHIP_COUNT(8),
        UPGRADE_COMMAND(9),
        BLOCK_ENRICHMENT_COMMAND(10),
        VECTOR_STORE_CREATE_COMMAND(11),
        GHOST_WRITE(12),
        ONTOLOGY_COMMAND(13);

        /**
         * Indexed by the type byte, so the size 14 is the largest value, 13, plus one; a constant
         * numbered 14 or more would make the static block index past the end and fail the loading
         * of the enum.
         */
        private static final BlockCommandType[] BY_TYPE = new BlockCommandType[14];

        static {
            // Slot 0, and any gap left in the numbering, stays null, which of reports as an
            // unknown type.
            for (BlockCommandType commandType : values()) {
                BY_TYPE[commandType.type] = commandType;
            }
        }

        /**
         * Kept as a byte, the form written to the log; every value is below 128 and so keeps its
         * sign when cast.
         */
        final byte type;

        BlockCommandType(int type) {
            this.type = (byte) type;
        }

        public byte type() {
            return type;
        }

        static BlockCommandType of(byte type) {
            // The range check comes before the lookup, so a negative byte or one of 14 and up
            // throws IllegalArgumentException instead of indexing outside the table: 7 gives
            // NODE_COUNT, while 0 and 20 both throw.
            BlockCommandType commandType = type > 0 && type < BY_TYPE.length ? BY_TYPE[type] : null;
            if (commandType == null) {
                throw new IllegalArgumentException("Unknown block command type " + type);
            }
            return commandType;
        }
    }

    /**
     * serialize passes the command to one write method of this object, so the byte layout of a
     * command is decided here and not in the command itself.
     */
    final BlockCommandSerialization serialization;

    /**
     * Only stores the serialization; heap accounting is done by SimpleCommand's constructor or,
     * for Schema, by its factory.
     */
    protected BlockCommand(BlockCommandSerialization serialization) {
        this.serialization = serialization;
    }

    /**
     * Every implementation defined here calls the dispatcher and then returns false.
     */
    public abstract boolean accept(Dispatcher dispatcher) throws IOException;

    @Override
    public abstract void serialize(WritableChannel channel) throws IOException;

    /**
     * Each command decides which of its parts go through the mask: tokens mask their names, Schema
     * its rule text and OntologyCommand both texts, while ids, counts, versions and page ids are
     * printed as they are.
     */
    @Override
    public abstract String toString(Mask mask);

    @Override
    public String toString() {
        // Mask.NO prints names and texts unfiltered; callers that must hide them pass another mask
        // to toString(Mask).
        return toString(Mask.NO);
    }

    /**
     * Equality that ignores what newer formats added to a command; commands without such parts
     * compare as in equals.
     */
    public boolean equalsDisregardingFutureParts(Object o) {
        // None of the commands defined here overrides this, so for each of them it is plain
        // equals.
        return equals(o);
    }

    /**
     * Takes the locks that keep this command apart from the other commands recovered in parallel.
     */
    abstract void lockForParallelRecovery(LockService.Client lockService, TransactionApplicationMode mode);

    void takeSchemaBoundaryLockForRecovery(LockService.Client lockService, EntityType entityType, LockType lockType) {
        // The entity type's ordinal is the resource id, so the node boundary and the relationship
        // boundary are two separate locks under the same custom lock type.
        lockService.acquireCustomLock(SCHEMA_BOUNDARY_LOCK_TYPE, entityType.ordinal(), lockType);
    }

    /**
     * Receives each command of a transaction by its type.
     */
    public interface Dispatcher {
        /**
         * One overload per concrete command; a new command type needs a new overload here, which
         * every class implementing Dispatcher directly must then provide, while subclasses of
         * Adapter inherit an empty one.
         */
        void handle(NodeCommand command) throws IOException;

        void handle(RelationshipsCommand command) throws IOException;

        void handle(LabelToken token) throws IOException;

        void handle(RelationshipTypeToken token) throws IOException;

        void handle(PropertyKeyToken token) throws IOException;

        void handle(Schema schema) throws IOException;

        void handle(NodeCount count) throws IOException;

        void handle(RelationshipCount count) throws IOException;

        void handle(UpgradeCommand upgrade) throws IOException;

        void handle(VectorStoreCreateCommand vectorStoreCreateCommand) throws IOException;

        void handle(OntologyCommand ontologyCommand) throws IOException;

        void handle(GhostWrite ghostWrite) throws IOException;

        /**
         * Ignores every command; subclasses handle the ones they need.
         */
        class Adapter implements Dispatcher {
            @Override
            public void handle(NodeCommand command) throws IOException {}

            @Override
            public void handle(RelationshipsCommand command) throws IOException {}

            @Override
            public void handle(LabelToken token) throws IOException {}

            @Override
            public void handle(RelationshipTypeToken token) throws IOException {}

            @Override
            public void handle(PropertyKeyToken token) throws IOException {}

            @Override
            public void handle(Schema schema) throws IOException {}

            @Override
            public void handle(NodeCount count) throws IOException {}

            @Override
            public void handle(RelationshipCount count) throws IOException {}

            @Override
            public void handle(UpgradeCommand upgrade) throws IOException {}

            @Override
            public void handle(VectorStoreCreateCommand vectorStoreCreateCommand) throws IOException {}

            @Override
            public void handle(OntologyCommand ontologyCommand) throws IOException {}

            @Override
            public void handle(GhostWrite ghostWrite) throws IOException {}
        }
    }

    /**
     * A command that touches no record of a node or relationship and so needs no recovery lock.
     * It charges its own shallow size to the memory tracker.
     */
    abstract static class SimpleCommand extends BlockCommand {
        SimpleCommand(BlockCommandSerialization serialization, MemoryTracker memoryTracker) {
            super(serialization);
            // getClass charges the runtime class, so a LabelToken is measured with its own fields;
            // objects it only refers to, such as a token name or the ontology strings, are not
            // counted here.
            memoryTracker.allocateHeap(HeapEstimator.shallowSizeOfInstance(getClass()));
        }

        /**
         * Taking no lock at all, not even the shared schema boundary, means token, count, upgrade,
         * vector store, ghost write and ontology commands are never held off by a schema command
         * during parallel recovery.
         */
        @Override
        void lockForParallelRecovery(LockService.Client lockService, TransactionApplicationMode mode) {}
    }

    /**
     * A created token: its name and id.
     */
    public abstract static class Token extends SimpleCommand {
        /**
         * Carries both the id and the name; the name is the only part of a token that toString
         * masks.
         */
        final NamedToken token;

        Token(BlockCommandSerialization serialization, NamedToken token, MemoryTracker memoryTracker) {
            super(serialization, memoryTracker);
            this.token = token;
        }

        @Override
        public String toString(Mask mask) {
            // A label token with id 3 named Person prints as LabelToken[3:Person] with Mask.NO;
            // the id is shown under every mask.
            return String.format("%s[%d:%s]", getClass().getSimpleName(), token.id(), mask.filter(token.name()));
        }

        @Override
        public boolean equals(Object o) {
            // The exact class takes part, so a label token and a property key token with the same
            // id and name are not equal.
            return o != null && getClass() == o.getClass() && token.equals(((Token) o).token);
        }

        @Override
        public int hashCode() {
            // The class is hashed with the token because equals compares both, which keeps equal
            // tokens at equal hash codes.
            return Objects.hash(getClass(), token);
        }
    }

    public static class LabelToken extends Token {
        private LabelToken(BlockCommandSerialization serialization, NamedToken token, MemoryTracker memoryTracker) {
            super(serialization, token, memoryTracker);
        }

        public static LabelToken create(
                BlockCommandSerialization serialization, NamedToken token, MemoryTracker memoryTracker) {
            return new LabelToken(serialization, token, memoryTracker);
        }

        @Override
        public boolean accept(Dispatcher dispatcher) throws IOException {
            // Each subclass repeats this body because handle(this) is chosen at compile time from
            // the static type of this; written once in Token it would find no handle(Token)
            // overload to call.
            dispatcher.handle(this);
            return false;
        }

        @Override
        public void serialize(WritableChannel channel) throws IOException {
            serialization.writeLabelTokenCommand(channel, this);
        }
    }

    public static class RelationshipTypeToken extends Token {
        private RelationshipTypeToken(
                BlockCommandSerialization serialization,
                NamedToken token,
                MemoryTracker memoryTracker) {
            super(serialization, token, memoryTracker);
        }

        public static RelationshipTypeToken create(
                BlockCommandSerialization serialization, NamedToken token, MemoryTracker memoryTracker) {
            return new RelationshipTypeToken(serialization, token, memoryTracker);
        }

        @Override
        public boolean accept(Dispatcher dispatcher) throws IOException {
            dispatcher.handle(this);
            return false;
        }

        @Override
        public void serialize(WritableChannel channel) throws IOException {
            serialization.writeRelationshipTypeTokenCommand(channel, this);
        }
    }

    public static class PropertyKeyToken extends Token {
        private PropertyKeyToken(
                BlockCommandSerialization serialization,
                NamedToken token,
                MemoryTracker memoryTracker) {
            super(serialization, token, memoryTracker);
        }

        public static PropertyKeyToken create(
                BlockCommandSerialization serialization, NamedToken token, MemoryTracker memoryTracker) {
            return new PropertyKeyToken(serialization, token, memoryTracker);
        }

        @Override
        public boolean accept(Dispatcher dispatcher) throws IOException {
            dispatcher.handle(this);
            return false;
        }

        @Override
        public void serialize(WritableChannel channel) throws IOException {
            serialization.writePropertyKeyTokenCommand(channel, this);
        }
    }

    /**
     * A schema rule (index or constraint) created, updated or dropped.
     */
    public static class Schema extends BlockCommand {
        /**
         * Computed once per class load; Schema extends BlockCommand directly rather than
         * SimpleCommand, so its factory has to charge this size itself.
         */
        static final long SHALLOW_SIZE = HeapEstimator.shallowSizeOfInstance(Schema.class);
        final SchemaRule descriptor;
        final Mode mode;

        private Schema(BlockCommandSerialization serialization, SchemaRule descriptor, Mode mode) {
            super(serialization);
            this.descriptor = descriptor;
            this.mode = mode;
        }

        /**
         * Takes the rule as it is: a rule read back from the log was validated when it was first
         * written.
         */
        public static Schema createWithoutValidation(
                BlockCommandSerialization serialization,
                SchemaRule descriptor,
                Mode mode,
                MemoryTracker memoryTracker) {
            // Charged before the object is built, so if allocateHeap throws, no Schema is created.
            memoryTracker.allocateHeap(SHALLOW_SIZE);
            return new Schema(serialization, descriptor, mode);
        }

        @Override
        public boolean accept(Dispatcher dispatcher) throws IOException {
            dispatcher.handle(this);
            return false;
        }

        @Override
        public void serialize(WritableChannel channel) throws IOException {
            serialization.writeSchemaCommand(channel, this);
        }

        /**
         * A schema change waits for every data command of both entity types and holds them off.
         */
        @Override
        void lockForParallelRecovery(LockService.Client lockService, TransactionApplicationMode mode) {
            // Every schema command takes the node lock before the relationship lock, so two schema
            // commands cannot each hold one of the two and wait for the other.
            takeSchemaBoundaryLockForRecovery(lockService, EntityType.NODE, LockType.EXCLUSIVE);
            takeSchemaBoundaryLockForRecovery(lockService, EntityType.RELATIONSHIP, LockType.EXCLUSIVE);
        }

        @Override
        public String toString(Mask mask) {
            // The mode comes first, for example CREATE schema rule[12]: and then the masked rule
            // text; the rule id is never masked.
            return String.format("%s schema rule[%d]: %s", mode, descriptor.getId(), mask.filter(descriptor.toString()));
        }

        @Override
        public boolean equals(Object o) {
            // Only the mode and the rule are compared; here, as in every equals in this class, the
            // serialization plays no part.
            return o instanceof Schema that && mode == that.mode && descriptor.equals(that.descriptor);
        }

        @Override
        public int hashCode() {
            return Objects.hash(mode, descriptor);
        }
    }

    /**
     * A change of the node count of a label; -1 stands for any label.
     */
    public static class NodeCount extends SimpleCommand {
        final int labelId;
        /**
         * A signed change rather than a total, which is why toString always prints its sign.
         */
        final long count;

        private NodeCount(
                BlockCommandSerialization serialization,
                int labelId,
                long count,
                MemoryTracker memoryTracker) {
            super(serialization, memoryTracker);
            this.labelId = labelId;
            this.count = count;
        }

        public static NodeCount create(
                BlockCommandSerialization serialization, int labelId, long count, MemoryTracker memoryTracker) {
            return new NodeCount(serialization, labelId, count, memoryTracker);
        }

        @Override
        public boolean accept(Dispatcher dispatcher) throws IOException {
            dispatcher.handle(this);
            return false;
        }

        @Override
        public void serialize(WritableChannel channel) throws IOException {
            serialization.writeNodeCountCommand(channel, this);
        }

        @Override
        public String toString(Mask mask) {
            // %+d forces a sign: label 2 with count -3 prints node count (:2) -3, and with count 5
            // prints node count (:2) +5.
            return String.format("node count (:%d) %+d", labelId, count);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof NodeCount that && labelId == that.labelId && count == that.count;
        }

        @Override
        public int hashCode() {
            return Objects.hash(labelId, count);
        }
    }

    /**
     * A change of the count of relationships of a type between start and end labels; -1 stands
     * for any.
     */
    public static class RelationshipCount extends SimpleCommand {
        final int startLabelId;
        final int typeId;
        final int endLabelId;
        /**
         * The three ids pick the counter and count is the signed change applied to it; all four
         * decide equality.
         */
        final long count;

        private RelationshipCount(
                BlockCommandSerialization serialization,
                int startLabelId,
                int typeId,
                int endLabelId,
                long count,
                MemoryTracker memoryTracker) {
            super(serialization, memoryTracker);
            this.startLabelId = startLabelId;
            this.typeId = typeId;
            this.endLabelId = endLabelId;
            this.count = count;
        }

        public static RelationshipCount create(
                BlockCommandSerialization serialization,
                int startLabelId,
                int typeId,
                int endLabelId,
                long count,
                MemoryTracker memoryTracker) {
            return new RelationshipCount(serialization, startLabelId, typeId, endLabelId, count, memoryTracker);
        }

        @Override
        public boolean accept(Dispatcher dispatcher) throws IOException {
            dispatcher.handle(this);
            return false;
        }

        @Override
        public void serialize(WritableChannel channel) throws IOException {
            serialization.writeRelationshipCountCommand(channel, this);
        }

        @Override
        public String toString(Mask mask) {
            // For example start label 1, type 0, any end label and count 2 print as relationship
            // count (:1)-[:0]->(:-1) +2.
            return String.format(
                    "relationship count (:%d)-[:%d]->(:%d) %+d", startLabelId, typeId, endLabelId, count);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof RelationshipCount that
                    && startLabelId == that.startLabelId
                    && typeId == that.typeId
                    && endLabelId == that.endLabelId
                    && count == that.count;
        }

        @Override
        public int hashCode() {
            return Objects.hash(startLabelId, typeId, endLabelId, count);
        }
    }

    /**
     * Moves the database from one kernel version, and its log format, to a later one.
     */
    public static class UpgradeCommand extends SimpleCommand {
        final KernelVersion from;
        final KernelVersion to;
        /**
         * The log format the database moves to alongside the kernel version; it is part of
         * equality and of the printed form.
         */
        final LogFormat logFormatTo;

        private UpgradeCommand(
                BlockCommandSerialization serialization,
                KernelVersion from,
                KernelVersion to,
                LogFormat logFormatTo,
                MemoryTracker memoryTracker) {
            super(serialization, memoryTracker);
            this.from = from;
            this.to = to;
            this.logFormatTo = logFormatTo;
        }

        public static UpgradeCommand create(
                BlockCommandSerialization serialization,
                KernelVersion from,
                KernelVersion to,
                LogFormat logFormatTo,
                MemoryTracker memoryTracker) {
            return new UpgradeCommand(serialization, from, to, logFormatTo, memoryTracker);
        }

        @Override
        public boolean accept(Dispatcher dispatcher) throws IOException {
            dispatcher.handle(this);
            return false;
        }

        @Override
        public void serialize(WritableChannel channel) throws IOException {
            serialization.writeUpgradeCommand(channel, this);
        }

        @Override
        public String toString(Mask mask) {
            // Nothing here is masked, since versions and log formats carry no user data.
            return String.format("upgrade %s -> %s (log format %s)", from, to, logFormatTo);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof UpgradeCommand that
                    && from == that.from
                    && to == that.to
                    && logFormatTo == that.logFormatTo;
        }

        @Override
        public int hashCode() {
            return Objects.hash(from, to, logFormatTo);
        }
    }

    /**
     * Creates the vector store of one coordinate type and dimension count.
     */
    public static class VectorStoreCreateCommand extends SimpleCommand {
        final Vector.CoordinateType coordinate;
        /**
         * The dimension count of the vectors this store will hold; together with the coordinate
         * type it is the whole identity of the command.
         */
        final int dimensions;

        private VectorStoreCreateCommand(
                BlockCommandSerialization serialization,
                Vector.CoordinateType coordinate,
                int dimensions,
                MemoryTracker memoryTracker) {
            super(serialization, memoryTracker);
            this.coordinate = coordinate;
            this.dimensions = dimensions;
        }

        public static VectorStoreCreateCommand create(
                BlockCommandSerialization serialization,
                Vector.CoordinateType coordinate,
                int dimensions,
                MemoryTracker memoryTracker) {
            return new VectorStoreCreateCommand(serialization, coordinate, dimensions, memoryTracker);
        }

        @Override
        public boolean accept(Dispatcher dispatcher) throws IOException {
            dispatcher.handle(this);
            return false;
        }

        @Override
        public void serialize(WritableChannel channel) throws IOException {
            serialization.writeVectorStoreCreateCommand(channel, this);
        }

        @Override
        public String toString(Mask mask) {
            return String.format("create vector store %s x %d", coordinate, dimensions);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof VectorStoreCreateCommand that
                    && coordinate == that.coordinate
                    && dimensions == that.dimensions;
        }

        @Override
        public int hashCode() {
            return Objects.hash(coordinate, dimensions);
        }
    }

    /**
     * Rewrites an X1 page as it is, so that the page is part of the transaction.
     */
    public static class GhostWrite extends SimpleCommand {
        /**
         * Equality and the hash rest on this id alone, so two ghost writes of the same page
         * compare equal.
         */
        final long pageId;

        private GhostWrite(BlockCommandSerialization serialization, long pageId, MemoryTracker memoryTracker) {
            super(serialization, memoryTracker);
            this.pageId = pageId;
        }

        public static GhostWrite create(BlockCommandSerialization serialization, long pageId, MemoryTracker memoryTracker) {
            return new GhostWrite(serialization, pageId, memoryTracker);
        }

        @Override
        public boolean accept(Dispatcher dispatcher) throws IOException {
            dispatcher.handle(this);
            return false;
        }

        @Override
        public void serialize(WritableChannel channel) throws IOException {
            serialization.writeGhostWrite(channel, this);
        }

        @Override
        public String toString(Mask mask) {
            return "ghost write of X1 page " + pageId;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof GhostWrite that && pageId == that.pageId;
        }

        @Override
        public int hashCode() {
            // Long.hashCode folds the high 32 bits into the low ones, so page ids that differ only
            // above bit 31 still hash apart.
            return Long.hashCode(pageId);
        }
    }

    /**
     * Replaces the expected ontology text; either side may be null.
     */
    public static class OntologyCommand extends SimpleCommand {
        final String before;
        final String after;

        private OntologyCommand(
                BlockCommandSerialization serialization,
                String before,
                String after,
                MemoryTracker memoryTracker) {
            super(serialization, memoryTracker);
            this.before = before;
            this.after = after;
        }

        public static OntologyCommand create(
                BlockCommandSerialization serialization, String before, String after, MemoryTracker memoryTracker) {
            return new OntologyCommand(serialization, before, after, memoryTracker);
        }

        @Override
        public boolean accept(Dispatcher dispatcher) throws IOException {
            dispatcher.handle(this);
            return false;
        }

        @Override
        public void serialize(WritableChannel channel) throws IOException {
            serialization.writeOntologyCommand(channel, this);
        }

        @Override
        public String toString(Mask mask) {
            // String.valueOf turns a null side into the text null before masking, so mask.filter
            // never gets a null; with before null and after A this prints ontology null -> A under
            // Mask.NO.
            return String.format("ontology %s -> %s", mask.filter(String.valueOf(before)), mask.filter(String.valueOf(after)));
        }

        @Override
        public boolean equals(Object o) {
            // Objects.equals tolerates null on either side: two commands whose before is null both
            // compare equal on that side.
            return o instanceof OntologyCommand that
                    && Objects.equals(before, that.before)
                    && Objects.equals(after, that.after);
        }

        @Override
        public int hashCode() {
            // Objects.hash counts a null element as 0, so a command with a null side still hashes
            // without throwing.
            return Objects.hash(before, after);
        }
    }
}
