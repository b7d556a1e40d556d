/*
 * Applies a batch of index and constraint create and drop commands to the block-format stores
 * during an import, and counts what failed. createSchemaUpdates checks raw SchemaCommands against
 * what already exists and splits them into four lists with progress estimates. update then drops
 * constraints, drops indexes, writes every new rule into the schema store and schema cache,
 * populates the new indexes and validates the new constraints, in that fixed order. Dropping an
 * index-backed constraint passes its owned index id to the index-drop step through a shared map.
 * Failed creations are gathered in a RollbackProcess that removes their rules at the end, and any
 * failed removal marks the result fatal.
 */
package org.neo4j.internal.blockformat.importer;

import static org.neo4j.batchimport.api.input.ApplicationMode.CREATE;
import static org.neo4j.batchimport.api.input.ApplicationMode.DELETE;

import java.io.IOException;
import java.io.PrintStream;
import java.io.Serializable;
import java.nio.file.OpenOption;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.Set;
import java.util.function.Function;
import java.util.function.LongFunction;
import java.util.function.Predicate;

import org.apache.commons.lang3.mutable.MutableInt;
import org.eclipse.collections.api.factory.Lists;
import org.eclipse.collections.api.factory.Sets;
import org.eclipse.collections.api.factory.primitive.IntSets;
import org.eclipse.collections.api.factory.primitive.LongObjectMaps;
import org.eclipse.collections.api.list.MutableList;
import org.eclipse.collections.api.map.primitive.LongObjectMap;
import org.eclipse.collections.api.map.primitive.MutableLongObjectMap;
import org.eclipse.collections.api.set.ImmutableSet;
import org.eclipse.collections.api.set.MutableSet;
import org.eclipse.collections.api.set.primitive.IntSet;
import org.neo4j.batchimport.api.ConstraintsValidator;
import org.neo4j.batchimport.api.DetailedProgressReportBase;
import org.neo4j.batchimport.api.IndexImporterFactory;
import org.neo4j.batchimport.api.IndexesLifecycleManager;
import org.neo4j.batchimport.api.input.Collector;
import org.neo4j.common.EntityType;
import org.neo4j.configuration.Config;
import org.neo4j.exceptions.KernelException;
import org.neo4j.function.ThrowingSupplier;
import org.neo4j.internal.blockformat.BlockCachedStoreCursors;
import org.neo4j.internal.blockformat.BlockStorageReader;
import org.neo4j.internal.blockformat.CursorAccessPatternTracer;
import org.neo4j.internal.blockformat.InternalErrorTracer;
import org.neo4j.internal.blockformat.Stores;
import org.neo4j.internal.blockformat.importer.BlockBatchImporterLogic.BatchingTokens;
import org.neo4j.internal.helpers.Format;
import org.neo4j.internal.helpers.progress.ProgressListener;
import org.neo4j.internal.schema.ConstraintDescriptor;
import org.neo4j.internal.schema.IndexDescriptor;
import org.neo4j.internal.schema.IndexType;
import org.neo4j.internal.schema.SchemaCommand;
import org.neo4j.internal.schema.SchemaCommand.ConstraintCommand;
import org.neo4j.internal.schema.SchemaCommand.IndexCommand;
import org.neo4j.internal.schema.SchemaRule;
import org.neo4j.internal.schema.SchemaTokens;
import org.neo4j.internal.schema.StorageEngineIndexingBehaviour;
import org.neo4j.io.fs.FileSystemAbstraction;
import org.neo4j.io.layout.DatabaseLayout;
import org.neo4j.io.pagecache.PageCache;
import org.neo4j.io.pagecache.context.CursorContext;
import org.neo4j.io.pagecache.context.CursorContextFactory;
import org.neo4j.io.pagecache.tracing.PageCacheTracer;
import org.neo4j.kernel.KernelVersionProvider;
import org.neo4j.kernel.api.index.KernelSchemaLifecycleContext;
import org.neo4j.logging.InternalLog;
import org.neo4j.logging.internal.LogService;
import org.neo4j.memory.MemoryTracker;
import org.neo4j.scheduler.JobScheduler;
import org.neo4j.storageengine.api.ReadableStorageEngine;
import org.neo4j.storageengine.api.StorageEngineCharacteristics;
import org.neo4j.storageengine.api.StorageReader;
import org.neo4j.storageengine.api.cursor.StoreCursors;
import org.neo4j.token.TokenHolders;
import org.neo4j.values.ElementIdMapper;

/**
 * Holds the stores and the two schema collaborators that every step of update uses. The index
 * lifecycle manager is made once in the constructor and only released by close, so close must come
 * after the last update on the instance.
 */
public class ImporterSchemaManager implements AutoCloseable {
    private final Stores stores;
    private final TokenHolders tokenHolders;
    /**
     * Receives one failure per schema command that could not be applied: a missing name, a
     * rejected delete, an I/O error or a failed index population. The counts returned in
     * SchemaResults are kept separately from this collector.
     */
    private final Collector badCollector;
    /**
     * Builds the single ProgressListener used for a whole update run, sized by
     * SchemaUpdates.estimateTotal. Drops advance it by one each, index population by scaled
     * fractions and constraint validation through the validator.
     */
    private final LongFunction<ProgressListener> progressFactory;
    private final IndexesLifecycleManager indexesLifecycleManager;
    private final ConstraintsValidator constraintsValidator;
    private final InternalLog log;
    /**
     * Supplies the schema timer wrapped around update and the per-entity-type counters for
     * processed, created and deleted rules.
     */
    private final DetailedProgressReportBase detailedProgressReport;
    private final KernelVersionProvider kernelVersionProvider;

    /**
     * Builds one KernelSchemaLifecycleContext over a read-only storage engine view of the same
     * stores and token holders. The same context goes to both factories, so index population and
     * constraint validation work from one set of stores, tokens, page cache and collector.
     */
    ImporterSchemaManager(
            Config config,
            FileSystemAbstraction fileSystem,
            DatabaseLayout databaseLayout,
            Stores stores,
            TokenHolders tokenHolders,
            CursorContextFactory contextFactory,
            IndexImporterFactory indexImporterFactory,
            Function<KernelSchemaLifecycleContext, ConstraintsValidator> constraintsValidatorFactory,
            PageCache pageCache,
            KernelVersionProvider kernelVersionProvider,
            JobScheduler jobScheduler,
            PageCacheTracer pageCacheTracer,
            LogService logService,
            Collector badCollector,
            LongFunction<ProgressListener> progressFactory,
            MemoryTracker memoryTracker,
            DetailedProgressReportBase detailedProgressReport)
            throws IOException {
        this.stores = stores;
        this.tokenHolders = tokenHolders;
        this.badCollector = badCollector;
        this.progressFactory = progressFactory;
        // Used only when a whole step throws, to keep the stack trace that the progress output
        // leaves out.
        this.log = logService.getInternalLog(getClass());
        this.detailedProgressReport = detailedProgressReport;
        this.kernelVersionProvider = kernelVersionProvider;
        var lifecycleContext = new KernelSchemaLifecycleContext(
                config,
                readableStorageEngine(stores, tokenHolders, contextFactory),
                databaseLayout,
                fileSystem,
                pageCache,
                kernelVersionProvider,
                jobScheduler,
                tokenHolders,
                ElementIdMapper.PLACEHOLDER,
                contextFactory,
                pageCacheTracer,
                logService,
                badCollector,
                memoryTracker);
        // This manager is owned by the instance and is closed in close; index creation, index
        // drops and rollback all go through it.
        indexesLifecycleManager = indexImporterFactory.getLifecycleManager(lifecycleContext);
        constraintsValidator = constraintsValidatorFactory.apply(lifecycleContext);
    }

