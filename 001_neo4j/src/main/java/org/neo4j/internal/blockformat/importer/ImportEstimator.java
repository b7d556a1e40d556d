/*
 * Estimates the size of a CSV import before it starts: the start of every node and relationship
 * file is sampled (entities, properties, property bytes, labels), and each file's sample is scaled
 * by the file's size over the bytes sampled. Files are sampled in parallel. Ids are read as
 * strings, which fits every id column, since samples look at no id.
 */
package org.neo4j.internal.blockformat.importer;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.neo4j.batchimport.api.input.Collector;
import org.neo4j.batchimport.api.input.Estimates;
import org.neo4j.batchimport.api.input.FileGroup;
import org.neo4j.batchimport.api.input.IdType;
import org.neo4j.csv.reader.Configuration;
import org.neo4j.internal.batchimport.input.csv.ValidatedHeaders;
import org.neo4j.io.fs.FileSystemAbstraction;

public class ImportEstimator {
    private final FileSystemAbstraction fs;
    private final int threads;
    private final Charset encoding;
    private final Configuration csvConfig;

    public ImportEstimator(FileSystemAbstraction fs, int threads, Charset encoding, Configuration csvConfig) {
        this.fs = fs;
        // A zero or negative thread count becomes one, because Executors.newFixedThreadPool throws
        // IllegalArgumentException for a pool size below one.
        this.threads = Math.max(1, threads);
        this.encoding = encoding;
        this.csvConfig = csvConfig;
    }

    public Estimates estimate(
            ValidatedHeaders headers,
            Map<Set<String>, List<FileGroup>> nodeFileGroupsByAdditionalLabels,
            Map<String, List<FileGroup>> relationshipFileGroupsByDefaultType)
            throws IOException {
        // One calculator is shared by every node and relationship task, so several pool threads
        // reach it at once.
        var calculator = new BlockPropertySizeCalculator();
        List<Callable<Sample>> nodeTasks = new ArrayList<>();
        // This only builds the tasks, one per file; no file is opened until sum runs them. A group
        // with no files adds no task.
        nodeFileGroupsByAdditionalLabels.values().forEach(groups -> groups.forEach(group -> forEachFile(
                group, (file, header) -> nodeTasks.add(() -> {
                    // Each task creates its own reader and visitor, so the calculator is the only
                    // sampling object the threads share.
                    var reader = CsvNodePropertyColumnReader.create(
                            fs, false, encoding, headers.headersByPath(), nodeFileGroupsByAdditionalLabels, csvConfig,
                            IdType.STRING, Collector.EMPTY);
                    var visitor = new NodeSamplingVisitor(calculator);
                    // The value that sampleFile returns is taken as the number of bytes sampled,
                    // and it sets the scale factor in scaled.
                    return scaled(file, reader.sampleFile(file, header, visitor), visitor.sample());
                }))));
        List<Callable<Sample>> relationshipTasks = new ArrayList<>();
        relationshipFileGroupsByDefaultType.values().forEach(groups -> groups.forEach(group -> forEachFile(
                group, (file, header) -> relationshipTasks.add(() -> {
                    var reader = CsvRelationshipPropertyColumnReader.create(
                            fs, false, encoding, headers.headersByPath(), csvConfig, IdType.STRING, Collector.EMPTY,
                            relationshipFileGroupsByDefaultType);
                    var visitor = new RelationshipSamplingVisitor(calculator);
                    return scaled(file, reader.sampleFile(file, header, visitor), visitor.sample());
                }))));
        // All node tasks finish before any relationship task starts, and each list gets a fresh
        // pool. If a node task fails, no relationship file is sampled.
        Sample nodes = sum(nodeTasks);
        Sample relationships = sum(relationshipTasks);
        // Only the node sample's label count is used; the label count summed for relationships is
        // dropped.
        return new Estimates(
                nodes.entityCount(),
                relationships.entityCount(),
                nodes.propertyCount(),
                relationships.propertyCount(),
                nodes.propertySize(),
                relationships.propertySize(),
                nodes.labelCount(),
                false,
                false);
    }

    private interface FileVisitor {
        void visit(FileGroup.NumberedFile file, boolean startsWithHeader);
    }

    private static void forEachFile(FileGroup group, FileVisitor visitor) {
        // Only the first file of a group is treated as starting with a header row: for files a, b
        // and c, a gets true and b and c get false.
        boolean first = true;
        for (var file : group.files()) {
            visitor.visit(file, first);
            first = false;
        }
    }

    private Sample scaled(FileGroup.NumberedFile file, long sampledBytes, Sample sample) throws IOException {
        long fileSize = fs.getFileSize(file.path());
        // A sample of zero bytes, or one that reached the file's size, is returned unscaled, which
        // also keeps the division below from dividing by zero.
        if (sampledBytes <= 0 || sampledBytes >= fileSize) {
            return sample;
        }
        // For 1 MiB sampled from a 10 MiB file the factor is 10, so 2,500 sampled entities
        // estimate 25,000. The casts drop any fraction.
        double factor = (double) fileSize / sampledBytes;
        return new Sample(
                (long) (sample.entityCount() * factor),
                (long) (sample.propertyCount() * factor),
                (long) (sample.propertySize() * factor),
                (long) (sample.labelCount() * factor));
    }

    private Sample sum(List<Callable<Sample>> tasks) throws IOException {
        ExecutorService executor = Executors.newFixedThreadPool(threads);
        try {
            Sample total = Sample.empty();
            // invokeAll waits for every task. Results are added in task order, and the first
            // failed future in that order decides which exception is thrown.
            for (Future<Sample> future : executor.invokeAll(tasks)) {
                total = total.plus(future.get());
            }
            return total;
        } catch (InterruptedException e) {
            // Restores the interrupt flag before turning the interruption into an IOException.
            Thread.currentThread().interrupt();
            throw new IOException(e);
        } catch (ExecutionException e) {
            // Unwraps the task's failure: an IOException or RuntimeException is rethrown as it is,
            // and anything else, an Error included, is wrapped in an IOException.
            if (e.getCause() instanceof IOException io) {
                throw io;
            }
            if (e.getCause() instanceof RuntimeException runtime) {
                throw runtime;
            }
            throw new IOException(e.getCause());
        } finally {
            // Runs on every path. After invokeAll has returned no task is still running, so
            // shutdown lets the pool's threads end.
            executor.shutdown();
        }
    }
}
