/*
 * Stand-in for the host kernel's checkpoint data of a resumable import: the last completed step and
 * what each resumable part of the import contributed, written to and read from a data stream.
 */
package org.neo4j.batchimport.api.input;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * writeTo and read share one field order: the step byte and the range count; per range, a phase
 * count byte, each phase's ordinal byte and boolean, then initialPassDone, nextIrPosition and
 * hasRelationships; then the snapshot byte, badEntries, the counter count and the counters. A
 * change to one side needs the same change to the other. The range list is unmodifiable, and
 * progressCounters() returns a copy, so a built instance cannot be changed through its getters.
 */
public final class ResumableStateData {
    private final byte stepOrdinal;
    private final List<RelationshipsIrRangeData> relationshipsIrRanges;
    private final byte relationshipIdCountersSnapshot;
    private final long badEntries;
    private final long[] progressCounters;

    private ResumableStateData(
            byte stepOrdinal,
            List<RelationshipsIrRangeData> relationshipsIrRanges,
            byte relationshipIdCountersSnapshot,
            long badEntries,
            long[] progressCounters) {
        this.stepOrdinal = stepOrdinal;
        this.relationshipsIrRanges = Collections.unmodifiableList(relationshipsIrRanges);
        this.relationshipIdCountersSnapshot = relationshipIdCountersSnapshot;
        this.badEntries = badEntries;
        this.progressCounters = progressCounters;
    }

    public byte stepOrdinal() {
        return stepOrdinal;
    }

    /** The ranges in the order they were added. */
    public List<RelationshipsIrRangeData> relationshipsIrRanges() {
        return relationshipsIrRanges;
    }

    public byte relationshipIdCountersSnapshot() {
        return relationshipIdCountersSnapshot;
    }

    public long badEntries() {
        return badEntries;
    }

    public long[] progressCounters() {
        return progressCounters.clone();
    }

    public static ResumableStateData fromInputStream(DataInputStream in) throws IOException {
        return read(in);
    }

    private static ResumableStateData read(DataInput in) throws IOException {
        byte step = in.readByte();
        int numRanges = in.readInt();
        List<RelationshipsIrRangeData> ranges = new ArrayList<>(numRanges);
        for (int i = 0; i < numRanges; i++) {
            Map<RelationshipsIRPhase, Boolean> phases = new EnumMap<>(RelationshipsIRPhase.class);
            int numPhases = in.readByte();
            for (int p = 0; p < numPhases; p++) {
                phases.put(RelationshipsIRPhase.values()[in.readByte()], in.readBoolean());
            }
            ranges.add(new RelationshipsIrRangeData(phases, in.readBoolean(), in.readLong(), in.readBoolean()));
        }
        byte snapshot = in.readByte();
        long badEntries = in.readLong();
        long[] counters = new long[in.readInt()];
        for (int i = 0; i < counters.length; i++) {
            counters[i] = in.readLong();
        }
        return new ResumableStateData(step, ranges, snapshot, badEntries, counters);
    }

    /** The form that {@link #fromInputStream(DataInputStream)} reads back. */
    public void writeTo(DataOutput out) throws IOException {
        out.writeByte(stepOrdinal);
        out.writeInt(relationshipsIrRanges.size());
        for (RelationshipsIrRangeData range : relationshipsIrRanges) {
            out.writeByte(range.hasRelationshipsInPhase().size());
            for (var phase : range.hasRelationshipsInPhase().entrySet()) {
                out.writeByte(phase.getKey().ordinal());
                out.writeBoolean(phase.getValue());
            }
            out.writeBoolean(range.initialPassDone());
            out.writeLong(range.nextIrPosition());
            out.writeBoolean(range.hasRelationships());
        }
        out.writeByte(relationshipIdCountersSnapshot);
        out.writeLong(badEntries);
        out.writeInt(progressCounters.length);
        for (long counter : progressCounters) {
            out.writeLong(counter);
        }
    }

    public static class ResumableStateDataBuilder {
        private byte stepOrdinal;
        private final List<RelationshipsIrRangeData> relationshipsIrRanges = new ArrayList<>();
        private byte relationshipIdCountersSnapshot;
        private long badEntries;
        private long[] progressCounters = new long[0];

        public ResumableStateDataBuilder setStepOrdinal(byte stepOrdinal) {
            this.stepOrdinal = stepOrdinal;
            return this;
        }

        public ResumableStateDataBuilder addRelationshipsIrRange(RelationshipsIrRangeData range) {
            relationshipsIrRanges.add(range);
            return this;
        }

        public ResumableStateDataBuilder setRelationshipIdCountersSnapshot(byte slot) {
            this.relationshipIdCountersSnapshot = slot;
            return this;
        }

        public ResumableStateDataBuilder setBadEntries(long badEntries) {
            this.badEntries = badEntries;
            return this;
        }

        public ResumableStateDataBuilder setProgressCounters(long[] progressCounters) {
            this.progressCounters = progressCounters.clone();
            return this;
        }

        public ResumableStateData build() {
            return new ResumableStateData(
                    stepOrdinal,
                    new ArrayList<>(relationshipsIrRanges),
                    relationshipIdCountersSnapshot,
                    badEntries,
                    progressCounters);
        }
    }
}