    /**
     * Creates/drops indexes/constraints in predefined order:
     * <ul>
     *     <li>Drop constraints</li>
     *     <li>Drop indexes</li>
     *     <li>Create indexes</li>
     *     <li>Create constraints</li>
     * </ul>
     *
     * Regarding the rollback of the create commands:
     * <ul>
     *     <li>Remove from schema store and schema cache any indexes that failed during creation, along with their owning constraints</li>
     *     <li>Remove from schema store and schema cache any constraints that failed during validation</li>
     * </ul>
     *
     * @param progressOutput for outputting progress and results of drop/creation of indexes/constraints.
     */
    SchemaResults update(
            SchemaUpdates updatesToPerform,
            Predicate<IndexDescriptor> indexPopulationChecker,
            SchemaRuleIdAllocation schemaRuleIdAllocation,
            PrintStream progressOutput,
            CursorContext cursorContext) {
        // Started before the progress listener is opened and ended in the finally block, so the
        // timer also stops when a step throws out of update.
        detailedProgressReport.schemaTimer().start();
        // The listener is sized from the estimate computed in SchemaUpdates.create and is closed
        // after rollback has run, so rollback output comes before it is closed.
        try (var indexingProgress = progressFactory.apply(updatesToPerform.estimateTotal)) {
            // Collects indexes that failed population and constraints that failed validation;
            // nothing is removed until run is called at the end of update.
            var rollback = new RollbackProcess();
            // Maps an owned index id to the name of the constraint that owned it. dropConstraints
            // fills it and dropIndexes reads it, which is why constraints must be dropped first.
            var backingIndexesToDelete = LongObjectMaps.mutable.<String>empty();
            // Every step is wrapped so that an exception counts as a single failure and the later
            // steps still run. If dropConstraints throws while five drops are pending,
            // failedConstraintDrops is 1, not 5.
            var failedConstraintDrops = performOperationAndTrackFailures(
                    progressOutput,
                    "drop constraints",
                    () -> dropConstraints(
                            updatesToPerform.constraintsToDrop,
                            backingIndexesToDelete,
                            progressOutput,
                            indexingProgress,
                            cursorContext));

            // Besides the named drops, this removes the indexes owned by constraints deleted in
            // the previous step, which are only known once that step has run.
            var failedIndexDrops = performOperationAndTrackFailures(
                    progressOutput,
                    "drop indexes",
                    () -> dropIndexes(
                            updatesToPerform.indexesToDrop,
                            backingIndexesToDelete,
                            progressOutput,
                            indexingProgress,
                            cursorContext));
            // Output lists filled by the schema-store step: only indexes that pass the population
            // checker land here, while every constraint written to the store is queued for
            // validation.
            var indexesToCreate = Lists.mutable.<IndexDescriptor>empty();
            var constraintsToCreateThenValidate =
                    Lists.mutable.<ConstraintDescriptor>empty();
            // Runs outside the failure wrapper: an IOException while writing a rule is caught per
            // rule and counted in the result, but any other exception leaves update directly.
            var schemaStoreCreationResult = updateSchemaStoreBeforeAddingIndexesAndConstraints(
                    updatesToPerform,
                    indexPopulationChecker,
                    indexesToCreate,
                    constraintsToCreateThenValidate,
                    schemaRuleIdAllocation,
                    progressOutput,
                    cursorContext);
            // Rules that could not be written plus indexes whose population failed. One write
            // failure and two population failures give 3.
            var failedIndexCreates = schemaStoreCreationResult.failedIndexes
                    + performOperationAndTrackFailures(
                            progressOutput,
                            "create indexes",
                            () -> createIndexes(
                                    indexesToCreate,
                                    rollback,
                                    progressOutput,
                                    indexingProgress,
                                    updatesToPerform.estimateTotalPerPart,
                                    schemaStoreCreationResult));
            // createIndexes and validateConstraints both remove failed names from the id maps held
            // in schemaStoreCreationResult, so the maps passed on below hold only surviving rules.
            var failedConstraintValidations = schemaStoreCreationResult.failedConstraints
                    + performOperationAndTrackFailures(
                            progressOutput,
                            "validate constraints",
                            () -> validateConstraints(
                                    constraintsToCreateThenValidate,
                                    rollback,
                                    progressOutput,
                                    indexingProgress,
                                    schemaStoreCreationResult));

            // hasFatalError starts as false; run returns these results unchanged, or a copy with
            // the flag set if removing any failed rule went wrong.
            return rollback.run(
                    new SchemaResults(
                            failedIndexCreates,
                            failedIndexDrops,
                            failedConstraintValidations,
                            failedConstraintDrops,
                            false,
                            schemaStoreCreationResult.indexIdAllocation,
                            schemaStoreCreationResult.constraintIdAllocation),
                    progressOutput,
                    cursorContext);
        } finally {
            detailedProgressReport.schemaTimer().end();
        }
    }

    @Override
    public void close() {
        indexesLifecycleManager.close();
    }

    /**
     * Returns the failure count the action reports. Any exception is logged with its stack trace,
     * printed as a warning with only its message, and counted as exactly one failure.
     */
    private int performOperationAndTrackFailures(
            PrintStream progressOutput,
            String operation,
            ThrowingSupplier<Integer, Exception> action) {
        try {
            return action.get();
        } catch (Exception ex) {
            log.error("An error occurred when performing the operation: " + operation, ex);
            progressOutput.printf("WARNING: Error occurred whilst trying to %s: %s%n", operation, ex.getMessage());
            return 1;
        }
    }

