/*
 * Prints pre-import reports and checks the machine's hardware for a block-format import. Parsed
 * schema commands and Estimates go one of two ways. They can go to outputEstimates, which prints
 * schema command counts and entity counts and sizes. They can also go to a freshly created
 * HardwareKNN classifier, whose HardwareTier becomes a MachineSpec. A MachineSpecValidator, picked
 * from the hardware-validation level, compares the running machine's spec with that prediction
 * scaled up to peak storage, and either prints a warning or throws ImportValidationException.
 * importHardwareValidator ties the prediction and a validator into one ImportHardwareValidator.
 */
package org.neo4j.internal.blockformat.importer;

import java.io.IOException;
import java.io.PrintStream;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import org.neo4j.batchimport.api.BatchImporter;
import org.neo4j.batchimport.api.ImportHardwareValidator;
import org.neo4j.batchimport.api.ImportValidationException;
import org.neo4j.batchimport.api.input.Estimates;
import org.neo4j.batchimport.api.input.Input;
import org.neo4j.internal.blockformat.estimation.HardwareKNN;
import org.neo4j.internal.blockformat.estimation.HardwareTier;
import org.neo4j.internal.blockformat.estimation.MachineSpec;
import org.neo4j.internal.schema.SchemaCommand;
import org.neo4j.io.ByteUnit;
import org.neo4j.util.FeatureToggles;

/**
 * Contains utility code responsible for
 * <ul>
 *   <li>Predicting the hardware requirements</li>
 *   <li>Formatting the output, showing estimations</li>
 * </ul>
 *  for an import job.
 */
public interface BlockEstimations {

    /**
     * Read once, when the interface is initialised, and false unless the toggle is set. It only
     * adds the RAM and Cores rows to the informational sizing table; the Disk row is always
     * printed.
     */
    boolean SHOW_RAM_CPU_ESTIMATES = FeatureToggles.flag(BlockEstimations.class, "showRAMAndCPUEstimations", false);

    /**
     * Prints out estimates that can be known before a new (batch) import to the given {@link PrintStream}
     *
     * @param schemaCommands {@link List} of {@link SchemaCommand}, previously parsed, of the schema file
     * @param estimates {@link Estimates}
     * @param out Used for printing estimates
     */
    static void outputBatchEstimates(List<SchemaCommand> schemaCommands, Estimates estimates, PrintStream out) {
        // Batch imports pass false, so the dropped index and constraint counts and the "Includes
        // updates" lines are left out.
        outputEstimates(schemaCommands, estimates, false, out);
    }
    /**
     * Predicts the hardware requirements for an input file, by gathering metrics of the input file specifically,
     * and using those to predict the hardware options that would be best for the import job in question.
     *
     * @param schemaCommands {@link List} of {@link SchemaCommand}, previously parsed, of the schema file
     * @param estimates {@link Estimates}
     * @return A {@link HardwareTier}, which describes columns relevant to importing performance, for the perfect fit hardware
     */
    static HardwareTier predictHardwareRecommendations(List<SchemaCommand> schemaCommands, Estimates estimates)
            throws IOException {
        // Each call creates and closes its own classifier, so nothing stays open between
        // predictions; any IOException from creating or predicting reaches the caller.
        try (HardwareKNN classifier = HardwareKNN.create()) {
            return classifier.predict(schemaCommands, estimates);
        }
    }

    /**
     * Predicts the hardware requirements for an input file, by gathering metrics of the input file specifically,
     * and using those to predict the hardware options that would be best for the import job in question
     *
     * @param schemaCommands the schema file commands
     * @param estimates the estimates to use
     * @return the predicted machine specs
     */
    static MachineSpec predictMachineRecommendations(List<SchemaCommand> schemaCommands, Estimates estimates)
            throws IOException {
        // Runs the full classifier prediction and converts the resulting tier into a MachineSpec;
        // the validators compare against this spec.
        return predictHardwareRecommendations(schemaCommands, estimates).toMachineSpec();
    }

    /**
     * Returns an {@link Optional} of an instance of {@link MachineSpecValidator}
     * based on the {@link BatchImporter.HardwareValidation} and {@link PrintStream}
     * @param hardwareValidation the hardware validation configuration option
     * @param out the {@link PrintStream} to be associated with the {@link MachineSpecValidator} object,
     *              if created
     * @return an {@link Optional} of an instance of {@link MachineSpecValidator}
     * based on the {@link BatchImporter.HardwareValidation} and {@link PrintStream} being provided
     */
    static Optional<MachineSpecValidator> machineSpecValidator(
            BatchImporter.HardwareValidation hardwareValidation, PrintStream out) {
        // NONE yields null, which Optional.ofNullable turns into an empty Optional, so no
        // validation runs. INFORMATION prints the sizing table and the disk warning, WARNING
        // prints only the disk warning, and STRICT throws instead of printing.
        return Optional.ofNullable(
                switch (hardwareValidation) {
                    case NONE -> null;
                    case INFORMATION -> reportingDiskUsageValidator(out, true);
                    case WARNING -> reportingDiskUsageValidator(out, false);
                    case STRICT -> strictDiskUsageValidator();
                });
    }

