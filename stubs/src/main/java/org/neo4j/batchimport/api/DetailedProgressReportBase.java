/*
 * Stand-in for the host kernel's detailed progress report of an import: counts of the nodes and
 * relationships processed and of those created, updated and deleted (per label and relationship
 * type when detailed), schema changes per entity type, and the time spent in each step. Snapshots
 * go to the import's monitor; the counters and times are kept across a resumed import.
 */
package org.neo4j.batchimport.api;

import java.time.Duration;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.BiFunction;

import org.eclipse.collections.api.factory.primitive.IntSets;
import org.eclipse.collections.api.set.primitive.IntSet;
import org.neo4j.batchimport.api.input.ApplicationMode;
import org.neo4j.batchimport.api.input.ResumableState;
import org.neo4j.batchimport.api.input.ResumableStateData;
import org.neo4j.common.EntityType;
import org.neo4j.common.TokenNameLookup;

/**
 * Keeps one Stats for nodes, one for relationships and one per EntityType for indexes and
 * constraints, plus six Timers in a fixed step order. Each register call adds one to the count of
 * its mode, and counts per token are kept only for CREATE when detailed. checkpoint writes, for
 * nodes then relationships, numProcessed and one count per ApplicationMode, then each timer's
 * milliseconds in step order, and resumeFromCheckpoint reads back in that same order, so the two
 * must change together. With three modes and six timers that is 2 × 4 + 6 = 14 counters. Index,
 * constraint and per-token counts are not part of the checkpoint.
 */
public class DetailedProgressReportBase implements ResumableState {
    private final long estimatedNodes;
    private final long estimatedRelationships;
    private final boolean detailed;
    private final Stats nodes = new Stats("nodes", (names, label) -> ":" + names.labelGetName(label));
    private final Stats relationships =
            new Stats("relationships", (names, type) -> "[:" + names.relationshipTypeGetName(type) + "]");
    private final Map<EntityType, Stats> indexes = new EnumMap<>(EntityType.class);
    private final Map<EntityType, Stats> constraints = new EnumMap<>(EntityType.class);
    private final Map<String, Timer> timers = new LinkedHashMap<>();
    private volatile TokenNameLookup tokenNameLookup;

    public DetailedProgressReportBase(long estimatedNodes, long estimatedRelationships, boolean detailed) {
        this.estimatedNodes = estimatedNodes;
        this.estimatedRelationships = estimatedRelationships;
        this.detailed = detailed;
        for (EntityType entityType : EntityType.values()) {
            indexes.put(entityType, new Stats("indexes on " + entityType, null));
            constraints.put(entityType, new Stats("constraints on " + entityType, null));
        }
        for (String step : List.of("schema", "node id mapping", "nodes", "relationship range division", "relationships", "store applying")) {
            timers.put(step, new Timer());
        }
    }

    public void setTokenNameLookup(TokenNameLookup tokenNameLookup) {
        this.tokenNameLookup = tokenNameLookup;
    }

    public Stats nodeStats() {
        return nodes;
    }

    public Stats relationshipStats() {
        return relationships;
    }

    public Stats indexStats(EntityType entityType) {
        return indexes.get(entityType);
    }

    public Stats constraintStats(EntityType entityType) {
        return constraints.get(entityType);
    }

    public Timer schemaTimer() {
        return timers.get("schema");
    }

    public Timer nodeIdMappingTimer() {
        return timers.get("node id mapping");
    }

    public Timer nodeTimer() {
        return timers.get("nodes");
    }

    public Timer relationshipRangeDivisionTimer() {
        return timers.get("relationship range division");
    }

    public Timer relationshipTimer() {
        return timers.get("relationships");
    }

    public Timer storeApplyingTimer() {
        return timers.get("store applying");
    }

    /** Labels added, then labels removed, of one node. */
    public void registerNodeStats(ApplicationMode mode, IntSet... labels) {
        nodes.register(mode, labels.length > 0 ? labels[0] : null);
    }

    public void registerRelationshipStats(ApplicationMode mode, int type) {
        relationships.register(mode, IntSets.immutable.of(type));
    }

    public void registerIndexStats(ApplicationMode mode, EntityType entityType, IntSet[] tokens) {
        indexes.get(entityType).register(mode, null);
    }

    public void registerConstraintStats(ApplicationMode mode, EntityType entityType, IntSet[] tokens) {
        constraints.get(entityType).register(mode, null);
    }