    /**
     * Writes a rule to the schema store and schema cache for every create command before any index
     * is populated or any constraint validated. Returns the number of indexes and constraints that
     * could not be written, plus maps from rule name to the id of each rule written; the indexes
     * and constraints arguments are filled as outputs.
     */
    private SchemaStoreCreationResult updateSchemaStoreBeforeAddingIndexesAndConstraints(
            SchemaUpdates updatesToPerform,
            Predicate<IndexDescriptor> indexPopulationChecker,
            MutableList<IndexDescriptor> indexes,
            MutableList<ConstraintDescriptor> constraints,
            SchemaRuleIdAllocation schemaRuleIdAllocation,
            PrintStream progressOutput,
            CursorContext cursorContext) {
        var indexFails = new MutableInt();
        Map<String, Long> indexIdAllocation = new HashMap<>();
        // The processed counter goes up for every command, including ones whose rule then fails to
        // write.
        for (var indexCommand : updatesToPerform.indexesToCreate) {
            detailedProgressReport
                    .indexStats(indexCommand.entityType())
                    .numProcessed()
                    .increment(); // ApplicationMode.CREATE
            addToSchemaStore(indexCommand, schemaRuleIdAllocation, progressOutput, cursorContext)
                    .ifPresentOrElse(
                            ix -> {
                                // An index the checker rejects is still written to the store and
                                // recorded in the id map; it is only left out of population.
                                if (indexPopulationChecker.test(ix)) {
                                    indexes.add(ix);
                                }
                                // The id of every written index is recorded under its name,
                                // whether or not the index is populated.
                                indexIdAllocation.put(ix.getName(), ix.getId());
                            },
                            indexFails::increment);
        }

        var constraintFails = new MutableInt();
        Map<String, Long> constraintIdAllocation = new HashMap<>();
        for (var constraintCommand : updatesToPerform.constraintsToCreate) {
            detailedProgressReport
                    .constraintStats(constraintCommand.entityType())
                    .numProcessed()
                    .increment(); // ApplicationMode.CREATE
            // The prototype is built once and used both for the conflict check and for the write,
            // so the descriptor that was checked is the one that gets stored.
            var prototype = constraintCommand.toPrototype(tokenHolders);
            var descriptor = prototype.descriptor();
            // Constraint commands with a new name can still clash with an existing constraint on
            // the same label or relationship type, which the name-only filtering in
            // createSchemaUpdates does not catch.
            var conflicting = findConflictingConstraint(descriptor);
            if (conflicting.isPresent()) {
                var existing = conflicting.get();
                // Only IF NOT EXISTS with a definition equal to the existing one apart from its
                // name is a quiet skip. A conflicting but different definition counts as a failure
                // even under IF NOT EXISTS, and so does any clash without it.
                if (constraintCommand.ifNotExists() && descriptor.equalsIgnoreName(existing)) {
                    progressOutput.printf(
                            "The constraint '%s' already exists as '%s' so skipping CREATE commands%n",
                            constraintCommand.name(), existing.getName());
                } else {
                    progressOutput.printf(
                            "WARNING: Unable to CREATE the constraint '%s' as it conflicts with the existing constraint"
                                    + " '%s'%n",
                            constraintCommand.name(), existing.getName());
                    constraintFails.increment();
                }
                // Skipped and conflicting commands write no rule and add nothing to the id maps or
                // the output lists.
                continue;
            }
            addToSchemaStore(constraintCommand, schemaRuleIdAllocation, progressOutput, cursorContext, prototype)
                    .ifPresentOrElse(
                            constraintAndIndex -> {
                                constraints.add(constraintAndIndex.constraintDescriptor());
                                var backingIndex = constraintAndIndex.backingIndex;
                                // The prototype gives a null backing index when the constraint
                                // owns no index; then only the constraint id is recorded.
                                if (backingIndex != null) {
                                    // Like plain indexes, a backing index is written either way
                                    // but only populated when the checker accepts it.
                                    if (indexPopulationChecker.test(backingIndex)) {
                                        indexes.add(backingIndex);
                                    }
                                    indexIdAllocation.put(backingIndex.getName(), backingIndex.getId());
                                }
                                constraintIdAllocation.put(
                                        constraintAndIndex.constraintDescriptor.getName(),
                                        constraintAndIndex.constraintDescriptor.getId());
                            },
                            constraintFails::increment);
        }
        return new SchemaStoreCreationResult(
                indexFails.intValue(), constraintFails.intValue(), indexIdAllocation, constraintIdAllocation);
    }

    /**
     * Looks up each constraint by name in the schema cache and deletes its rule from the schema
     * store. For index-backed constraints that were deleted, the owned index id is queued for
     * dropIndexes. Returns the number of commands that did not end in a deletion.
     */
    private int dropConstraints(
            List<ConstraintCommand.Drop> constraintsToDrop,
            MutableLongObjectMap<String> backingIndexesToDelete,
            PrintStream progressOutput,
            ProgressListener dropProgress,
            CursorContext cursorContext) {
        if (constraintsToDrop.isEmpty()) {
            return 0;
        }
        var descriptorCount = constraintsToDrop.size();
        progressOutput.printf(
                "Dropping %d constraint%s%n", descriptorCount, descriptorCount == 1 ? "" : "s");
        // The cache is read here to resolve names; a deleted rule is removed from the schema
        // store and then from the cache.
        var schemaCache = stores.schemaCache;
        long ts = System.currentTimeMillis();
        var dropOk = 0;
        for (var constraint : constraintsToDrop) {
            var constraintName = constraint.name();
            var constraintDescriptor = schemaCache.constraintForName(constraintName);
            // A name missing from the cache is collected with no entity type and does not advance
            // the progress listener, because the progress step sits only in the branch below.
            if (constraintDescriptor == null) {
                badCollector.collectSchemaCommandFailure(null, errorMessage(false, constraintName));
            } else {
                detailedProgressReport
                        .constraintStats(constraintDescriptor.schema().entityType())
                        .numProcessed()
                        .increment();

                try {
                    // A false return from deleteRule is reported as a failure just as an
                    // IOException is, only without an exception message.
                    if (stores.schemaStore.deleteRule(constraintDescriptor.getId(), cursorContext)) {
                        stores.schemaCache.removeSchemaRule(constraintDescriptor);
                        // The owned index is queued only after its constraint rule was deleted, so
                        // an index whose constraint is still stored is never dropped here.
                        if (constraintDescriptor.isIndexBackedConstraint()) {
                            backingIndexesToDelete.put(
                                    constraintDescriptor.asIndexBackedConstraint().ownedIndexId(), constraintName);
                        }
                        progressOutput.printf("Dropped the constraint %s%n", constraintDescriptor.getName());
                        dropOk += 1;
                        detailedProgressReport.registerConstraintStats(
                                DELETE,
                                constraintDescriptor.schema().entityType(),
                                new IntSet[] {IntSets.immutable.of(constraintDescriptor.schema().getEntityTokenIds())});
                    } else {
                        badCollector.collectSchemaCommandFailure(
                                constraintDescriptor.schema().entityType(),
                                errorMessage(false, constraintDescriptor.getName()));
                    }
                } catch (IOException ex) {
                    badCollector.collectSchemaCommandFailure(
                            constraintDescriptor.schema().entityType(),
                            errorMessage(false, constraintDescriptor.getName(), ex.getMessage()));
                } finally {
                    // Progress goes up once for each constraint found in the cache, whether its
                    // deletion worked or not.
                    dropProgress.add(1);
                }
            }
        }
        progressOutput.printf(
                "Dropped %d constraint%s (out of %d) completed in %s%n",
                dropOk,
                dropOk == 1 ? "" : "s",
                descriptorCount,
                Format.duration(System.currentTimeMillis() - ts));
        // Missing names count as failures too. With three commands, one unknown name and two
        // deletions, the result is 3 - 2 = 1.
        return descriptorCount - dropOk;
    }

