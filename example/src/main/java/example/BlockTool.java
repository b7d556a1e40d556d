/*
 * The example program: plays the host kernel and its tools on the command line, calling the
 * project's entry points and printing what they return.
 */
package example;

import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import org.neo4j.batchimport.api.input.Estimates;
import org.neo4j.common.EntityType;
import org.neo4j.configuration.BlockStorageSettings;
import org.neo4j.configuration.Config;
import org.neo4j.internal.blockformat.BlockDatabaseLayout;
import org.neo4j.internal.blockformat.BlockStorageEngine;
import org.neo4j.internal.blockformat.BlockStorageEngineFactory;
import org.neo4j.internal.blockformat.Stores;
import org.neo4j.internal.blockformat.estimation.HardwareKNN;
import org.neo4j.internal.blockformat.estimation.HardwareTier;
import org.neo4j.internal.blockformat.estimation.MachineSpec;
import org.neo4j.internal.schema.IndexType;
import org.neo4j.internal.schema.SchemaCommand;
import org.neo4j.io.fs.DefaultFileSystemAbstraction;
import org.neo4j.io.pagecache.impl.muninn.MuninnPageCache;
import org.neo4j.kernel.KernelVersion;
import org.neo4j.scheduler.ThreadPoolJobScheduler;
import org.neo4j.storageengine.api.StoreId;
import org.neo4j.wal.files.LogFiles;