    /**
     * Expands the storage for {@param predictedSpec} by a factor of 1.5 to account for peak storage requirements
     * @param predictedSpec the predicted machine specs to expand the storage by the scaling factor {@link #PEAK_STORAGE_SCALING}
     * @return the expanded predicted machine specs
     */
    static MachineSpec expandToPeakStorageSize(MachineSpec predictedSpec) {
        // Multiplies the byte count by 1.5 and truncates it to a long: 10 bytes become 15, and 3
        // bytes become 4 (4.5 truncated).
        return predictedSpec.withUpdatedStorage((long) (predictedSpec.diskSizeInBytes() * PEAK_STORAGE_SCALING));
    }

    /**
     * Prints out the schema command and entity estimates for an incremental import
     * @param input {@link Input}
     * @param numberOfThreads Number of threads to use during calculating the estimates
     * @param out The print stream to write the estimates to
     */
    static void outputIncrementalEstimates(Input input, int numberOfThreads, PrintStream out) throws IOException {
        // The estimation pass runs over the input with the given thread count, and
        // BlockPropertySizeCalculator sizes the property values.
        Estimates inputEstimates = input.validateAndEstimate(new BlockPropertySizeCalculator(), numberOfThreads);
        // The schema source is resolved and flattened before counting, and true adds the drop
        // counts and the update flags that the batch report leaves out.
        outputEstimates(
                BlockImportLogicHelpers.flattenAnyPotentialGraphTypeConstraints(
                        BlockImportLogicHelpers.assertResolvedSchemaCommands(input.schemaCommandSource())),
                inputEstimates,
                true,
                out);
    }

    static ImportHardwareValidator importHardwareValidator(MachineSpecValidator machineSpecValidator) {
        // Read once, when the validator is built, so every later validation compares against this
        // same snapshot and not the machine state at call time.
        final MachineSpec currentMachine = BlockBatchImportSteps.currentMachine();
        return (schemaCommands, estimates) -> {
            try {
                var predictedSpec = BlockEstimations.predictMachineRecommendations(schemaCommands, estimates);
                machineSpecValidator.validate(currentMachine, predictedSpec);
            } catch (IOException e) {
                // A failure in creating the classifier or predicting is reported as
                // ImportValidationException with this fixed message, keeping the IOException as
                // its cause.
                throw new ImportValidationException("Unable to perform the hardware prediction", e);
            }
        };
    }

    /**
     * A factor representing the scaling up of storage requirements at the peak of an import
     */
    double PEAK_STORAGE_SCALING = 1.5d;

    /**
     * Never throws on a storage shortfall; it only prints. The table shows the unscaled predicted
     * disk size, while the check below uses the size scaled up to peak.
     */
    static MachineSpecValidator reportingDiskUsageValidator(PrintStream out, boolean withInfo) {
        return (importSpec, predictedSpec) -> {
            if (withInfo) {
                out.println("Estimated server sizing:");
                columnPrint(
                        out,
                        "Disk",
                        predictedSpec.diskSize(),
                        "CRITICAL REQUIREMENT - Must be met or import will fail");
                if (SHOW_RAM_CPU_ESTIMATES) {
                    columnPrint(
                            out,
                            "RAM",
                            predictedSpec.ram(),
                            "TARGET MAXIMUM - Scalable; can run with fewer resources");
                    columnPrint(
                            out,
                            "Cores",
                            String.valueOf(predictedSpec.cores()),
                            "TARGET MAXIMUM - Scalable; lower count will only increase execution time");
                }
                out.println();
            }

            var peakStorage = expandToPeakStorageSize(predictedSpec);
            // Strict less-than, so a disk exactly equal to peak passes. Example: a predicted 80 GB
            // becomes a peak of 120 GB, so a 100 GB machine triggers the warning.
            if (importSpec.diskSizeInBytes() < peakStorage.diskSizeInBytes()) {
                // The warning text has no line terminator, so the NOTE printed next continues on
                // the same output line.
                out.printf("WARNING: " + storageWarning(importSpec.diskSize(), peakStorage.diskSize()));
                out.println(
                        "  NOTE the peak storage requirements are higher than the recommended specifications as "
                                + "some "
                                + "temporary data structures are required during the import process.");
                out.println();
            }
        };
    }