    /**
     * Resolves the named indexes by name and the owned indexes of dropped constraints by id, then
     * passes them all in one call to the lifecycle manager. The listener deletes each rule from
     * the schema store as the manager drops it. Returns lookup failures plus the manager's count
     * of failed drops.
     */
    private int dropIndexes(
            List<IndexCommand.Drop> indexesToDrop,
            LongObjectMap<String> backingIndexesToDelete,
            PrintStream progressOutput,
            ProgressListener dropProgress,
            CursorContext cursorContext) {
        // Nothing to do only when there are no named drops and no dropped constraint left an owned
        // index behind.
        if (indexesToDrop.isEmpty() && backingIndexesToDelete.isEmpty()) {
            return 0;
        }
        // The announced count includes entries that may not resolve below. Two named drops plus
        // one owned index give "Dropping 3 indexes".
        var descriptorCount = indexesToDrop.size() + backingIndexesToDelete.size();
        progressOutput.printf("Dropping %d index%s%n", descriptorCount, descriptorCount == 1 ? "" : "es");
        var errors = new MutableInt();
        var indexes = Lists.mutable.<IndexDescriptor>empty();
        for (var drop : indexesToDrop) {
            var indexDescriptor = stores.schemaCache.indexForName(drop.name());
            if (indexDescriptor == null) {
                // Reported with no entity type because no descriptor was found; errors.increment
                // makes it part of the returned count.
                badCollector.collectSchemaCommandFailure(null, errorMessage(true, drop.name()));
                errors.increment();
            } else {
                detailedProgressReport
                        .indexStats(indexDescriptor.schema().entityType())
                        .numProcessed()
                        .increment();
                indexes.add(indexDescriptor);
            }
        }

        // The map value is the constraint's name, so a backing index that can no longer be found
        // is reported as a constraint failure through errorMessage(false, ...).
        backingIndexesToDelete.forEachKeyValue(
                        (id, name) -> {
                            var indexDescriptor = stores.schemaCache.getIndex(id);
                            if (indexDescriptor == null) {
                                badCollector.collectSchemaCommandFailure(null, errorMessage(false, name));
                                errors.increment();
                            } else {
                                indexes.add(indexDescriptor);
                            }
                        });

        // When nothing resolved, the lifecycle manager is not called and only the lookup failures
        // are returned.
        if (indexes.isEmpty()) {
            return errors.intValue();
        }
        long ts = System.currentTimeMillis();
        indexesLifecycleManager.drop(
                new IndexesLifecycleManager.DropListener() {
                    @Override
                    public boolean onDrop(IndexDescriptor indexDescriptor) {
                        // onDrop returns true only when the schema-store delete went through
                        // without error; a false result from deleteRule and an IOException give
                        // the same error message apart from the exception text.
                        String error = null;
                        try {
                            if (!stores.schemaStore.deleteRule(indexDescriptor.getId(), cursorContext)) {
                                error = errorMessage(true, indexDescriptor.getName());
                            }
                        } catch (IOException ex) {
                            error = errorMessage(true, indexDescriptor.getName(), ex.getMessage());
                        }

                        if (error == null) {
                            progressOutput.printf(
                                    "Dropped the index %s%n", indexDescriptor.getName());
                            detailedProgressReport.registerIndexStats(
                                    DELETE,
                                    indexDescriptor.schema().entityType(),
                                    new IntSet[] {IntSets.immutable.of(indexDescriptor.schema().getEntityTokenIds())});
                        } else {
                            badCollector.collectSchemaCommandFailure(
                                    indexDescriptor.schema().entityType(), error);
                        }
                        // Progress goes up once per index in both onDrop and onDropFailed,
                        // matching the single unit per drop command in the estimate.
                        dropProgress.add(1);
                        return error == null;
                    }

                    @Override
                    public void onDropFailed(IndexDescriptor indexDescriptor, RuntimeException ex) {
                        badCollector.collectSchemaCommandFailure(
                                indexDescriptor.schema().entityType(),
                                errorMessage(true, indexDescriptor.getName(), ex.getMessage()));
                        dropProgress.add(1);
                    }

                    @Override
                    public void onDropCompleted(int dropOk, int dropFailed) {
                        progressOutput.printf(
                                "Dropped %d index%s (out of %d) completed in %s%n",
                                dropOk,
                                dropOk == 1 ? "" : "es",
                                dropOk + dropFailed,
                                Format.duration(System.currentTimeMillis() - ts));
                        // The manager's failed-drop count is added to the lookup failures already
                        // in errors, so the return value counts both.
                        errors.add(dropFailed);
                    }
                },
                indexes);
        return errors.intValue();
    }

    /**
     * Passes the new indexes to the lifecycle manager for population. The listener turns
     * fractional progress into listener units, sends failed indexes to rollback and removes their
     * names from the id maps, then reports timing for population and checkpointing. Returns the
     * number of indexes the manager reported as failed.
     */
    private int createIndexes(
            List<IndexDescriptor> indexesToCreate,
            RollbackProcess rollback,
            PrintStream progressOutput,
            ProgressListener creationProgress,
            long estimateTotalPerPart,
            SchemaStoreCreationResult schemaStoreCreationResult)
            throws IOException {
        if (indexesToCreate.isEmpty()) {
            return 0;
        }
        var errors = new MutableInt();
        {
            var descriptorCount = indexesToCreate.size();
            progressOutput.printf("Creating %d index%s%n", descriptorCount, descriptorCount == 1 ? "" : "es");
        }
        // Records failures so that onCreationCompleted registers create statistics only for the
        // indexes that did not fail.
        var failed = new HashSet<IndexDescriptor>();
        indexesLifecycleManager.create(
                new IndexesLifecycleManager.CreationListener() {
                    // Reset in onCreationCompleted, so the checkpoint message measures only the
                    // time after population finished.
                    private long ts = System.currentTimeMillis();

                    @Override
                    public void onUpdate(IndexDescriptor descriptor, float delta) {
                        // Each reported fraction of one index is scaled by the per-index estimate
                        // and rounded. A delta of 0.25 with 1000 per part adds 250; when the
                        // per-part estimate is 0, progress does not move.
                        creationProgress.add(Math.round(delta * estimateTotalPerPart));
                    }

                    @Override
                    public void onFailure(IndexDescriptor descriptor, KernelException error) {
                        badCollector.collectSchemaCommandFailure(
                                descriptor.schema().entityType(),
                                error.getUserMessage(tokenHolders));
                        // Rollback later deletes this index's rule from the store and cache,
                        // together with the constraint that owns it if there is one.
                        rollback.add(descriptor);
                        errors.increment();
                        failed.add(descriptor);
                        // Removing the name keeps the id maps in SchemaResults limited to rules
                        // that survive.
                        schemaStoreCreationResult.indexIdAllocation.remove(descriptor.getName());
                        descriptor.getOwningConstraintId()
                                .ifPresent(constraintId -> {
                                    schemaStoreCreationResult.constraintIdAllocation.remove(descriptor.getName());
                                });
                    }

                    @Override
                    public void onCreationCompleted(boolean withSuccess) {
                        if (withSuccess) {
                            progressOutput.printf(
                                    "Index creation completed in %s%n",
                                    Format.duration(System.currentTimeMillis() - ts));
                            progressOutput.println("Flushing indexes");
                        } else {
                            progressOutput.printf(
                                    "Index creation failed after %s%n",
                                    Format.duration(System.currentTimeMillis() - ts));
                        }
                        // The clock is reset for the checkpointing phase that is reported by
                        // onCheckpointingCompleted.
                        ts = System.currentTimeMillis();
                        // Create statistics are registered for every index not in the failed set,
                        // even when withSuccess is false.
                        for (var descriptor : indexesToCreate) {
                            if (!failed.contains(descriptor)) {
                                detailedProgressReport.registerIndexStats(
                                        CREATE,
                                        descriptor.schema().entityType(),
                                        new IntSet[] {IntSets.immutable.of(descriptor.schema().getEntityTokenIds())});
                            }
                        }
                    }

                    @Override
                    public void onCheckpointingCompleted() {
                        progressOutput.printf(
                                "Index checkpointing completed in %s%n",
                                Format.duration(System.currentTimeMillis() - ts));
                    }
                },
                indexesToCreate);
        return errors.intValue();
    }

