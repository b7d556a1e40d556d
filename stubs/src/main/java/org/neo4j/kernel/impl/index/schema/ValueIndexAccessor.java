/*
 * Stand-in for the host kernel's value index: entries of an entity id and the values of the
 * index's property keys, kept in the order of their values (see IndexValueCodec) and then of
 * their entity ids, in the index's file.
 */
package org.neo4j.kernel.impl.index.schema;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Iterator;
import java.util.concurrent.ConcurrentSkipListSet;
import org.neo4j.io.pagecache.context.CursorContext;
import org.neo4j.kernel.api.index.AllEntriesTokenReader;
import org.neo4j.kernel.api.index.IndexEntriesReader;
import org.neo4j.kernel.api.index.ValueIndexReader;
import org.neo4j.storageengine.api.IndexEntryUpdate;
import org.neo4j.storageengine.api.LazyValueIndexEntryUpdate;
import org.neo4j.values.storable.Value;

public class ValueIndexAccessor extends FileIndexAccessor {
    private final ConcurrentSkipListSet<Entry> entries = new ConcurrentSkipListSet<>();
    private Entry lastRead;

    public ValueIndexAccessor(Path file, boolean create) {
        super(file, VALUE_INDEX);
        open(create);
    }

    /** Whether an entry can hold these values: no missing value and no vector. */
    public static boolean accepts(Value... values) {
        for (Value value : values) {
            if (value == null) {
                return false;
            }
        }
        return IndexValueCodec.canEncode(values);
    }

    /** Adds, removes or changes the entry of a LazyValueIndexEntryUpdate. */
    @Override
    public void apply(IndexEntryUpdate update) {
        LazyValueIndexEntryUpdate valueUpdate = (LazyValueIndexEntryUpdate) update;
        long entityId = valueUpdate.getEntityId();
        switch (valueUpdate.updateMode()) {
            case ADDED -> add(entityId, valueUpdate.values());
            case REMOVED -> remove(entityId, valueUpdate.values());
            case CHANGED -> {
                remove(entityId, valueUpdate.beforeValues());
                add(entityId, valueUpdate.values());
            }
        }
    }

    public void add(long entityId, Value[] values) {
        if (accepts(values) && entries.add(new Entry(IndexValueCodec.encode(values), entityId))) {
            changed();
        }
    }

    public void remove(long entityId, Value[] values) {
        if (accepts(values) && entries.remove(new Entry(IndexValueCodec.encode(values), entityId))) {
            changed();
        }
    }

    @Override
    void readEntry(DataInputStream in) throws IOException {
        Entry entry = new Entry(in.readNBytes(in.readInt()), in.readLong());
        if (lastRead != null && entry.compareTo(lastRead) <= 0) {
            damage.add("Index entry of entity " + entry.entityId + " is out of order after the entry of entity "
                    + lastRead.entityId);
        }
        try {
            IndexValueCodec.decode(entry.key);
        } catch (RuntimeException e) {
            damage.add("Index entry of entity " + entry.entityId + " has unreadable values: " + e.getMessage());
        }
        lastRead = entry;
        entries.add(entry);
    }

    @Override
    void writeEntries(DataOutputStream out) throws IOException {
        for (Entry entry : entries) {
            out.writeByte(1);
            out.writeInt(entry.key.length);
            out.write(entry.key);
            out.writeLong(entry.entityId);
        }
    }

    /** Consecutive parts of about equal size of the entries as they are now. */
    @Override
    public IndexEntriesReader[] newAllEntriesValueReader(int partitions, CursorContext cursorContext) {
        Entry[] all = entries.toArray(new Entry[0]);
        int parts = Math.max(1, partitions);
        IndexEntriesReader[] readers = new IndexEntriesReader[parts];
        for (int i = 0; i < parts; i++) {
            Iterator<Entry> part = Arrays.asList(all)
                    .subList((int) ((long) all.length * i / parts), (int) ((long) all.length * (i + 1) / parts))
                    .iterator();
            readers[i] = new IndexEntriesReader() {
                private Entry current;

                @Override
                public boolean hasNext() {
                    return part.hasNext();
                }

                @Override
                public long next() {
                    current = part.next();
                    return current.entityId;
                }

                @Override
                public Value[] values() {
                    return IndexValueCodec.decode(current.key);
                }

                @Override
                public void close() {}
            };
        }
        return readers;
    }

    @Override
    public ValueIndexReader newValueReader(IndexUsageTracking usageTracking) {
        return new ValueIndexReader() {
            @Override
            public long countIndexedEntities(
                    long entityId, CursorContext cursorContext, int[] propertyKeyIds, Value... values) {
                return accepts(values) && entries.contains(new Entry(IndexValueCodec.encode(values), entityId)) ? 1 : 0;
            }

            @Override
            public void close() {}
        };
    }

    @Override
    public AllEntriesTokenReader newAllEntriesTokenReader(
            long fromEntityId, long toEntityId, CursorContext cursorContext) {
        throw new UnsupportedOperationException("A value index has no tokens");
    }

    private record Entry(byte[] key, long entityId) implements Comparable<Entry> {
        @Override
        public int compareTo(Entry other) {
            int c = Arrays.compareUnsigned(key, other.key);
            return c != 0 ? c : Long.compare(entityId, other.entityId);
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof Entry entry && compareTo(entry) == 0;
        }

        @Override
        public int hashCode() {
            return Arrays.hashCode(key) * 31 + Long.hashCode(entityId);
        }
    }
}