    public Snapshot snapshot() {
        List<String> lines = new ArrayList<>();
        lines.add(String.format("Nodes: %s of about %d", nodes.snapshot(), estimatedNodes));
        lines.add(String.format("Relationships: %s of about %d", relationships.snapshot(), estimatedRelationships));
        for (EntityType entityType : EntityType.values()) {
            lines.add("Indexes on " + entityType + ": " + indexes.get(entityType).snapshot());
            lines.add("Constraints on " + entityType + ": " + constraints.get(entityType).snapshot());
        }
        timers.forEach((step, timer) -> lines.add("Time in " + step + ": " + timer.snapshot()));
        return new Snapshot(String.join(System.lineSeparator(), lines));
    }

    /** The same report, taken while an import that can be resumed runs. */
    public Snapshot resumableSnapshot() {
        return snapshot();
    }

    @Override
    public void checkpoint(ResumableStateData.ResumableStateDataBuilder builder) {
        List<Long> counters = new ArrayList<>();
        for (Stats stats : List.of(nodes, relationships)) {
            counters.add(stats.numProcessed.sum());
            for (ApplicationMode mode : ApplicationMode.values()) {
                counters.add(stats.registered.get(mode).sum());
            }
        }
        timers.values().forEach(timer -> counters.add(timer.snapshot().toMillis()));
        builder.setProgressCounters(counters.stream().mapToLong(Long::longValue).toArray());
    }

    @Override
    public void resumeFromCheckpoint(ResumableStateData data) {
        long[] counters = data.progressCounters();
        int i = 0;
        for (Stats stats : List.of(nodes, relationships)) {
            stats.numProcessed.reset();
            stats.numProcessed.add(counters[i++]);
            for (ApplicationMode mode : ApplicationMode.values()) {
                stats.registered.get(mode).reset();
                stats.registered.get(mode).add(counters[i++]);
            }
        }
        for (Timer timer : timers.values()) {
            timer.total = Duration.ofMillis(counters[i++]);
        }
    }

    @Override
    public void resumeFromStart() {}

    public record Snapshot(String text) {
        @Override
        public String toString() {
            return text;
        }
    }

    /** Counts of one kind of entity or schema rule. */
    public class Stats {
        private final String name;
        private final LongAdder numProcessed = new LongAdder();
        private final Map<ApplicationMode, LongAdder> registered = new EnumMap<>(ApplicationMode.class);
        private final Map<Integer, LongAdder> perToken = new ConcurrentHashMap<>();
        private final BiFunction<TokenNameLookup, Integer, String> tokenName;

        Stats(String name, BiFunction<TokenNameLookup, Integer, String> tokenName) {
            this.name = name;
            this.tokenName = tokenName;
            for (ApplicationMode mode : ApplicationMode.values()) {
                registered.put(mode, new LongAdder());
            }
        }

        public LongAdder numProcessed() {
            return numProcessed;
        }

        void register(ApplicationMode mode, IntSet tokens) {
            registered.get(mode).increment();
            if (detailed && tokens != null && mode == ApplicationMode.CREATE) {
                tokens.forEach(token -> perToken.computeIfAbsent(token, t -> new LongAdder()).increment());
            }
        }

        /** One created entity less, as when an imported node is deleted again. */
        public void unregister() {
            unregister(1);
        }

        public void unregister(long count) {
            registered.get(ApplicationMode.CREATE).add(-count);
        }

        /** The created, updated and deleted counts, with counts per token when detailed and names are known. */
        public String snapshot() {
            StringBuilder text = new StringBuilder(String.format(
                    "%d (created %d, updated %d, deleted %d)",
                    registered.get(ApplicationMode.CREATE).sum()
                            + registered.get(ApplicationMode.UPDATE).sum()
                            + registered.get(ApplicationMode.DELETE).sum(),
                    registered.get(ApplicationMode.CREATE).sum(),
                    registered.get(ApplicationMode.UPDATE).sum(),
                    registered.get(ApplicationMode.DELETE).sum()));
            TokenNameLookup names = tokenNameLookup;
            if (detailed && names != null && !perToken.isEmpty()) {
                perToken.forEach((token, count) ->
                        text.append(String.format(", %s: %d", tokenName.apply(names, token), count.sum())));
            }
            return text.toString();
        }

        @Override
        public String toString() {
            return name + " " + snapshot();
        }
    }

    /** Time spent in one step, over all the times it ran. */
    public static class Timer {
        private Duration total = Duration.ZERO;
        private long startNanos = -1;

        public synchronized void start() {
            if (startNanos == -1) {
                startNanos = System.nanoTime();
            }
        }

        public synchronized void end() {
            if (startNanos != -1) {
                total = total.plusNanos(System.nanoTime() - startNanos);
                startNanos = -1;
            }
        }

        public synchronized Duration snapshot() {
            return startNanos == -1 ? total : total.plusNanos(System.nanoTime() - startNanos);
        }
    }
}
