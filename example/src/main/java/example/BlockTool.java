/*
 * The example program: plays the host kernel and its tools on the command line, calling the
 * project's entry points and printing what they return.
 */
package example;

import java.util.ArrayList;
import java.util.List;
import org.neo4j.batchimport.api.input.Estimates;
import org.neo4j.common.EntityType;
import org.neo4j.internal.blockformat.estimation.HardwareKNN;
import org.neo4j.internal.blockformat.estimation.HardwareTier;
import org.neo4j.internal.blockformat.estimation.MachineSpec;
import org.neo4j.internal.schema.IndexType;
import org.neo4j.internal.schema.SchemaCommand;
import org.neo4j.kernel.KernelVersion;

public final class BlockTool {
    private static final String USAGE = "usage: estimate NODES RELATIONSHIPS NODE_PROPERTY_BYTES"
            + " RELATIONSHIP_PROPERTY_BYTES NODE_INDEXES RELATIONSHIP_INDEXES\n"
            + ImportCommand.USAGE;

    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            fail(USAGE);
        }
        switch (args[0]) {
            case "estimate" -> estimate(args);
            case "import" -> ImportCommand.run(args, KernelVersion.V2026_11);
            default -> fail(USAGE);
        }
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