    /**
     * The first argument is the spec of the machine running the import, and the second is the
     * classifier's prediction. The reporting implementation prints, while the strict one throws
     * ImportValidationException.
     */
    @FunctionalInterface
    interface MachineSpecValidator {
        void validate(MachineSpec importSpec, MachineSpec predictedSpec) throws ImportValidationException;
    }

    /**
     * Prints nothing. It applies the same peak-scaled comparison as the reporting validator, but
     * aborts with the warning text as the exception message.
     */
    static MachineSpecValidator strictDiskUsageValidator() {

        return (importSpec, predictedSpec) -> {
            var peakStorage = expandToPeakStorageSize(predictedSpec);
            if (importSpec.diskSizeInBytes() < peakStorage.diskSizeInBytes()) {
                throw new ImportValidationException(
                        storageWarning(importSpec.diskSize(), peakStorage.diskSize()));
            }
        };
    }

    /**
     * Each half is formatted on its own and then joined, giving "This machine has A of storage but
     * the peak storage requirements for an import of this size could be as high as B".
     */
    private static String storageWarning(String actualSize, String predictedSize) {
        return "This machine has %s of storage but the peak storage requirements for an import of this size could be "
                        .formatted(actualSize)
                + "as high as %s"
                .formatted(predictedSize);
    }

    /**
     * The label plus its colon is padded to 6 characters and the value is left-aligned in 15, so
     * the rows line up. "Cores:" exactly fills its column.
     */
    private static void columnPrint(PrintStream out, String type, String value, String description) {
        out
                .printf(
                        "    %-6s %-15s [%s]%n", type + ":", value, description);
    }

    private static void outputEstimates(
            List<SchemaCommand> schemaCommands,
            Estimates estimates,
            boolean includeUpdatesAndDeletes,
            PrintStream out) {
        // With no schema commands the whole schema section, including its blank line, is skipped;
        // the entity section below is always printed.
        if (!schemaCommands.isEmpty()) {
            out.println("Schema commands:");
            // Commands are counted by their exact Create or Drop subtype; command kinds matching
            // none of these checks appear in no count.
            out.printf(
                    "  Indexes to be created: %d%n",
                    count(schemaCommands, cmd -> cmd instanceof SchemaCommand.IndexCommand.Create));
            if (includeUpdatesAndDeletes) {
                out.printf(
                        "  Indexes to be dropped: %d%n",
                        count(schemaCommands, cmd -> cmd instanceof SchemaCommand.IndexCommand.Drop));
            }
            out.printf(
                    "  Constraints to be created: %d%n",
                    count(schemaCommands, cmd -> cmd instanceof SchemaCommand.ConstraintCommand.Create));
            if (includeUpdatesAndDeletes) {
                out.printf(
                        "  Constraints to be dropped: %d%n",
                        count(schemaCommands, cmd -> cmd instanceof SchemaCommand.ConstraintCommand.Drop));
            }
            out.println();
        }

        out.println("Estimated entity counts / sizes:");
        // Counts print as plain integers, including 0 for an empty input.
        out.printf("  Nodes: %d%n", estimates.numberOfNodes());
        if (includeUpdatesAndDeletes) {
            out.printf("    Includes updates: %s%n", estimates.containsNodeUpdates());
        }
        out.printf("    Labels: %d%n", estimates.numberOfNodeLabels());
        out.printf("    Total property count: %d%n", estimates.numberOfNodeProperties());
        // The raw byte total is rendered in a human-readable unit by ByteUnit.bytesToString.
        out.printf("    Total properties size: %s%n", ByteUnit.bytesToString(estimates.sizeOfNodeProperties()));

        out.printf("  Relationships: %d%n", estimates.numberOfRelationships());
        if (includeUpdatesAndDeletes) {
            out.printf("    Includes updates: %s%n", estimates.containsRelationshipUpdates());
        }
        out.printf("    Total property count: %d%n", estimates.numberOfRelationshipProperties());
        out.printf("    Total properties size: %s%n", ByteUnit.bytesToString(estimates.sizeOfRelationshipProperties()));
        out.println();
    }

    /**
     * Walks the whole list once per call, so each printed line rescans the commands.
     */
    private static long count(List<SchemaCommand> commands, Predicate<SchemaCommand> filter) {
        return commands.stream().filter(filter).count();
    }
}
