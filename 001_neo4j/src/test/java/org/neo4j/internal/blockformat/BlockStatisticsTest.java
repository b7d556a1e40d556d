/*
 * The statistics report over a store written by a transaction through the engine: its node and
 * relationship figures match the nodes, labels, dynamic records, relationships and loops written.
 */
package org.neo4j.internal.blockformat;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.neo4j.configuration.Config;
import org.neo4j.io.fs.DefaultFileSystemAbstraction;
import org.neo4j.io.pagecache.impl.muninn.MuninnPageCache;
import org.neo4j.kernel.KernelVersion;
import org.neo4j.kernel.impl.api.state.TxState;
import org.neo4j.lock.ResourceLocker;
import org.neo4j.memory.EmptyMemoryTracker;
import org.neo4j.scheduler.ThreadPoolJobScheduler;
import org.neo4j.values.storable.Values;
import org.neo4j.wal.files.LogFiles;

class BlockStatisticsTest {
    @TempDir
    Path directory;

    @Test
    void nodeAndRelationshipFiguresMatchTheStore() throws Exception {
        var fs = new DefaultFileSystemAbstraction();
        var output = new ByteArrayOutputStream();
        // The log is pinned at V2026_11, so the report reflects that version's records.
        try (var scheduler = new ThreadPoolJobScheduler();
                var pageCache = new MuninnPageCache(fs, scheduler, MuninnPageCache.forMemory(32L << 20));
                var log = LogFiles.open(
                        fs, directory.resolve("logs"), BlockCommandReaderFactory.INSTANCE, KernelVersion.V2026_11);
                var engine = new BlockStorageEngineFactory()
                        .create(fs, BlockDatabaseLayout.ofFlat(directory.resolve("db")), pageCache, Config.defaults(), scheduler, log)) {
            // Ids are reserved from the transaction, the changes gathered in a TxState, and commit
            // writes them.
            try (var transaction = engine.beginTransaction(ResourceLocker.NO_LOCKS, null)) {
                var tokens = engine.tokenHolders();
                var state = new TxState();
                long a = transaction.reserveNode();
                long b = transaction.reserveNode();
                long c = transaction.reserveNode();
                for (long node : new long[] {a, b, c}) {
                    state.nodeDoCreate(node);
                }
                // getOrCreateId returns the same id for Person both times, so the report counts
                // one label token.
                state.nodeDoAddLabel(tokens.labelTokens().getOrCreateId("Person"), a);
                state.nodeDoAddLabel(tokens.labelTokens().getOrCreateId("Person"), b);
                // Too many properties for the node's X1 record: they go to a dynamic record.
                for (int i = 0; i < 12; i++) {
                    // Twelve properties p0 to p11 on c put it in the <=20 bucket of the properties
                    // histogram.
                    state.nodeDoSetProperty(c, tokens.propertyKeyTokens().getOrCreateId("p" + i), Values.stringValue("value " + i));
                }
                int knows = tokens.relationshipTypeTokens().getOrCreateId("KNOWS");
                // Three KNOWS relationships, a to b, a to c and the loop c to c; both ends are new
                // in this batch, so the reservation gets true for each.
                for (long[] ends : new long[][] {{a, b}, {a, c}, {c, c}}) {
                    long relationship = transaction.reserveRelationship(ends[0], ends[1], knows, true, true);
                    state.relationshipDoCreate(relationship, knows, ends[0], ends[1]);
                }
                transaction.commit(state);
            }
            // The print stream flushes on each write, and the report is read only after the engine
            // is closed.
            new BlockStatistics(engine.stores(), EmptyMemoryTracker.INSTANCE).print(new PrintStream(output, true));
        }

        String report = output.toString();
        // The node checks only look between the two section headings, so they cannot match a line
        // from the relationship section.
        String nodes = report.substring(report.indexOf("Node stats"), report.indexOf("Relationship stats"));
        String relationships = report.substring(report.indexOf("Relationship stats"));
        assertTrue(report.contains("Number of label tokens: 1"), report);
        assertTrue(nodes.contains("Number of x1 records 3, number of xd records: 1"), nodes);
        // c has no label and a and b one each, giving <=0:1 and <=1:2.
        assertTrue(nodes.contains("Node labels count: [<=0:1, <=1:2, <=2:0,"), nodes);
        // a and b have no properties and c has 12, giving <=0:2 and <=20:1.
        assertTrue(nodes.contains("Properties count: [<=0:2, <=1:0, <=2:0, <=5:0, <=10:0, <=20:1, >20:0]"), nodes);
        // c's dynamic record: its data bytes and the rest of its units, which add up to the units.
        assertTrue(nodes.contains("Occupied/wasted bytes in used records 130B/126B"), nodes);
        assertTrue(relationships.contains("Number of x1 records 3, number of xd records: 0"), relationships);
        // a has both of its relationships, b one, c the one from a and its loop.
        assertTrue(relationships.contains("Relationship count: [<=0:0, <=1:1, <=2:2, <=5:0,"), relationships);
        // Per node, a and b have no loop and c has one, giving <=0:2 and <=1:1.
        assertTrue(relationships.contains("Number of loops per type: [<=0:2, <=1:1, <=2:0,"), relationships);
    }
}