    /**
     * Gives every newly written constraint to the validator and runs one validate pass with the
     * shared progress listener. Constraints that fail go to rollback and are removed from the id
     * maps; the rest get create statistics. Returns how many failed.
     */
    private int validateConstraints(
            List<ConstraintDescriptor> constraintsToCreate,
            RollbackProcess rollback,
            PrintStream progressOutput,
            ProgressListener validationProgress,
            SchemaStoreCreationResult schemaStoreCreationResult)
            throws IOException {
        if (constraintsToCreate.isEmpty()) {
            return 0;
        }
        {
            var constraintCount = constraintsToCreate.size();
            progressOutput.printf("Validating %d constraint%s%n", constraintCount, constraintCount == 1 ? "" : "s");
        }
        long ts = System.currentTimeMillis();
        for (var decriptor : constraintsToCreate) {
            constraintsValidator.add(decriptor);
        }
        // The returned set is checked with contains below, so failures must be the same
        // descriptors that were added.
        Set<ConstraintDescriptor> failures = constraintsValidator.validate(validationProgress);
        if (failures.isEmpty()) {
            progressOutput.printf(
                    "Constraint validation completed in %s%n", Format.duration(System.currentTimeMillis() - ts));
        } else {
            progressOutput.printf(
                    "Constraint validation failed after %s%n", Format.duration(System.currentTimeMillis() - ts));
            // Rollback deletes these constraint rules after dealing with the failed indexes.
            rollback.addAll(failures);
            for (var failedConstraint : failures) {
                schemaStoreCreationResult.constraintIdAllocation.remove(failedConstraint.getName());
                if (failedConstraint.isIndexBackedConstraint()) {
                    schemaStoreCreationResult.indexIdAllocation.remove(failedConstraint.getName());
                }
            }
        }
        // Statistics are registered for passing constraints whether validation as a whole failed
        // or not.
        for (var descriptor : constraintsToCreate) {
            if (!failures.contains(descriptor)) {
                detailedProgressReport.registerConstraintStats(
                        CREATE,
                        descriptor.schema().entityType(),
                        new IntSet[] {IntSets.immutable.of(descriptor.schema().getEntityTokenIds())});
            }
        }
        return failures.size();
    }

    /**
     * Turns raw schema commands into the four lists applied by update. Commands whose name already
     * exists (creates), or does not exist (drops), are removed with a message; IF EXISTS and IF
     * NOT EXISTS only change whether that message is a warning. Graph type commands are expanded
     * into their added and dropped constraints without these checks. For example, with 10 nodes,
     * creating an index whose name exists and dropping an unknown index with IF EXISTS leaves both
     * lists empty and prints one skip message.
     */
    public static SchemaUpdates createSchemaUpdates(
            List<SchemaCommand> updatesToPerform,
            Predicate<EntityType> lookupChecker,
            Predicate<String> indexChecker,
            Predicate<String> constraintChecker,
            long numberOfNodes,
            long numberOfRelationships,
            PrintStream progressOutput) {
        var indexesToDrop = Lists.mutable.<IndexCommand.Drop>empty();
        var indexesToCreate = Lists.mutable.<IndexCommand.Create>empty();
        var constraintsToDrop = Lists.mutable.<ConstraintCommand.Drop>empty();
        var constraintsToCreate = Lists.mutable.<ConstraintCommand.Create>empty();
        // Filtering and sorting happen in one pass over the stream in input order, so each list
        // keeps the order its commands were given in.
        updatesToPerform.stream()
                .filter(schemaCommand -> {
                    switch (schemaCommand) {
                        case IndexCommand.Drop drop -> {
                            // A drop of an unknown name is removed from the batch; the warning is
                            // printed only without IF EXISTS.
                            if (!indexChecker.test(drop.name())) {
                                if (!drop.ifExists()) {
                                    progressOutput.printf(
                                            "WARNING: Unable to DROP the index '%s' as it does not exist in the store%n",
                                            drop.name());
                                }
                                return false;
                            }
                        }
                        case ConstraintCommand.Drop drop -> {
                            if (!constraintChecker.test(drop.name())) {
                                if (!drop.ifExists()) {
                                    progressOutput.printf(
                                            "WARNING: Unable to DROP the constraint '%s' as it does not exist in the"
                                                    + " store%n",
                                            drop.name());
                                }
                                return false;
                            }
                        }
                        case IndexCommand.Create create -> {
                            // A create whose name already exists is removed, with a warning only
                            // when IF NOT EXISTS was not given.
                            if (indexChecker.test(create.name())) {
                                if (create.ifNotExists()) {
                                    progressOutput.printf(
                                            "The index '%s' already exists so skipping CREATE commands%n", create.name());
                                } else {
                                    progressOutput.printf(
                                            "WARNING: Unable to CREATE the index '%s' as it already exists in the"
                                                    + " store%n",
                                            create.name());
                                }
                                return false;
                            }
                            // A LOOKUP index is skipped whenever the checker reports one for the
                            // same entity type, even if its name is unused, because at most one
                            // lookup index per entity type is kept here.
                            if (create.indexType() == IndexType.LOOKUP
                                    && lookupChecker.test(create.entityType())) {
                                progressOutput.printf(
                                        "%s lookup index already exists - skipping creation of the provided index '%s'%n",
                                        create.entityType() == EntityType.NODE ? "Node" : "Relationship", create.name());
                                return false;
                            }
                        }
                        case ConstraintCommand.Create create -> {
                            if (constraintChecker.test(create.name())) {
                                if (create.ifNotExists()) {
                                    progressOutput.printf(
                                            "The constraint '%s' already exists so skipping CREATE commands%n",
                                            create.name());
                                } else {
                                    progressOutput.printf(
                                            "WARNING: Unable to CREATE the constraint '%s' as it already exists in the"
                                                    + " store%n",
                                            create.name());
                                }
                                return false;
                            }
                        }
                        // Graph type commands pass through unchecked; the constraints they add are
                        // still checked against the schema cache by findConflictingConstraint
                        // during update.
                        default -> {
                            // non-filtered case for GraphType and any future extension of the SchemaCommand
                        }
                    }
                    return true;
                })
                .forEach(schemaCommand -> {
                    switch (schemaCommand) {
                        case IndexCommand.Create create -> indexesToCreate.add(create);
                        case IndexCommand.Drop drop -> indexesToDrop.add(drop);
                        case ConstraintCommand.Create create -> constraintsToCreate.add(create);
                        case ConstraintCommand.Drop drop -> constraintsToDrop.add(drop);
                        case SchemaCommand.GraphType gt -> {
                            constraintsToCreate.addAll(gt.addedConstraints());
                            constraintsToDrop.addAll(gt.droppedConstraints());
                        }
                    }
                });

        // Estimates are computed from the filtered lists, so skipped commands do not inflate the
        // progress total.
        return SchemaUpdates.create(
                indexesToCreate,
                indexesToDrop,
                constraintsToCreate,
                constraintsToDrop,
                numberOfNodes,
                numberOfRelationships);
    }