public final class BlockTool {
    private static final String USAGE = "usage: estimate NODES RELATIONSHIPS NODE_PROPERTY_BYTES"
            + " RELATIONSHIP_PROPERTY_BYTES NODE_INDEXES RELATIONSHIP_INDEXES\n"
            + "       create DIR [--set NAME=VALUE]...\n"
            + "       info DIR [--set NAME=VALUE]...\n"
            + ImportCommand.USAGE;
    private static final long PAGE_CACHE_MEMORY = 64L << 20;
    /**
     * The kernel version the host gives a new database.
     */
    private static final KernelVersion KERNEL_VERSION = KernelVersion.V2026_11;

    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            fail(USAGE);
        }
        switch (args[0]) {
            case "estimate" -> estimate(args);
            case "create", "info" -> store(args);
            case "import" -> ImportCommand.run(args, KERNEL_VERSION);
            default -> fail(USAGE);
        }
    }

    /**
     * Plays the host: makes the file system, job scheduler, page cache, configuration and
     * transaction log, then creates or opens the store through the engine factory.
     */
    private static void store(String[] args) throws Exception {
        if (args.length < 2 || args.length % 2 != 0) {
            fail(USAGE);
        }
        var config = Config.newBuilder().addSettingsDeclaration(BlockStorageSettings.class);
        for (int i = 2; i < args.length; i += 2) {
            String[] setting = args[i + 1].split("=", 2);
            if (!args[i].equals("--set") || setting.length != 2) {
                fail(USAGE);
            }
            try {
                config.setRaw(setting[0], setting[1]);
            } catch (IllegalArgumentException e) {
                fail(e.getMessage());
            }
        }
        var layout = BlockDatabaseLayout.ofFlat(Path.of(args[1]));
        var factory = new BlockStorageEngineFactory();
        var fs = new DefaultFileSystemAbstraction();
        try (var scheduler = new ThreadPoolJobScheduler();
                var pageCache = new MuninnPageCache(fs, scheduler, MuninnPageCache.forMemory(PAGE_CACHE_MEMORY))) {
            boolean create = args[0].equals("create");
            if (create == factory.storageExists(fs, layout)) {
                fail(layout.databaseDirectory() + (create ? " already holds a block store" : " holds no block store"));
            }
            try (var log = LogFiles.open(fs, layout.getTransactionLogsDirectory(), null, KERNEL_VERSION);
                    var engine = create
                            ? factory.create(fs, layout, pageCache, config.build(), scheduler, log)
                            : factory.open(fs, layout, pageCache, config.build(), scheduler, log)) {
                if (create) {
                    System.out.println("created a block store in " + layout.databaseDirectory());
                }
                info(engine);
            }
        }
    }

    private static void info(BlockStorageEngine engine) {
        Stores stores = engine.stores();
        StoreId storeId = stores.metaDataStore.getStoreId();
        System.out.printf(
                "store id: %s/%s created %s random %d%n",
                storeId.storageEngineName(),
                storeId.formatName(),
                Instant.ofEpochMilli(storeId.getCreationTime()),
                storeId.random());
        System.out.println("external store id: " + stores.metaDataStore.getExternalStoreId().id());
        System.out.printf(
                "format version: %d.%d (%s)%n", storeId.majorVersion(), storeId.minorVersion(), stores.layoutVersion());
        var sizes = stores.recordSizes;
        System.out.printf(
                "record unit sizes: x1 node %d, x1 relationships %d, xd node %d, xd relationships %d%n",
                sizes.x1NodeRecordUnitSize,
                sizes.x1RelationshipsRecordUnitSize,
                sizes.xdNodeRecordUnitSize,
                sizes.xdRelationshipsRecordUnitSize);
        System.out.printf(
                "high ids: x1 %d, xd node %d, xd relationships %d, big values %d, relationship id map %d%n",
                stores.x1Store.getHighId(),
                stores.dynamicNodeStore.getHighId(),
                stores.dynamicRelationshipStore.getHighId(),
                stores.bigPropertyValueStore.getHighId(),
                stores.relationshipIdMapStore.getHighId());
        var tokens = engine.tokenHolders();
        System.out.printf(
                "tokens: labels %d, relationship types %d, property keys %d%n",
                tokens.labelTokens().getAllTokens().size(),
                tokens.relationshipTypeTokens().getAllTokens().size(),
                tokens.propertyKeyTokens().getAllTokens().size());
        int rules = 0;
        for (var ignored : engine.schemaCache().indexes()) {
            rules++;
        }
        for (var ignored : engine.schemaCache().constraints()) {
            rules++;
        }
        System.out.println("schema rules: " + rules);
        System.out.printf(
                "vector stores: %d (%s)%n",
                stores.vectorStores.numVectorStores(),
                stores.vectorStores.enabled() ? "enabled" : "disabled");
        String ontology = stores.ontology.get();
        System.out.println("ontology: " + (ontology != null ? ontology : "none"));
    }

    private static void estimate(String[] args) throws Exception {
        long[] numbers = numbers(args, 6);
        List<SchemaCommand> schemaCommands = new ArrayList<>();
        for (int i = 0; i < numbers[4]; i++) {
            schemaCommands.add(new SchemaCommand.IndexCommand.Create(
                    "node_index_" + i, false, IndexType.RANGE, EntityType.NODE, "Label", List.of("property" + i)));
        }
        for (int i = 0; i < numbers[5]; i++) {
            schemaCommands.add(new SchemaCommand.IndexCommand.Create(
                    "relationship_index_" + i, false, IndexType.RANGE, EntityType.RELATIONSHIP, "TYPE", List.of("property" + i)));
        }
        Estimates estimates = new Estimates(numbers[0], numbers[1], 0, 0, numbers[2], numbers[3], 0, false, false);
        try (HardwareKNN knn = HardwareKNN.create()) {
            HardwareTier tier = knn.predict(schemaCommands, estimates);
            MachineSpec spec = tier.toMachineSpec();
            System.out.printf("tier: %s%nram: %s%ncores: %d%ndisk: %s%n", tier, spec.ram(), spec.cores(), spec.diskSize());
        }
    }

    private static long[] numbers(String[] args, int count) {
        if (args.length != count + 1) {
            fail(USAGE);
        }
        long[] numbers = new long[count];
        for (int i = 0; i < count; i++) {
            try {
                numbers[i] = Long.parseLong(args[i + 1]);
            } catch (NumberFormatException e) {
                fail(USAGE);
            }
        }
        return numbers;
    }

    static void fail(String message) {
        System.err.println(message);
        System.exit(1);
    }
}
