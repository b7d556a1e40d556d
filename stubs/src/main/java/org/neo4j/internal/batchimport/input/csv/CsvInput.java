/*
 * Stand-in for the host import tool's CSV input: nodes and relationships read from CSV file groups
 * with a header line. Node files carry ids (ID), labels (LABEL) and typed property columns;
 * relationship files carry start and end ids (START_ID, END_ID), a type (TYPE) and properties. An
 * ACTION column (CREATE, UPDATE or DELETE) marks rows of an incremental import. Node files may
 * come with extra labels for every row and relationship files with a default type, as the keys of
 * their file group maps. Workers fill chunks of lines from a shared iterator and parse them into
 * the visitor. Estimates come from a full pass over the input. The schema commands come with the
 * input as given.
 */
package org.neo4j.internal.batchimport.input.csv;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.LongAdder;

import org.neo4j.batchimport.api.InputIterable;
import org.neo4j.batchimport.api.InputIterator;
import org.neo4j.batchimport.api.input.ApplicationMode;
import org.neo4j.batchimport.api.input.Collector;
import org.neo4j.batchimport.api.input.Estimates;
import org.neo4j.batchimport.api.input.Group;
import org.neo4j.batchimport.api.input.IdType;
import org.neo4j.batchimport.api.input.Input;
import org.neo4j.batchimport.api.input.InputChunk;
import org.neo4j.batchimport.api.input.InputEntityVisitor;
import org.neo4j.batchimport.api.input.PropertySizeCalculator;
import org.neo4j.batchimport.api.input.ReadableGroups;
import org.neo4j.importer.SchemaCommandSource;
import org.neo4j.internal.batchimport.input.InputException;
import org.neo4j.io.pagecache.context.CursorContext;
import org.neo4j.memory.EmptyMemoryTracker;
import org.neo4j.values.storable.Value;
import org.neo4j.values.storable.Values;

public class CsvInput implements Input {
    private static final int LINES_PER_CHUNK = 1_000;

    private final CsvHeaderExtractor headers;
    private final SchemaCommandSource schemaCommands;

    public CsvInput(CsvHeaderExtractor headers, SchemaCommandSource schemaCommands) {
        this.headers = headers;
        this.schemaCommands = schemaCommands;
    }

    @Override
    public InputIterable nodes(Collector badCollector) {
        // The collector argument is ignored in this stub, so bad input is never handed to it;
        // Neo4j's CsvInput passes the collector on to its input iterators so that they can report
        // bad entries to it.
        return () -> new Lines(sources(false));
    }

    @Override
    public InputIterable relationships(Collector badCollector) {
        return () -> new Lines(sources(true));
    }

    @Override
    public ReadableGroups groups() {
        return headers.groups();
    }

    @Override
    public SchemaCommandSource schemaCommandSource() {
        return schemaCommands;
    }

    @Override
    public Estimates validateAndEstimate(PropertySizeCalculator valueSizeCalculator, int numberOfThreads)
            throws IOException {
        headers.extractHeadersAndValidate();
        // The estimates here come from parsing and counting every entity in a full pass. Neo4j's
        // CsvInput instead extrapolates its estimates from a sample of each file, measured against
        // that file's size.
        var nodes = estimate(nodes(Collector.EMPTY).iterator(), valueSizeCalculator, numberOfThreads);
        var relationships = estimate(relationships(Collector.EMPTY).iterator(), valueSizeCalculator, numberOfThreads);
        return new Estimates(
                nodes.entities.sum(),
                relationships.entities.sum(),
                nodes.properties.sum(),
                relationships.properties.sum(),
                nodes.propertySize.sum(),
                relationships.propertySize.sum(),
                nodes.labels.sum(),
                nodes.updates.sum() > 0,
                relationships.updates.sum() > 0);
    }