    /**
     * Picks the index id from the allocation, or otherwise from the schema store's id generator,
     * lets the lifecycle manager complete the index configuration, then writes the rule to the
     * store and adds it to the cache. An IOException is printed and turned into an empty result,
     * which the caller counts as a failure.
     */
    private Optional<IndexDescriptor> addToSchemaStore(
            IndexCommand.Create indexChange,
            SchemaRuleIdAllocation schemaRuleIdAllocation,
            PrintStream progressOutput,
            CursorContext schemaContext) {
        try {
            var indexId = schemaRuleIdAllocation
                    .indexId(indexChange.name())
                    .orElse(stores.schemaStore.idGenerator().nextId(schemaContext));
            var indexPrototype = indexesLifecycleManager.completeConfiguration(
                    indexChange.toPrototype(tokenHolders).materialise(indexId));
            // The store is written before the cache, so a failed write leaves the cache without
            // the rule.
            stores.schemaStore.writeRule(indexPrototype, kernelVersionProvider.kernelVersion(), schemaContext);
            stores.schemaCache.addSchemaRule(indexPrototype);
            return Optional.of(indexPrototype);
        } catch (IOException ex) {
            progressOutput.printf(
                    "WARNING: Unable to add schema rule to store for index '%s': %s%n",
                    indexChange.name(), ex.getMessage());
            return Optional.empty();
        }
    }

    /**
     * Scans the cached constraints on the same label or relationship type and returns the first
     * one that is equal apart from its name or that conflicts with the new constraint. Only NODE
     * and RELATIONSHIP schemas are handled by the switch.
     */
    private Optional<ConstraintDescriptor> findConflictingConstraint(ConstraintDescriptor constraint) {
        var iterator = switch (constraint.schema().entityType()) {
            case NODE -> {
                yield stores.schemaCache.constraintsForLabel(
                        constraint.schema().getLabelId());
            }
            case RELATIONSHIP -> {
                yield stores.schemaCache.constraintsForRelationshipType(
                        constraint.schema().getRelTypeId());
            }
        };
        while (iterator.hasNext()) {
            var candidate = iterator.next();
            if (constraint.equalsIgnoreName(candidate) || constraint.conflictsWith(candidate)) {
                return Optional.of(candidate);
            }
        }
        return Optional.empty();
    }

    /**
     * Writes a constraint rule, and its backing index rule when the prototype has one, to the
     * schema store and then to the cache. Ids come from the allocation by name, or from the
     * store's id generator. An IOException is printed and gives an empty result, which the caller
     * counts as a constraint failure.
     */
    private Optional<ConstraintAndIndex> addToSchemaStore(
            ConstraintCommand.Create constraintChange,
            SchemaRuleIdAllocation schemaRuleIdAllocation,
            PrintStream progressOutput,
            CursorContext schemaContext,
            ConstraintCommand.Create.ConstraintPrototype descriptorAndBacking) {
        var schemaStore = stores.schemaStore;
        var schemaStoreIdGenerator = schemaStore.idGenerator();
        var constraint = descriptorAndBacking.descriptor();
        var backingIndex = descriptorAndBacking.backingIndex();
        try {
            if (backingIndex == null) {
                var constraintId = schemaRuleIdAllocation
                        .constraintId(constraintChange.name())
                        .orElse(schemaStoreIdGenerator.nextId(schemaContext));
                var constraintRule = constraint.withId(constraintId);
                schemaStore.writeRule(constraintRule, kernelVersionProvider.kernelVersion(), schemaContext);
                stores.schemaCache.addSchemaRule(constraintRule);
                return Optional.of(new ConstraintAndIndex(constraintRule, null));
            } else {
                // The backing index id is looked up by the backing index's own name; orElseThrow
                // means the prototype must name it, and the resulting exception is not an
                // IOException and is not caught here.
                var indexId = schemaRuleIdAllocation
                        .indexId(backingIndex.getName().orElseThrow())
                        .orElse(schemaStoreIdGenerator.nextId(schemaContext));
                var constraintId = schemaRuleIdAllocation
                        .constraintId(constraintChange.name())
                        .orElse(schemaStoreIdGenerator.nextId(schemaContext));
                // Both ids are fixed before anything is written: the constraint records the index
                // id it owns, and the completed index records its owning constraint id.
                var owningIndex = backingIndex.materialise(indexId);
                var constraintRule = constraint
                        .withOwnedIndexId(owningIndex.getId())
                        .withId(constraintId);
                var completedBackingIndex = indexesLifecycleManager.completeConfiguration(
                        owningIndex.withOwningConstraintId(constraintRule.getId()));
                // Both rules are written to the store before either is added to the cache, so the
                // cache only gets the pair once both writes succeeded.
                schemaStore.writeRule(completedBackingIndex, kernelVersionProvider.kernelVersion(), schemaContext);
                schemaStore.writeRule(constraintRule, kernelVersionProvider.kernelVersion(), schemaContext);
                stores.schemaCache.addSchemaRule(completedBackingIndex);
                stores.schemaCache.addSchemaRule(constraintRule);
                return Optional.of(new ConstraintAndIndex(constraintRule, completedBackingIndex));
            }
        } catch (IOException ex) {
            progressOutput.printf(
                    "WARNING: Unable to add schema rule to store for constraint '%s': %s%n",
                    constraintChange.name(), ex.getMessage());
            return Optional.empty();
        }
    }

