/*
 * Runs the relationship IR writing stage of a resumable import. When the checkpoint shows that
 * this stage already finished, the stored state is loaded into the given RelationshipsIR.
 * Otherwise the IR is reset and every input relationship is streamed through the block import
 * helper, with token lookups for relationship types and property keys. The stores are then
 * checkpointed, and only after that is the step recorded as complete. A static helper turns an
 * input entity's properties into storage properties keyed by token id.
 */
package org.neo4j.internal.blockformat.importer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.ToIntFunction;

import org.neo4j.batchimport.api.Configuration;
import org.neo4j.batchimport.api.DetailedProgressReportBase;
import org.neo4j.batchimport.api.InputIterator;
import org.neo4j.batchimport.api.ResumableStateAccessor;
import org.neo4j.batchimport.api.input.Collector;
import org.neo4j.batchimport.api.input.Input;
import org.neo4j.internal.batchimport.cache.idmapping.IdMapper;
import org.neo4j.internal.batchimport.input.InputEntity;
import org.neo4j.internal.blockformat.Stores;
import org.neo4j.internal.blockformat.metadata.GBPTreeTokenStore;
import org.neo4j.internal.helpers.progress.ProgressListener;
import org.neo4j.io.async.AsyncBlockAccessor;
import org.neo4j.io.pagecache.context.CursorContext;
import org.neo4j.io.pagecache.context.CursorContextFactory;
import org.neo4j.io.pagecache.tracing.DatabaseFlushEvent;
import org.neo4j.storageengine.api.LogMetadataProvider;
import org.neo4j.storageengine.api.PropertyKeyValue;
import org.neo4j.storageengine.api.StorageProperty;
import org.neo4j.util.VisibleForTesting;

/**
 * Writes the relationships of the input as relationship IR, or resumes the IR from a checkpoint if this step
 * was already completed.
 */
class RelationshipsIRWritingStep {
    private final Stores stores;
    private final Input input;
    private final IdMapper idMapper;
    private final Configuration importConfiguration;
    private final Collector badCollector;
    private final LogMetadataProvider logMetadataProvider;
    private final CursorContextFactory contextFactory;
    private final ResumableStateAccessor resumableStateAccessor;
    private final DetailedProgressReportBase detailedProgressReport;

    /**
     * Only stores its collaborators; all the work happens in writeIR.
     */
    RelationshipsIRWritingStep(
            Stores stores,
            Input input,
            IdMapper idMapper,
            Configuration importConfiguration,
            Collector badCollector,
            LogMetadataProvider logMetadataProvider,
            CursorContextFactory contextFactory,
            ResumableStateAccessor resumableStateAccessor,
            DetailedProgressReportBase detailedProgressReport) {
        this.stores = stores;
        this.input = input;
        this.idMapper = idMapper;
        this.importConfiguration = importConfiguration;
        this.badCollector = badCollector;
        this.logMetadataProvider = logMetadataProvider;
        this.contextFactory = contextFactory;
        this.resumableStateAccessor = resumableStateAccessor;
        this.detailedProgressReport = detailedProgressReport;
    }

    /**
     * Either path leaves relationshipsIR ready for later stages: restored from the checkpoint, or
     * freshly written and marked as having completed all initial phases.
     */
    void writeIR(RelationshipsIR relationshipsIR, ProgressListener progressListener) throws IOException {
        final var resumer = ResumableImportCheckpoint.resumer(resumableStateAccessor);
        final var lastCompletedStep = resumer.getLastCompletedStep();
        // Whether to skip is decided solely by the last completed step stored in the resumable
        // state.
        if (ResumableImportCheckpoint.Step.RELATIONSHIP_IR_WRITING.isCompletedBy(lastCompletedStep)) {
            // this step was completed, no need to import the relationships
            resumer.resume(relationshipsIR);
        } else {
            // Puts the IR in its starting state before any relationship is written in this run.
            relationshipsIR.resumeFromStart();

            detailedProgressReport.relationshipRangeDivisionTimer().start();
            // The input iterator is closed even when writing throws.
            try (InputIterator relationships =
                    input.relationships(badCollector).iterator()) {
                BlockImportLogicHelpers.writeRelationships(
                        relationships,
                        relationshipsIR,
                        progressListener,
                        1,
                        idMapper,
                        tokens(stores.relationshipTypeTokenStore),
                        tokens(stores.propertyKeyTokenStore),
                        badCollector,
                        importConfiguration);
            }
            // Marks the end of input for the IR before the stores are flushed.
            relationshipsIR.onAllInitialPhasesComplete();

            // The stores are flushed before the step is recorded, so a recorded
            // RELATIONSHIP_IR_WRITING step never points at unflushed data; a crash in between only
            // makes a later run repeat this step.
            try (CursorContext context = contextFactory.create("writeRelationshipsIR")) {
                stores.checkpoint(DatabaseFlushEvent.NULL, AsyncBlockAccessor.EMPTY_ASYNC_BLOCK_ACCESSOR, context);
            }
            // The timer covers input reading, IR writing and the flush; the resumed path is not
            // timed.
            detailedProgressReport.relationshipRangeDivisionTimer().end();

            // Saves the step along with the IR state, the bad collector and the progress report,
            // which the resumer reads back on a later run.
            ResumableImportCheckpoint.checkpoint(
                    ResumableImportCheckpoint.Step.RELATIONSHIP_IR_WRITING,
                    resumableStateAccessor,
                    badCollector,
                    relationshipsIR,
                    detailedProgressReport);
        }
    }

    /**
     * Each call creates a new getter from the id mapper; the method is protected so tests can
     * override it.
     */
    @VisibleForTesting
    protected IdMapper.Getter idGetter() {
        return idMapper.newGetter();
    }

    /**
     * An entity with no properties gets the shared empty list and nothing is allocated. Otherwise
     * each key name is resolved through the lookup and paired with its value, keeping input order
     * and keeping repeated keys as separate entries; for example, properties name and age become
     * two PropertyKeyValue entries with the token ids the lookup returns.
     */
    static List<StorageProperty> propertiesKeyValues(
            InputEntity entity, ToIntFunction<String> propertyKeyTokenLookup) {
        final List<InputEntity.Property> properties = entity.properties;
        if (properties.isEmpty()) {
            return Collections.emptyList();
        }

        final var keyedProps = new ArrayList<StorageProperty>(properties.size());
        for (InputEntity.Property property : properties) {
            int key = propertyKeyTokenLookup.applyAsInt(property.keyName());
            keyedProps.add(new PropertyKeyValue(key, property.asValue()));
        }
        return keyedProps;
    }

    /**
     * Token access for one token store, built with the kernel version reported by the log metadata
     * provider.
     */
    private BlockBatchImporterLogic.BatchingTokens tokens(GBPTreeTokenStore tokenStore) {
        return new BlockBatchImporterLogic.BatchingTokens(
                tokenStore, logMetadataProvider.kernelVersion(), contextFactory);
    }
}
