/*
 * Stand-in for the host kernel's token lookup index: for each entity with tokens, its tokens in
 * ascending order, kept by entity id in the index's file. Read back as ranges of RANGE_SIZE ids.
 */
package org.neo4j.kernel.impl.index.schema;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import org.eclipse.collections.api.factory.primitive.IntSets;
import org.eclipse.collections.api.set.primitive.MutableIntSet;
import org.neo4j.io.pagecache.context.CursorContext;
import org.neo4j.kernel.api.index.AllEntriesTokenReader;
import org.neo4j.kernel.api.index.IndexEntriesReader;
import org.neo4j.kernel.api.index.ValueIndexReader;
import org.neo4j.storageengine.api.IndexEntryUpdate;
import org.neo4j.storageengine.api.TokenIndexEntryUpdate;

public class TokenIndexAccessor extends FileIndexAccessor {
    static final int RANGE_SIZE = 64;

    private final ConcurrentSkipListMap<Long, int[]> entries = new ConcurrentSkipListMap<>();
    private long lastRead = -1;

    public TokenIndexAccessor(Path file, boolean create) {
        super(file, TOKEN_INDEX);
        open(create);
    }

    /**
     * Takes the tokens before the update from the entity and gives it the tokens after it, keeping
     * its other tokens: an update may carry only the tokens that changed.
     */
    @Override
    public void apply(IndexEntryUpdate update) {
        TokenIndexEntryUpdate tokenUpdate = (TokenIndexEntryUpdate) update;
        change(tokenUpdate.getEntityId(), tokenUpdate.beforeValues(), tokenUpdate.values());
    }

    public void change(long entityId, int[] before, int[] after) {
        if ((before == null || before.length == 0) && (after == null || after.length == 0)) {
            return;
        }
        entries.compute(entityId, (id, tokens) -> {
            MutableIntSet set = IntSets.mutable.of(tokens == null ? new int[0] : tokens);
            set.removeAll(before == null ? new int[0] : before);
            set.addAll(after == null ? new int[0] : after);
            return set.isEmpty() ? null : set.toSortedArray();
        });
        changed();
    }

    @Override
    void readEntry(DataInputStream in) throws IOException {
        long entityId = in.readLong();
        int[] tokens = new int[in.readInt()];
        for (int i = 0; i < tokens.length; i++) {
            tokens[i] = in.readInt();
        }
        if (entityId <= lastRead) {
            damage.add("Index entry of entity " + entityId + " is out of order after the entry of entity " + lastRead);
        }
        for (int i = 0; i < tokens.length; i++) {
            if (tokens[i] < 0 || (i > 0 && tokens[i] <= tokens[i - 1])) {
                damage.add("Index entry of entity " + entityId + " has the tokens " + Arrays.toString(tokens)
                        + ", not distinct ascending token ids");
                break;
            }
        }
        if (tokens.length == 0) {
            damage.add("Index entry of entity " + entityId + " has no tokens");
        }
        lastRead = entityId;
        entries.put(entityId, tokens);
    }

    @Override
    void writeEntries(DataOutputStream out) throws IOException {
        for (Map.Entry<Long, int[]> entry : entries.entrySet()) {
            out.writeByte(1);
            out.writeLong(entry.getKey());
            out.writeInt(entry.getValue().length);
            for (int token : entry.getValue()) {
                out.writeInt(token);
            }
        }
    }

    /** The entities with tokens in [fromEntityId, toEntityId), in ranges that do not reach past it. */
    @Override
    public AllEntriesTokenReader newAllEntriesTokenReader(
            long fromEntityId, long toEntityId, CursorContext cursorContext) {
        // The cursor context is ignored here, and every range is built in memory before the reader
        // is returned, whereas the host kernel's token index reads its ranges from its tree
        // through page cursors of that context.
        List<EntityTokenRange> ranges = new ArrayList<>();
        Iterator<Map.Entry<Long, int[]>> all =
                entries.subMap(fromEntityId, toEntityId).entrySet().iterator();
        Map.Entry<Long, int[]> next = all.hasNext() ? all.next() : null;
        while (next != null) {
            long rangeStart = Math.max(fromEntityId, Math.floorDiv(next.getKey(), RANGE_SIZE) * RANGE_SIZE);
            long rangeEnd = Math.min(toEntityId, Math.floorDiv(next.getKey(), RANGE_SIZE) * RANGE_SIZE + RANGE_SIZE);
            List<Long> entities = new ArrayList<>();
            List<int[]> tokens = new ArrayList<>();
            while (next != null && next.getKey() < rangeEnd) {
                entities.add(next.getKey());
                tokens.add(next.getValue());
                next = all.hasNext() ? all.next() : null;
            }
            ranges.add(new EntityTokenRange(
                    rangeStart,
                    rangeEnd,
                    entities.stream().mapToLong(Long::longValue).toArray(),
                    tokens.toArray(new int[0][])));
        }
        return new AllEntriesTokenReader() {
            @Override
            public Iterator<EntityTokenRange> iterator() {
                return ranges.iterator();
            }

            @Override
            public void close() {}
        };
    }

    @Override
    public IndexEntriesReader[] newAllEntriesValueReader(int partitions, CursorContext cursorContext) {
        throw new UnsupportedOperationException("A token lookup index has no values");
    }

    @Override
    public ValueIndexReader newValueReader(IndexUsageTracking usageTracking) {
        throw new UnsupportedOperationException("A token lookup index has no values");
    }
}