    /**
     * Makes sure every label, relationship type and property name used by the schema commands has
     * a token id, creating ids through the batching token clients as needed.
     */
    static void createSchemaTokens(
            BatchingTokens.Client labels,
            BatchingTokens.Client relationships,
            BatchingTokens.Client properties,
            SchemaTokens tokens) {
        tokens.labels().forEach(labels::getOrCreateId);
        tokens.relationships().forEach(relationships::getOrCreateId);
        tokens.properties().forEach(properties::getOrCreateId);
    }

    /**
     * Read-only storage engine view over the import stores, given to the schema lifecycle context.
     * Each call builds new cursors or a new reader with no tracing; the indexing behaviour, open
     * options and characteristics come straight from the stores.
     */
    private static ReadableStorageEngine readableStorageEngine(
            Stores stores, TokenHolders tokenHolders, CursorContextFactory contextFactory) {
        return new ReadableStorageEngine() {
            @Override
            public StoreCursors createStorageCursors(CursorContext initialContext) {
                return new BlockCachedStoreCursors(stores, initialContext);
            }

            @Override
            public StorageReader newReader() {
                return new BlockStorageReader(
                        stores,
                        InternalErrorTracer.NO_TRACER,
                        CursorAccessPatternTracer.NO_TRACING,
                        tokenHolders,
                        contextFactory);
            }

            @Override
            public StorageEngineIndexingBehaviour indexingBehaviour() {
                return stores.indexingBehaviour;
            }

            @Override
            public ImmutableSet<OpenOption> getOpenOptions() {
                return stores.openOptions;
            }

            @Override
            public StorageEngineCharacteristics characteristics() {
                return stores.characteristics;
            }
        };
    }

    private static String errorMessage(boolean onIndex, String name) {
        return errorMessage(onIndex, name, null);
    }

    /**
     * Builds the drop-failure text, adding the cause only when a message is given; the flag
     * chooses between the words index and constraint.
     */
    private static String errorMessage(boolean onIndex, String name, String message) {
        var type = onIndex ? "index" : "constraint";
        if (message == null) {
            return "Unable to drop the %s '%s' from the schema store".formatted(type, name);
        }
        return "Unable to drop the %s '%s' from the schema store: %s".formatted(type, name, message);
    }

    /**
     * The filtered commands grouped by kind, plus the progress estimate for the whole run and the
     * per-index share used to scale population progress.
     */
    public static record SchemaUpdates(
            List<IndexCommand.Create> indexesToCreate,
            List<IndexCommand.Drop> indexesToDrop,
            List<ConstraintCommand.Create> constraintsToCreate,
            List<ConstraintCommand.Drop> constraintsToDrop,
            long estimateTotal,
            long estimateTotalPerPart) {
        private static SchemaUpdates create(
                MutableList<IndexCommand.Create> indexesToCreate,
                MutableList<IndexCommand.Drop> indexesToDrop,
                MutableList<ConstraintCommand.Create> constraintsToCreate,
                MutableList<ConstraintCommand.Drop> constraintsToDrop,
                long numberOfNodes,
                long numberOfRelationships) {
            // The split is NODE versus everything else, so every non-node command is counted as a
            // relationship command in the estimates.
            var indexesToCreateByType = indexesToCreate.partition(
                    index -> index.entityType() == EntityType.NODE);
            var constraintsToCreateByType =
                    constraintsToCreate.partition(
                            constraint -> constraint.entityType() == EntityType.NODE);
            var estimates = SchemaCommandsEstimates.create(
                    indexesToCreateByType.getSelected().size(),
                    indexesToCreateByType.getRejected().size(),
                    constraintsToCreateByType.getSelected().size(),
                    constraintsToCreateByType.getRejected().size(),
                    indexesToDrop.size() + constraintsToDrop.size(),
                    numberOfNodes,
                    numberOfRelationships);
            return new SchemaUpdates(
                    indexesToCreate,
                    indexesToDrop,
                    constraintsToCreate,
                    constraintsToDrop,
                    estimates.estimateTotal,
                    estimates.estimateTotalPerPart);
        }

        /**
         * True when at least one of the four lists is non-empty.
         */
        public boolean hasChanges() {
            return !indexesToCreate.isEmpty()
                    || !constraintsToCreate.isEmpty()
                    || !indexesToDrop.isEmpty()
                    || !constraintsToDrop.isEmpty();
        }

        /**
         * Tokens come only from create commands; drops refer to rules by name and need no tokens.
         */
        public SchemaTokens schemaTokens() {
            return SchemaTokens.collect(indexesToCreate, constraintsToCreate);
        }
    }

    /**
     * Failure counts per step, whether rollback itself failed, and the name-to-id maps of the
     * rules that were written and survived.
     */
    public static record SchemaResults(
            long failedIndexCreates,
            long failedIndexDrops,
            long failedConstraintCreates,
            long failedConstraintDrops,
            boolean hasFatalError,
            Map<String, Long> indexIdAllocation,
            Map<String, Long> constraintIdAllocation)
            implements Serializable {
        /**
         * Any failure in any step, or a failed rollback, counts as an error.
         */
        boolean hasErrors() {
            return hasFatalError
                    || failedIndexCreates > 0
                    || failedIndexDrops > 0
                    || failedConstraintCreates > 0
                    || failedConstraintDrops > 0;
        }

        /**
         * Copy that differs only in hasFatalError being true; the maps are passed on as they are.
         */
        private SchemaResults makeFatal() {
            return new SchemaResults(
                    failedIndexCreates,
                    failedIndexDrops,
                    failedConstraintCreates,
                    failedConstraintDrops,
                    true,
                    indexIdAllocation,
                    constraintIdAllocation);
        }
    }

    private record ConstraintAndIndex(
            ConstraintDescriptor constraintDescriptor, IndexDescriptor backingIndex) {}

    /**
     * Failure counts from the store-writing step and the mutable id maps that later steps shrink
     * when an index or constraint fails.
     */
    private record SchemaStoreCreationResult(
            int failedIndexes,
            int failedConstraints,
            Map<String, Long> indexIdAllocation,
            Map<String, Long> constraintIdAllocation) {}

    /**
     * Gathers failed creations during update and, in run, removes their rules from the schema
     * store and cache. Indexes go through the lifecycle manager and also take their owning
     * constraint with them; failed constraints are then deleted directly.
     */
    private class RollbackProcess {
        private final MutableList<IndexDescriptor> indexes = Lists.mutable.empty();
        /**
         * Held in a set because validate returns a set, so a constraint added twice is rolled back
         * once.
         */
        private final MutableSet<ConstraintDescriptor> constraints = Sets.mutable.empty();

