/*
 * What the driver of an import decides: whether it is an initial import into a new store or an
 * incremental one, the first node and relationship ids to hand out, the hardware check, the id
 * mapper, and whether nodes missing from the store are created when relationships reach them. The
 * defaults are those of an initial import; Incremental gives those of an import into an existing
 * store.
 */
package org.neo4j.internal.blockformat.importer;

import java.io.IOException;

import org.neo4j.batchimport.api.Configuration;
import org.neo4j.batchimport.api.ImportHardwareValidator;
import org.neo4j.batchimport.api.input.Estimates;
import org.neo4j.batchimport.api.input.IdType;
import org.neo4j.batchimport.api.input.Input;
import org.neo4j.function.ThrowingSupplier;
import org.neo4j.internal.batchimport.cache.NumberArrayFactory;
import org.neo4j.internal.batchimport.cache.idmapping.IdMapper;
import org.neo4j.internal.batchimport.cache.idmapping.IdMappers;
import org.neo4j.internal.batchimport.cache.idmapping.IndexIdMapper;
import org.neo4j.memory.MemoryTracker;

public interface CustomizationHooks {
    default boolean isInitialImport() {
        return true;
    }

    default long firstIncrementalNodeId() {
        return 0;
    }

    default long firstIncrementalMappedRelationshipId() {
        return 0;
    }

    default ImportHardwareValidator hardwareValidator() {
        return (schemaCommands, estimates) -> {};
    }

    default boolean lazilyCreateNodes() {
        return false;
    }

    /**
     * The mapper from input ids to node ids, by default one for input ids of idType. The
     * indexing context gives the store's indexes to mappers of an incremental import that look
     * ids up in them.
     */
    default IdMapper idMapper(
            Input input,
            Estimates estimates,
            Configuration configuration,
            NumberArrayFactory numberArrayFactory,
            MemoryTracker memoryTracker,
            BatchNodeInputs nodeInputs,
            ThrowingSupplier<BlockBatchImporterLogic.IndexingContext, IOException> indexingContext)
            throws IOException {
        return IdMappers.idMapper(
                idType(),
                numberArrayFactory,
                input.groups(),
                configuration.strictNodeCheck(),
                memoryTracker,
                estimates.numberOfNodes(),
                nodeInputs);
    }

    default IdType idType() {
        return IdType.STRING;
    }

    /**
     * An import into an existing store. The driver gives the store's high node and mapped
     * relationship ids as the first ids to hand out. Input ids are found through the store's
     * indexes: each id group names a label whose unique index of one property holds them.
     */
    interface Incremental extends CustomizationHooks {
        @Override
        default boolean isInitialImport() {
            return false;
        }

        @Override
        default IdMapper idMapper(
                Input input,
                Estimates estimates,
                Configuration configuration,
                NumberArrayFactory numberArrayFactory,
                MemoryTracker memoryTracker,
                BatchNodeInputs nodeInputs,
                ThrowingSupplier<BlockBatchImporterLogic.IndexingContext, IOException> indexingContext)
                throws IOException {
            var indexing = indexingContext.get();
            return new IndexIdMapper(
                    input.groups(), indexing.schemaCache, indexing.tokenHolders, indexing.indexProviders);
        }
    }
}