    private static Counts estimate(InputIterator input, PropertySizeCalculator calculator, int threads)
            throws IOException {
        Counts counts = new Counts();
        ExecutorService executor = Executors.newFixedThreadPool(Math.max(1, threads));
        try (input) {
            List<Future<?>> tasks = new ArrayList<>();
            for (int i = 0; i < Math.max(1, threads); i++) {
                tasks.add(executor.submit(() -> {
                    var visitor = new CountingVisitor(counts, calculator);
                    try (InputChunk chunk = input.newChunk()) {
                        while (input.next(chunk)) {
                            while (chunk.next(visitor)) {
                                // counted by the visitor
                            }
                        }
                    }
                    return null;
                }));
            }
            for (Future<?> task : tasks) {
                task.get();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        } catch (java.util.concurrent.ExecutionException e) {
            if (e.getCause() instanceof RuntimeException runtime) {
                throw runtime;
            }
            throw new IOException(e.getCause());
        } finally {
            executor.shutdown();
        }
        return counts;
    }

    private List<Source> sources(boolean relationships) {
        ValidatedHeaders validated;
        try {
            validated = headers.extractHeadersAndValidate();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        List<Source> sources = new ArrayList<>();
        if (relationships) {
            headers.relationshipFileGroups().forEach((type, groups) -> groups.forEach(group -> group.files()
                    .forEach(file -> sources.add(new Source(
                            file.path(), validated.headersByPath().get(file.path()), file == group.files().getFirst(),
                            null, type, true)))));
        } else {
            headers.nodeFileGroups().forEach((labels, groups) -> groups.forEach(group -> group.files()
                    .forEach(file -> sources.add(new Source(
                            file.path(), validated.headersByPath().get(file.path()), file == group.files().getFirst(),
                            labels.toArray(new String[0]), null, false)))));
        }
        return sources;
    }

    /** One input file with its header, and the extra labels or default type of its file group. */
    private record Source(
            Path path,
            Header header,
            boolean startsWithHeader,
            String[] extraLabels,
            String defaultType,
            boolean relationships) {}

    /** Hands out chunks of lines of the sources in order, one file after the other. */
    private class Lines implements InputIterator {
        private final Iterator<Source> sources;
        private Source source;
        private BufferedReader reader;
        private long lineNumber;

        Lines(List<Source> sources) {
            this.sources = sources.iterator();
        }

        @Override
        public InputChunk newChunk() {
            return new Chunk();
        }

        @Override
        public synchronized boolean next(InputChunk inputChunk) throws IOException {
            Chunk chunk = (Chunk) inputChunk;
            chunk.lines.clear();
            chunk.next = 0;
            while (true) {
                if (reader == null) {
                    if (!sources.hasNext()) {
                        return false;
                    }
                    source = sources.next();
                    reader = CsvFiles.open(headers.fileSystem(), source.path(), headers.charset());
                    lineNumber = 0;
                    if (source.startsWithHeader()) {
                        reader.readLine();
                        lineNumber++;
                    }
                }
                chunk.source = source;
                chunk.firstLineNumber = lineNumber + 1;
                String line;
                while (chunk.lines.size() < LINES_PER_CHUNK && (line = reader.readLine()) != null) {
                    chunk.lines.add(line);
                    lineNumber++;
                }
                if (chunk.lines.size() < LINES_PER_CHUNK) {
                    reader.close();
                    reader = null;
                }
                if (!chunk.lines.isEmpty()) {
                    return true;
                }
            }
        }

        @Override
        public synchronized void close() throws IOException {
            if (reader != null) {
                reader.close();
                reader = null;
            }
        }
    }

    /** Lines of one source, parsed one at a time into the visitor. */
    private class Chunk implements InputChunk {
        private final List<String> lines = new ArrayList<>();
        private final IdValueBuilder id = new IdValueBuilder(headers.delimitIds());
        private Source source;
        private long firstLineNumber;
        private int next;

        @Override
        public boolean next(InputEntityVisitor visitor) throws IOException {
            while (next < lines.size()) {
                long lineNumber = firstLineNumber + next;
                String line = lines.get(next++);
                if (!line.isBlank()) {
                    visit(CsvLines.split(line, headers.config(), source.path().toString(), lineNumber), lineNumber, visitor);
                    return true;
                }
            }
            return false;
        }

        private void visit(String[] cells, long lineNumber, InputEntityVisitor visitor) throws IOException {
            Header.Entry[] entries = source.header().entries();
            String sourceDescription = source.path().toString();
            for (int i = entries.length; i < cells.length; i++) {
                if (cells[i] != null) {
                    throw new InputException(String.format(
                            "%s:%d: extra column %d beyond the header", sourceDescription, lineNumber, i + 1));
                }
            }
            visitor.sourceAndLine(sourceDescription, lineNumber);
            boolean hasType = false;
            Group idGroup = null;
            for (int i = 0; i < entries.length; i++) {
                Header.Entry entry = entries[i];
                String cell = i < cells.length ? cells[i] : null;
                if (cell == null || entry.type() == Type.IGNORE) {
                    continue;
                }
                Object value = extract(entry, cell, sourceDescription, lineNumber);
                switch (entry.type()) {
                    case ID -> {
                        if (!source.relationships()) {
                            id.part(value, entry);
                            idGroup = idGroup == null ? entry.group() : idGroup;
                        }
                        if (entry.name() != null) {
                            visitor.property(entry.name(), value, true);
                        }
                    }
                    case START_ID -> {
                        if (headers.idType() == IdType.ACTUAL) {
                            visitor.startId((Long) value);
                        } else {
                            visitor.startId(value, entry.group());
                        }
                    }
                    case END_ID -> {
                        if (headers.idType() == IdType.ACTUAL) {
                            visitor.endId((Long) value);
                        } else {
                            visitor.endId(value, entry.group());
                        }
                    }
                    case LABEL -> {
                        String[] labels = (String[]) value;
                        if (labels.length > 0) {
                            visitor.labels(labels);
                        }
                    }
                    case TYPE -> {
                        visitor.type((String) value);
                        hasType = true;
                    }
                    case ACTION -> visitor.applicationMode(mode((String) value, sourceDescription, lineNumber));
                    case PROPERTY -> visitor.property(entry.name(), value, false);
                    default -> throw new IllegalStateException("Unexpected column type " + entry.type());
                }
            }
            if (source.relationships()) {
                if (!hasType && source.defaultType() != null && !source.defaultType().isEmpty()) {
                    visitor.type(source.defaultType());
                }
            } else {
                Object nodeId = id.value();
                id.clear();
                if (nodeId != null) {
                    if (headers.idType() == IdType.ACTUAL) {
                        visitor.id((Long) nodeId);
                    } else {
                        visitor.id(nodeId, idGroup);
                    }
                }
                if (source.extraLabels().length > 0) {
                    visitor.labels(source.extraLabels());
                }
            }
            visitor.endOfEntity();
        }

        @Override
        public void close() {}
    }

    private static Object extract(Header.Entry entry, String cell, String source, long lineNumber) {
        char[] chars = cell.toCharArray();
        try {
            return entry.extractor().extract(chars, 0, chars.length, false, entry.optionalParameter());
        } catch (RuntimeException e) {
            throw new InputException(
                    String.format(
                            "%s:%d: cannot read '%s' as the value of column %s:%s: %s",
                            source, lineNumber, cell, entry.name() == null ? "" : entry.name(), entry.type(), e.getMessage()),
                    e);
        }
    }

    private static ApplicationMode mode(String action, String source, long lineNumber) {
        try {
            return ApplicationMode.valueOf(action.strip().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            throw new InputException(String.format("%s:%d: unknown action '%s'", source, lineNumber, action));
        }
    }

    private static class Counts {
        final LongAdder entities = new LongAdder();
        final LongAdder properties = new LongAdder();
        final LongAdder propertySize = new LongAdder();
        final LongAdder labels = new LongAdder();
        final LongAdder updates = new LongAdder();
    }

    /** Counts entities, their properties and property sizes, labels and non-creating rows. */
    private static class CountingVisitor implements InputEntityVisitor {
        private final Counts counts;
        private final PropertySizeCalculator calculator;
        private final List<Value> values = new ArrayList<>();
        private final java.util.Set<String> labels = new java.util.HashSet<>();
        private ApplicationMode mode = ApplicationMode.CREATE;

        CountingVisitor(Counts counts, PropertySizeCalculator calculator) {
            this.counts = counts;
            this.calculator = calculator;
        }

        @Override
        public void applicationMode(ApplicationMode mode) {
            this.mode = mode;
        }

        @Override
        public void property(String key, Object value, boolean identifier) {
            values.add(value instanceof Value[] array ? Values.storableArray(array) : Values.of(value));
        }

        @Override
        public void labels(String[] labels) {
            this.labels.addAll(List.of(labels));
        }

        @Override
        public void endOfEntity() {
            counts.entities.increment();
            counts.properties.add(values.size());
            if (!values.isEmpty()) {
                counts.propertySize.add(calculator.calculateSize(
                        values.toArray(new Value[0]), CursorContext.NULL_CONTEXT, EmptyMemoryTracker.INSTANCE));
            }
            counts.labels.add(labels.size());
            if (mode != ApplicationMode.CREATE) {
                counts.updates.increment();
            }
            values.clear();
            labels.clear();
            mode = ApplicationMode.CREATE;
        }

        @Override
        public void sourceAndLine(String sourceDescription, long lineNumber) {}

        @Override
        public void id(long id) {}

        @Override
        public void id(Object id, Group group) {}

        @Override
        public void property(int propertyKeyId, Object value, boolean identifier) {}

        @Override
        public void properties(ByteBuffer encodedProperties, boolean offloaded) {}

        @Override
        public void labels(int[] labelIds) {}

        @Override
        public void removedLabels(int[] labelIds) {}

        @Override
        public void startId(long id) {}

        @Override
        public void startId(Object id, Group group) {}

        @Override
        public void endId(long id) {}

        @Override
        public void endId(Object id, Group group) {}

        @Override
        public void type(int type) {}

        @Override
        public void type(String type) {}
    }
}