        void add(IndexDescriptor index) {
            this.indexes.add(index);
        }

        void addAll(Collection<ConstraintDescriptor> failedConstraints) {
            this.constraints.addAll(failedConstraints);
        }

        private SchemaResults run(
                SchemaResults results, PrintStream progressOutput, CursorContext cursorContext) {
            // With nothing to roll back, the results are returned unchanged and no warning is
            // printed.
            if (indexes.isEmpty() && constraints.isEmpty()) {
                return results;
            }
            progressOutput.printf(
                    "WARNING: failed to create %d indexes and/or constraints - rolling these operations back%n",
                    indexes.size() + constraints.size());
            var fatalErrors = new MutableInt();
            // The lifecycle manager's drop is reused so that each index's files are handled by the
            // manager while onDrop removes the rules.
            indexesLifecycleManager.drop(
                    new IndexesLifecycleManager.DropListener() {
                        @Override
                        public boolean onDrop(IndexDescriptor index) {
                            dropRuleAsPartOfRollback(index, fatalErrors, progressOutput, cursorContext);
                            // An index owned by a constraint also takes that constraint's rule
                            // out, so no constraint is left pointing at a removed index.
                            index.getOwningConstraintId().ifPresent(constraintId -> {
                                var constraint = stores.schemaCache.constraintForName(index.getName());
                                // Checked only when assertions are enabled; it ties the constraint
                                // found by name to the id stored on the index.
                                assert constraint.getId() == constraintId;
                                dropRuleAsPartOfRollback(constraint, fatalErrors, progressOutput, cursorContext);
                            });
                            // Always reports success to the manager; rule-removal failures are
                            // counted in fatalErrors instead.
                            return true;
                        }

                        @Override
                        public void onDropFailed(IndexDescriptor index, RuntimeException ex) {
                            // A failed index drop during rollback makes the whole result fatal.
                            fatalErrors.increment();
                            progressOutput.printf(
                                    "\tUnable to remove the index '%s': %s%n", index.getName(), ex);
                        }

                        @Override
                        public void onDropCompleted(int dropOk, int dropFailed) {}
                    },
                    indexes);

            // Now the constraints that failed validation
            for (var constraint : constraints) {
                dropRuleAsPartOfRollback(constraint, fatalErrors, progressOutput, cursorContext);
            }
            // A single failure while removing any rule turns the results fatal; the counts from
            // the earlier steps stay as they were.
            return fatalErrors.intValue() == 0 ? results : results.makeFatal();
        }

        /**
         * Deletes the rule from the schema store, then from the cache. On IOException the cache is
         * left alone, the failure is counted as fatal and only the rule's name is printed.
         */
        private void dropRuleAsPartOfRollback(
                SchemaRule rule,
                MutableInt fatalErrors,
                PrintStream progressOutput,
                CursorContext cursorContext) {
            var ruleName = rule.getName();
            // Only index descriptors are labelled index; every other schema rule is reported as a
            // constraint.
            var type = rule instanceof IndexDescriptor ? "index" : "constraint";
            try {
                stores.schemaStore.deleteRule(rule.getId(), cursorContext);
                stores.schemaCache.removeSchemaRule(rule);
                progressOutput.printf("\tRemoved the %s: %s%n", type, ruleName);
            } catch (IOException ex) {
                fatalErrors.increment();
                progressOutput.printf("\tUnable to remove the %s: %s%n", type, ruleName);
            }
        }
    }

    /**
     * Progress totals for one update run: the whole run, and the share of one index population.
     */
    private record SchemaCommandsEstimates(long estimateTotal, long estimateTotalPerPart) {
        static SchemaCommandsEstimates create(
                long nodeIndexes,
                long relIndexes,
                long nodeConstraints,
                long relConstraints,
                long dropCommands,
                long numberOfNodes,
                long numberOfRelationships) {
            // Drops alone give no estimate: with three drop commands and no creates, both values
            // are 0 and the drops are not counted.
            var totalSchemaCommands = nodeIndexes + relIndexes + nodeConstraints + relConstraints;
            if (totalSchemaCommands == 0) {
                return new SchemaCommandsEstimates(0, 0);
            }
            var estimateTotal = 0L;
            // One full pass over the nodes is counted for all node indexes together, not one per
            // index; relationship indexes work the same way.
            if (nodeIndexes > 0) {
                estimateTotal += numberOfNodes;
            }
            if (relIndexes > 0) {
                estimateTotal += numberOfRelationships;
            }
            long estimateTotalPerPart;
            if (nodeIndexes + relIndexes == 0 || estimateTotal == 0) {
                estimateTotalPerPart = 0;
            } else {
                // Worked case: 2 node indexes, 0 relationship indexes and 1001 nodes give a total
                // of 1001 and a per-part share of 1001 / 2 = 500.
                estimateTotalPerPart = estimateTotal / (nodeIndexes + relIndexes);
                if (estimateTotalPerPart > 0) {
                    // Rounds the total down to a whole number of parts so it matches per-part
                    // progress; in the case above 1001 becomes (1001 / 500) * 500 = 1000.
                    estimateTotal = (estimateTotal / estimateTotalPerPart) * estimateTotalPerPart;
                }
            }
            // Constraint validation adds one pass over nodes and one over relationships, each only
            // when there is at least one constraint of that kind.
            if (nodeConstraints > 0) {
                estimateTotal += numberOfNodes;
            }
            if (relConstraints > 0) {
                estimateTotal += numberOfRelationships;
            }
            // Each drop command adds one unit, matching the single progress step per dropped rule.
            estimateTotal += dropCommands;
            return new SchemaCommandsEstimates(estimateTotal, estimateTotalPerPart);
        }
    }

    /**
     * Lets the caller fix the rule id for a named index or constraint; an empty result means a new
     * id is taken from the schema store's id generator.
     */
    public interface SchemaRuleIdAllocation {
        OptionalLong indexId(String name);

        OptionalLong constraintId(String name);
    }

    /**
     * Always answers empty, so every new rule gets a fresh id from the store's generator.
     */
    static final SchemaRuleIdAllocation ALLOCATE_NEW = new SchemaRuleIdAllocation() {
        @Override
        public OptionalLong indexId(String name) {
            return OptionalLong.empty();
        }

        @Override
        public OptionalLong constraintId(String name) {
            return OptionalLong.empty();
        }
    };

    /**
     * Throws on any lookup, and addToSchemaStore looks up an id for every create command, so this
     * is usable only for batches with no index or constraint creations.
     */
    static final SchemaRuleIdAllocation NO_ALLOCATION = new SchemaRuleIdAllocation() {
        @Override
        public OptionalLong indexId(String name) {
            throw new IllegalStateException("No index ID allocation should be required");
        }

        @Override
        public OptionalLong constraintId(String name) {
            throw new IllegalStateException("No constraint ID allocation should be required");
        }
    };
}
