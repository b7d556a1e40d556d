/*
 * The schema rule access the engine factory gives a store migration: an index written by a
 * transaction through the engine is listed by it, and gone once deleted through it.
 */
package org.neo4j.internal.blockformat;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.neo4j.configuration.Config;
import org.neo4j.internal.schema.IndexDescriptor;
import org.neo4j.internal.schema.IndexPrototype;
import org.neo4j.internal.schema.SchemaDescriptors;
import org.neo4j.internal.schema.SchemaRule;
import org.neo4j.io.fs.DefaultFileSystemAbstraction;
import org.neo4j.io.pagecache.impl.muninn.MuninnPageCache;
import org.neo4j.kernel.KernelVersion;
import org.neo4j.kernel.impl.api.state.TxState;
import org.neo4j.scheduler.ThreadPoolJobScheduler;
import org.neo4j.wal.files.LogFiles;

class SchemaRuleMigrationAccessImplExtendedTest {
    @TempDir
    Path directory;

    @Test
    void ruleWrittenByATransactionIsListedAndDeleted() throws Exception {
        var fs = new DefaultFileSystemAbstraction();
        var layout = BlockDatabaseLayout.ofFlat(directory.resolve("db"));
        var factory = new BlockStorageEngineFactory();
        // The scheduler, the 32 MiB page cache and the log files are shared by the engine and both
        // migration accesses. They are closed last, in reverse order of opening.
        try (var scheduler = new ThreadPoolJobScheduler();
                var pageCache = new MuninnPageCache(fs, scheduler, MuninnPageCache.forMemory(32L << 20));
                var log = LogFiles.open(
                        fs, directory.resolve("logs"), BlockCommandReaderFactory.INSTANCE, KernelVersion.V2026_11)) {
            IndexDescriptor index;
            // The engine and its transaction are closed before any migration access opens, so the
            // access sees only what the commit left in the store.
            try (var engine = factory.create(fs, layout, pageCache, Config.defaults(), scheduler, log);
                    var transaction = engine.beginTransaction(null, null)) {
                var tokens = engine.tokenHolders();
                // getOrCreateId creates the label and property key tokens if they are absent, so
                // the schema can refer to them.
                index = IndexPrototype.forSchema(SchemaDescriptors.forLabel(
                                tokens.labelTokens().getOrCreateId("Person"),
                                tokens.propertyKeyTokens().getOrCreateId("name")))
                        .withName("person_name")
                        .materialise(transaction.reserveSchemaRule());
                // The new index is recorded in a TxState, and commit applies it.
                var state = new TxState();
                state.indexDoAdd(index);
                transaction.commit(state);
            }
            try (var access = factory.schemaRuleMigrationAccess(fs, layout, pageCache, Config.defaults(), scheduler, log)) {
                // The first access must list exactly the committed index before it deletes it.
                assertEquals(List.of(index), rules(access.getAll()));
                access.deleteSchemaRule(index.getId());
            }
            // A second, fresh access shows that the deletion outlived the close of the first one.
            try (var access = factory.schemaRuleMigrationAccess(fs, layout, pageCache, Config.defaults(), scheduler, log)) {
                assertEquals(List.of(), rules(access.getAll()));
            }
        }
    }

    /**
     * Copies the Iterable into a list, so assertEquals compares the contents in order.
     */
    private static List<SchemaRule> rules(Iterable<SchemaRule> rules) {
        var list = new ArrayList<SchemaRule>();
        rules.forEach(list::add);
        return list;
    }
}
