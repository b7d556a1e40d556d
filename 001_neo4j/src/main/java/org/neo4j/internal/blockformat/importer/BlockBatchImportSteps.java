/*
 * The steps of a block-format batch import, in the order a driver calls them: initialize with the
 * input and the driver's hooks, import the schema, the nodes, prepare and import the
 * relationships, post-process, close. currentMachine describes the machine the import runs on.
 */
package org.neo4j.internal.blockformat.importer;

import java.io.Closeable;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import org.neo4j.batchimport.api.input.Input;
import org.neo4j.internal.blockformat.estimation.MachineSpec;
import oshi.SystemInfo;
import oshi.hardware.HardwareAbstractionLayer;

public interface BlockBatchImportSteps extends Closeable {
    void initialize(Input input, CustomizationHooks customizationHooks) throws IOException;

    void importSchema() throws IOException;

    void importNodes() throws IOException;

    void prepareRelationshipImport() throws IOException;

    void importRelationships() throws IOException;

    void postProcessing(Set<PostProcessingTask> tasks) throws IOException;

    @Override
    void close() throws IOException;

    /**
     * RAM in whole GiB, logical cores, and the usable bytes of the file store of the working
     * directory.
     */
    static MachineSpec currentMachine() {
        HardwareAbstractionLayer hardware = new SystemInfo().getHardware();
        try {
            long usableDisk = Files.getFileStore(Path.of("").toAbsolutePath()).getUsableSpace();
            return new MachineSpec(
                    (int) (hardware.getMemory().getTotal() >> 30),
                    hardware.getProcessor().getLogicalProcessorCount(),
                    usableDisk);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
