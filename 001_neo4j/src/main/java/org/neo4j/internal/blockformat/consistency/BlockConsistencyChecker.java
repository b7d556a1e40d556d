/*
 * Runs a consistency check over block-format stores. check() first runs the small-store structure
 * checks in parallel, then the schema check. It then builds the checkers that the ConsistencyFlags
 * enable and registers all of them with one StoreReader, which reads the stores in a single pass.
 * After that pass, each checker's own check() runs. All checkers share one Context, which holds
 * the stores, tokens, schema cache, parallel executor, cancellation flag, log and summary
 * statistics. Inconsistencies are tallied in SimpleStatistics objects that push their counts into
 * the ConsistencySummaryStatistics when updated or closed.
 */
package org.neo4j.internal.blockformat.consistency;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;

import org.neo4j.annotations.documented.DocumentedUtils;
import org.neo4j.annotations.documented.ReporterFactory;
import org.neo4j.annotations.documented.Warning;
import org.neo4j.configuration.Config;
import org.neo4j.consistency.checking.ConsistencyCheckIncompleteException;
import org.neo4j.consistency.checking.ConsistencyCheckMonitor;
import org.neo4j.consistency.checking.ConsistencyFlags;
import org.neo4j.consistency.checking.index.IndexAccessors;
import org.neo4j.consistency.report.ConsistencySummaryStatistics;
import org.neo4j.function.ThrowingAction;
import org.neo4j.internal.blockformat.BlockCursorFactory;
import org.neo4j.internal.blockformat.BlockStorageIndexingBehaviour;
import org.neo4j.internal.blockformat.CursorAccessPatternTracer;
import org.neo4j.internal.blockformat.InternalErrorTracer;
import org.neo4j.internal.blockformat.Stores;
import org.neo4j.internal.helpers.Format;
import org.neo4j.internal.helpers.progress.ProgressListener;
import org.neo4j.internal.helpers.progress.ProgressMonitorFactory;
import org.neo4j.internal.id.IdGeneratorFactory;
import org.neo4j.internal.kernel.api.exceptions.schema.MalformedSchemaRuleException;
import org.neo4j.internal.schema.ConstraintDescriptor;
import org.neo4j.internal.schema.IndexDescriptor;
import org.neo4j.internal.schema.SchemaCache;
import org.neo4j.internal.schema.SchemaRule;
import org.neo4j.io.pagecache.PageCacheOpenOptions;
import org.neo4j.io.pagecache.context.CursorContext;
import org.neo4j.io.pagecache.context.CursorContextFactory;
import org.neo4j.kernel.impl.api.index.IndexProviderMap;
import org.neo4j.kernel.impl.index.schema.ConsistencyCheckable;
import org.neo4j.logging.Log;
import org.neo4j.memory.MemoryTracker;
import org.neo4j.storageengine.api.StandardConstraintRuleAccessor;
import org.neo4j.time.Stopwatch;
import org.neo4j.token.TokenHolders;
import org.neo4j.token.api.TokenHolder;
import org.neo4j.token.api.TokenNotFoundException;
import org.neo4j.values.ElementIdMapper;

/**
 * Owns a single Context for one check run. Call check() at most once per instance, then close() to
 * cancel the context and release its index accessors.
 */
public class BlockConsistencyChecker implements AutoCloseable {
    private final IdGeneratorFactory idGeneratorFactory;
    /**
     * Shared by every sub-checker created in check(). Its constructor already reads store high
     * ids, so the stores must be open before this class is constructed.
     */
    private final Context context;
    /**
     * May be null. In that case the completion-time message at the end of check() is not printed.
     */
    private final OutputStream progressOutput;

    public BlockConsistencyChecker(ConsistencyFlags consistencyFlags, Config config, Stores stores,
                                   IdGeneratorFactory idGeneratorFactory, TokenHolders tokenHolders, ElementIdMapper elementIdMapper,
                                   IndexProviderMap indexProviders, BlockConsistencyChecker.Configuration configuration, Log log, ConsistencySummaryStatistics summary,
                                   ProgressMonitorFactory progressMonitorFactory, OutputStream progressOutput, CursorContextFactory contextFactory,
                                   MemoryTracker memoryTracker, ConsistencyCheckMonitor monitor) {
        this.progressOutput = progressOutput;
        this.context = new Context(consistencyFlags, config, stores, tokenHolders, elementIdMapper, indexProviders, configuration, log, summary, progressMonitorFactory, contextFactory, memoryTracker, monitor);
        this.idGeneratorFactory = idGeneratorFactory;
    }

    /**
     * Cancels the shared context first, so any work still polling cancelled() stops. It then
     * closes the context's index accessors.
     */
    public void close() {
        this.context.close();
    }

    /**
     * The order is fixed: small-store structure checks, then the schema check, then one shared
     * store read, then each enabled checker's check(). Each checker is created only when its flag
     * is set; the later check() calls are guarded by the same flags.
     */
    public void check() throws ConsistencyCheckIncompleteException {
        // A cancelled context is reported as an IllegalStateException, not as
        // ConsistencyCheckIncompleteException, because no checking has started yet.
        if (this.context.cancelled()) {
            throw new IllegalStateException("Consistency Check has been cancelled before check could start");
        } else {
            this.checkStructureConsistencyOfSmallStores();
            new SchemaConsistencyChecker(this.context).check();
            ConsistencyFlags flags = this.context.consistencyFlags;
            // With multi-versioned page-cache open options, the counts checker is never created.
            // The degrees checker is still created whenever counts checking is on.
            boolean multiversioned = this.context.stores.openOptions.contains(PageCacheOpenOptions.MULTI_VERSIONED);
            CountsStoreConsistencyChecker countsChecker = flags.checkCounts() && !multiversioned ? new CountsStoreConsistencyChecker(this.context) : null;
            DegreesStoreConsistencyChecker degreesChecker = flags.checkCounts() ? new DegreesStoreConsistencyChecker(this.context) : null;
            // The memory budget is half of the JVM's currently free heap, split evenly over four
            // hash-based checks. For example, 8 GiB free gives 4 GiB, and each checker gets 1 GiB.
            long availableHeapForChecks = Runtime.getRuntime().freeMemory() / 2L;
            long numHashBasedChecks = 4L;
            long maxMemoryPerChecker = availableHeapForChecks / numHashBasedChecks;
            IndexValuesConsistencyChecker valueIndexChecker = flags.checkIndexes() ? new IndexValuesConsistencyChecker(this.context, maxMemoryPerChecker) : null;
            GraphDataConsistencyChecker graphChecker = flags.checkGraph() ? new GraphDataConsistencyChecker(this.context, maxMemoryPerChecker) : null;
            IdGeneratorConsistencyChecker idChecker = flags.checkGraph() ? new IdGeneratorConsistencyChecker(this.context, maxMemoryPerChecker) : null;
            // Always created, whatever the flags. It gets the id checker's newVisitor factory only
            // when graph checking built an id checker; otherwise it gets null.
            NonInlineValueStoreChecker nonInlineValueStoreChecker = new NonInlineValueStoreChecker(this.context, idChecker != null ? idChecker::newVisitor : null, maxMemoryPerChecker);
            MandatoryPropertiesChecker mandatoryPropertiesChecker = flags.checkConstraints().propertyConstraints() ? new MandatoryPropertiesChecker(this.context) : null;
            PropertiesTypeConstraintChecker typeConstrainedPropertiesChecker = flags.checkConstraints().propertyConstraints() ? new PropertiesTypeConstraintChecker(this.context) : null;
            RelationshipEndpointLabelConstraintChecker relationshipEndpointConstraintChecker = flags.checkConstraints().relEndpointConstraints() ? new RelationshipEndpointLabelConstraintChecker(this.context) : null;
            LabelExistenceConstraintChecker labelExistenceConstraintChecker = flags.checkConstraints().labelExistenceConstraints() ? new LabelExistenceConstraintChecker(this.context) : null;
            // Disabled checkers are null at this point and are still passed to add below. All
            // enabled checkers share the single read performed by readStores().
            StoreReader storeReader = new StoreReader(this.context);
            storeReader.add(nonInlineValueStoreChecker);
            storeReader.add(valueIndexChecker);
            storeReader.add(graphChecker);
            storeReader.add(idChecker);
            storeReader.add(mandatoryPropertiesChecker);
            storeReader.add(typeConstrainedPropertiesChecker);
            storeReader.add(relationshipEndpointConstraintChecker);
            storeReader.add(labelExistenceConstraintChecker);
            storeReader.add(countsChecker);
            storeReader.add(degreesChecker);
            // The stopwatch covers the shared store read and the per-checker checks. It does not
            // cover the structure and schema checks that ran earlier.
            Stopwatch watch = Stopwatch.start();
            storeReader.readStores();
            nonInlineValueStoreChecker.check();
            // Each guard matches the condition used to create the checker, so a checker is only
            // dereferenced when it was built. Counts additionally needs the store not to be
            // multi-versioned.
            if (flags.checkIndexes()) {
                valueIndexChecker.check();
            }

            if (flags.checkGraph()) {
                graphChecker.check();
                idChecker.check();
            }

            if (flags.checkCounts()) {
                if (!multiversioned) {
                    countsChecker.check();
                }

                degreesChecker.check();
            }

            // The PrintStream auto-flushes and is deliberately not closed, so the caller's
            // progress stream stays open.
            if (this.progressOutput != null) {
                (new PrintStream(this.progressOutput, true)).println("Consistency check completed in " + Format.duration(watch.elapsed(TimeUnit.MILLISECONDS)));
            }

        }
    }

    /**
     * Does nothing unless structure checking is enabled. It queues one task per id generator plus
     * one each for the metadata, label-token, relationship-type-token and property-key-token
     * stores. Each task uses no progress monitor and a single thread, because parallelism comes
     * from running the tasks side by side.
     */
    private void checkStructureConsistencyOfSmallStores() throws ConsistencyCheckIncompleteException {
        if (this.context.consistencyFlags.checkStructure()) {
            Collection<ThrowingAction<Exception>> smallStructureChecks = new ArrayList<>();
            // visit only collects the tasks. None of them executes until parallelExecution.run
            // below.
            this.idGeneratorFactory.visit((idGenerator) -> {
                smallStructureChecks.add(() -> {
                    checkConsistencyCheckable(BlockConsistencyChecker.InconsistencyType.ID_GENERATOR, idGenerator, this.context, ProgressMonitorFactory.NONE, 1);
                });
            });
            smallStructureChecks.add(() -> {
                checkConsistencyCheckable(BlockConsistencyChecker.InconsistencyType.METADATA_STORE, this.context.stores.metaDataStore, this.context, ProgressMonitorFactory.NONE, 1);
            });
            smallStructureChecks.add(() -> {
                checkConsistencyCheckable(BlockConsistencyChecker.InconsistencyType.LABEL_TOKEN_STORE, this.context.stores.labelTokenStore, this.context, ProgressMonitorFactory.NONE, 1);
            });
            smallStructureChecks.add(() -> {
                checkConsistencyCheckable(BlockConsistencyChecker.InconsistencyType.RELATIONSHIP_TYPE_TOKEN_STORE, this.context.stores.relationshipTypeTokenStore, this.context, ProgressMonitorFactory.NONE, 1);
            });
            smallStructureChecks.add(() -> {
                checkConsistencyCheckable(BlockConsistencyChecker.InconsistencyType.PROPERTY_KEY_TOKEN_STORE, this.context.stores.propertyKeyTokenStore, this.context, ProgressMonitorFactory.NONE, 1);
            });
            // All queued tasks run under the SMALL_STORE_STRUCTURE_CHECKER tag. Exceptions from
            // the pool go to the context's handler, which cancels the whole check.
            this.context.parallelExecution.run(BlockConsistencyChecker.ContextTag.SMALL_STORE_STRUCTURE_CHECKER, smallStructureChecks);
        }
    }

    /**
     * Convenience overload that uses the thread count from the context's Configuration.
     */
    static boolean checkConsistencyCheckable(InconsistencyType inconsistency, ConsistencyCheckable consistencyCheckable, Context context, ProgressMonitorFactory progressMonitorFactory) {
        return checkConsistencyCheckable(inconsistency, consistencyCheckable, context, progressMonitorFactory, context.numberOfThreads);
    }

    /**
     * Returns true without checking anything when the context is cancelled or structure checking
     * is off, so a skipped check looks like a passing one. Otherwise it returns the result of the
     * store's own consistencyCheck, with reports routed through ReflectiveReporterCheckable.
     */
    static boolean checkConsistencyCheckable(InconsistencyType inconsistency, ConsistencyCheckable consistencyCheckable, Context context, ProgressMonitorFactory progressMonitorFactory, int numberOfThreads) {
        if (!context.cancelled() && context.consistencyFlags.checkStructure()) {
            ReflectiveReporterCheckable checkable = new ReflectiveReporterCheckable(consistencyCheckable, inconsistency);
            return checkable.check(context.summary, context.log, context.contextFactory, numberOfThreads, progressMonitorFactory);
        } else {
            return true;
        }
    }

    /**
     * Default settings: one thread per available processor, and 1000000 ids per parallel work
     * chunk.
     */
    public static BlockConsistencyChecker.Configuration configuration() {
        return new BlockConsistencyChecker.Configuration(Runtime.getRuntime().availableProcessors(), 1000000);
    }

    /**
     * Labels for units of work. name() names cursor contexts, and description() names progress
     * sections.
     */
    static enum ContextTag {
        LOADING_SCHEMA,
        SMALL_STORE_STRUCTURE_CHECKER,
        COUNTS_STORE_STRUCTURE_CHECKER,
        RELATIONSHIP_DEGREES_STORE_STRUCTURE_CHECKER,
        DENSE_RELATIONSHIP_STORE_STRUCTURE_CHECKER,
        INDEX_STRUCTURE_CHECKER("Index structure integrity"),
        GRAPH_CHECKER,
        ID_CHECKER("ID generators"),
        NON_INLINE_STORE_CHECKER,
        STORE_READER_X1XD("Sparse data"),
        STORE_READER_DENSE("Dense data"),
        STORE_READER_MAPPED("Mapped relationships"),
        INDEX_CHECKER,
        CONSTRAINT_CHECKER,
        HUGE_ENTITY_STORE_CHECKER;

        private final String description;

        /**
         * Delegates with a null description, so description() falls back to the constant's name.
         */
        private ContextTag() {
            this((String)null);
        }

        private ContextTag(String description) {
            this.description = description;
        }

        /**
         * For example, ID_CHECKER yields "ID generators", while GRAPH_CHECKER has no description
         * and yields "GRAPH_CHECKER".
         */
        public String description() {
            return this.description != null ? this.description : this.name();
        }
    }

    /**
     * Links each token kind to the inconsistency category it reports under, and to the accessor
     * that picks its TokenHolder out of TokenHolders.
     */
    static enum TokenType {
        LABEL(InconsistencyType.LABEL, TokenHolders::labelTokens),
        RELATIONSHIP_TYPE(InconsistencyType.RELATIONSHIP_TYPE, TokenHolders::relationshipTypeTokens),
        PROPERTY_KEY(InconsistencyType.PROPERTY_KEY, TokenHolders::propertyKeyTokens);

        private final InconsistencyType inconsistencyType;
        private final Function<TokenHolders, TokenHolder> tokenRegistryFunction;

        private TokenType(InconsistencyType inconsistencyType, Function<TokenHolders, TokenHolder> tokenRegistryFunction) {
            this.inconsistencyType = inconsistencyType;
            this.tokenRegistryFunction = tokenRegistryFunction;
        }

        InconsistencyType inconsistencyType() {
            return this.inconsistencyType;
        }

        TokenHolder tokenHolder(TokenHolders tokenHolders) {
            return this.tokenRegistryFunction.apply(tokenHolders);
        }

        /**
         * For example, LABEL.plural() is "LABELS".
         */
        String plural() {
            return this + "S";
        }

        /**
         * For example, LABEL with name "Person" and id 3 gives "LABEL{'Person' id=3}".
         */
        String withNameAndId(String name, long id) {
            return this + "{'" + name + "' id=" + id + "}";
        }

        String withId(long id) {
            return this + "{id=" + id + "}";
        }

        /**
         * Nodes map to LABEL and relationships map to RELATIONSHIP_TYPE. The switch covers every
         * public EntityType constant.
         */
        static TokenType of(org.neo4j.common.EntityType entityType) {
            return switch (entityType) {
                case NODE -> LABEL;
                case RELATIONSHIP -> RELATIONSHIP_TYPE;
            };
        }
    }

    /**
     * Classifies schema rules for message text. The overloads taking a specific descriptor ignore
     * their argument and return the matching constant.
     */
    static enum SchemaType {
        INDEX,
        CONSTRAINT;

        static SchemaType of(IndexDescriptor ignored) {
            return INDEX;
        }

        static SchemaType of(ConstraintDescriptor ignored) {
            return CONSTRAINT;
        }

        /**
         * Dispatches on the rule's runtime type. A rule that is neither an index nor a constraint
         * raises MalformedSchemaRuleException instead of returning a value.
         */
        static SchemaType of(SchemaRule rule) throws MalformedSchemaRuleException {
            if (rule instanceof IndexDescriptor) {
                IndexDescriptor index = (IndexDescriptor)rule;
                return of(index);
            } else if (rule instanceof ConstraintDescriptor) {
                ConstraintDescriptor constraint = (ConstraintDescriptor)rule;
                return of(constraint);
            } else {
                throw MalformedSchemaRuleException.internalError(BlockConsistencyChecker.class.getSimpleName(), "Cannot create " + SchemaType.class.getSimpleName() + " from " + rule);
            }
        }

        /**
         * For example, an index with id 7 renders as "INDEX{id=7}".
         */
        static String toString(IndexDescriptor index) {
            return of(index).withId(index.getId());
        }

        static String toString(ConstraintDescriptor constraint) {
            return of(constraint).withId(constraint.getId());
        }

        static String toString(SchemaRule rule) throws MalformedSchemaRuleException {
            return of(rule).withId(rule.getId());
        }

        String withId(long id) {
            return this + "{id=" + id + "}";
        }
    }

    /**
     * Names of the stores used in messages. store() appends " store", so NODE gives "NODE store".
     */
    static enum StoreType {
        METADATA,
        COUNTS,
        SCHEMA,
        NODE,
        DYNAMIC_NODE,
        RELATIONSHIP,
        DYNAMIC_RELATIONSHIP,
        DENSE_RELATIONSHIP,
        DENSE_DEGREES,
        BIG_PROPERTY_VALUE,
        VECTOR,
        UNKNOWN_NON_INLINE,
        LABEL_INDEX,
        RELATIONSHIP_TYPE_INDEX,
        PROPERTY_KEY_TOKEN,
        RELATIONSHIP_DEGREES,
        HUGE_ENTITY;

        String store() {
            return this + " store";
        }
    }

    /**
     * Internal mirror of the public EntityType that adds the x1/xd wording used in messages.
     * toPublicApi and fromPublicApi convert between the two one-to-one.
     */
    static enum EntityType {
        NODE,
        RELATIONSHIP;

        String plural() {
            return this + "S";
        }

        String x1() {
            return "x1 " + this;
        }

        String xd() {
            return "xd " + this;
        }

        String x1WithId(long x1Id) {
            return this.x1() + this.withIdStr(x1Id);
        }

        String xdWithId(long xdId) {
            return this.xd() + this.withIdStr(xdId);
        }

        /**
         * NODE id 5 gives "x1 NODE{id=5}". RELATIONSHIP id 5 gives "RELATIONSHIP ({id=5})".
         */
        String withId(long id) {
            return switch (this) {
                case NODE -> this.x1WithId(id);
                case RELATIONSHIP -> "%s (%s)".formatted(this.toString(), this.withIdStr(id));
            };
        }

        /**
         * An xdId of -1 means there is no xd id, and only the x1 form is printed. For example,
         * NODE with x1Id 4 and xdId 9 gives "xd NODE{id=9} (x1 NODE{id=4})".
         */
        String withIds(long x1Id, long xdId) {
            return xdId == -1L ? this.x1WithId(x1Id) : "%s (%s)".formatted(this.xdWithId(xdId), this.x1WithId(x1Id));
        }

        /**
         * When x1Id is -1, it falls back to withId(entityId) instead of the x1/xd form.
         */
        String withIds(long x1Id, long xdId, long entityId) {
            return x1Id != -1L ? this.withIds(x1Id, xdId) : this.withId(entityId);
        }

        org.neo4j.common.EntityType toPublicApi() {
            return switch (this) {
                case NODE -> org.neo4j.common.EntityType.NODE;
                case RELATIONSHIP -> org.neo4j.common.EntityType.RELATIONSHIP;
            };
        }

        static EntityType fromPublicApi(org.neo4j.common.EntityType type) {
            return switch (type) {
                case NODE -> NODE;
                case RELATIONSHIP -> RELATIONSHIP;
            };
        }

        private String withIdStr(long id) {
            return "{id=" + id + "}";
        }
    }

    /**
     * Adapts a ConsistencyCheckable to this checker's logging and counting. Every reporter call
     * made by the checkable becomes one log line and one error or warning under the given
     * inconsistency type.
     */
    static record ReflectiveReporterCheckable(ConsistencyCheckable checkable, InconsistencyType inconsistency) {
        boolean check(ConsistencySummaryStatistics summary, Log log, CursorContextFactory contextFactory, int numThreads, ProgressMonitorFactory progressMonitorFactory) {
            // try-with-resources pushes the counted errors and warnings into the summary even if
            // consistencyCheck throws.
            try (SimpleStatistics inconsistencies = new SimpleStatistics(summary, this.inconsistency)) {
                // The ReporterFactory is built from an invocation handler, so each call on a
                // reporter it creates arrives here as a Method plus its arguments.
                ReporterFactory reporterFactory = new ReporterFactory((proxy, method, args) -> {
                    // Methods declared on Object are neither logged nor counted.
                    if (Object.class.equals(method.getDeclaringClass())) {
                        return null;
                    } else {
                        // The message text is built from the invoked method's documentation
                        // annotation and its arguments.
                        String message = DocumentedUtils.extractFormattedMessage(method, args);
                        // Reporter methods without the @Warning annotation count as errors.
                        // Annotated ones are logged and counted as warnings.
                        if (method.getAnnotation(Warning.class) == null) {
                            log.error(message);
                            ++inconsistencies.errors;
                        } else {
                            log.warn(message);
                            ++inconsistencies.warnings;
                        }

                        return null;
                    }
                });
                return this.checkable.consistencyCheck(reporterFactory, contextFactory, numThreads, progressMonitorFactory);
            }
        }
    }

    /**
     * Plain per-category counters. Context.logError and logWarning increment them directly, and
     * update() transfers them into the shared summary.
     */
    static class SimpleStatistics implements AutoCloseable {
        private final ConsistencySummaryStatistics summary;
        private final InconsistencyType inconsistency;
        int errors;
        int warnings;

        SimpleStatistics(ConsistencySummaryStatistics summary, InconsistencyType inconsistency) {
            this.summary = summary;
            this.inconsistency = inconsistency;
        }

        /**
         * Pushes the current counts under the inconsistency type's name, then resets them to zero,
         * so a second update adds nothing twice. For example, 3 errors and 1 warning are added
         * once, and the next update reports 0 and 0.
         */
        void update() {
            this.summary.update(this.inconsistency.name(), this.errors, this.warnings);
            this.errors = 0;
            this.warnings = 0;
        }

        public void close() {
            this.update();
        }

        /**
         * Holds at most one SimpleStatistics per inconsistency type, created on first use. Closing
         * it flushes every entry into the summary.
         */
        static class Map implements AutoCloseable {
            private final ConsistencySummaryStatistics summary;
            private final java.util.Map<InconsistencyType, SimpleStatistics> map = new EnumMap<>(InconsistencyType.class);

            Map(ConsistencySummaryStatistics summary) {
                this.summary = summary;
            }

            SimpleStatistics get(InconsistencyType inconsistency) {
                // computeIfAbsent returns the same instance on every call for a type, so counts
                // from different callers accumulate in one place.
                return this.map.computeIfAbsent(inconsistency, i -> new SimpleStatistics(this.summary, i));
            }

            void update() {
                this.map.values().forEach(SimpleStatistics::update);
            }

            public void close() {
                this.update();
            }

            /**
             * Counts only what has been reported since the last update, because update() resets
             * each entry. For example, 2 errors plus 1 warning give 3.
             */
            long reportedInconsistencies() {
                return this.map.values().stream().mapToLong(s -> s.errors + s.warnings).sum();
            }
        }
    }

    /**
     * Immutable settings. The with... methods return a changed copy and leave the receiver
     * untouched.
     */
    public record Configuration(int numberOfThreads, int parallelWorkIdsPerChunk) {
        public BlockConsistencyChecker.Configuration withNumberOfThreads(int numberOfThreads) {
            return new BlockConsistencyChecker.Configuration(numberOfThreads, this.parallelWorkIdsPerChunk);
        }

        public BlockConsistencyChecker.Configuration withParallelWorkIdsPerChunk(int parallelWorkIdsPerChunk) {
            return new BlockConsistencyChecker.Configuration(this.numberOfThreads, parallelWorkIdsPerChunk);
        }
    }

    /**
     * Mutable and immutable state shared by every sub-checker for one run. It includes the
     * cancellation flag that all parallel work can set and poll.
     */
    static final class Context implements AutoCloseable {
        /**
         * Used as the denominator in progress labels such as "(1/4)".
         */
        private static final int NUM_PROGRESS_SECTIONS = 4;
        final AtomicBoolean cancelled;
        final ConsistencyFlags consistencyFlags;
        final Config config;
        final Stores stores;
        final TokenHolders tokenHolders;
        final ElementIdMapper elementIdMapper;
        final IndexProviderMap indexProviders;
        final ConsistencyCheckMonitor monitor;
        final Configuration configuration;
        final int numberOfThreads;
        final Log log;
        final ConsistencySummaryStatistics summary;
        final ProgressMonitorFactory progressMonitorFactory;
        final CursorContextFactory contextFactory;
        final MemoryTracker memoryTracker;
        final BlockCursorFactory cursorFactory;
        final SchemaCache schemaCache;
        final ParallelExecution parallelExecution;
        final long x1HighId;
        final long relationshipIdMapHighId;
        /**
         * Not set by the constructor, unlike the final fields above.
         */
        IndexAccessors indexAccessors;
        IndexSizes indexSizes;
        /**
         * Incremented by each createProgressMonitorFor call to number the progress sections.
         */
        private int nextProgressSection;

        Context(ConsistencyFlags consistencyFlags, Config config, Stores stores, TokenHolders tokenHolders, ElementIdMapper elementIdMapper, IndexProviderMap indexProviders, Configuration configuration, Log log, ConsistencySummaryStatistics summary, ProgressMonitorFactory progressMonitorFactory, CursorContextFactory contextFactory, MemoryTracker memoryTracker, ConsistencyCheckMonitor monitor) {
            this.cancelled = new AtomicBoolean(false);
            this.consistencyFlags = consistencyFlags;
            this.config = config;
            this.stores = stores;
            this.tokenHolders = tokenHolders;
            this.elementIdMapper = elementIdMapper;
            this.indexProviders = indexProviders;
            this.monitor = monitor;
            this.configuration = configuration;
            this.numberOfThreads = configuration.numberOfThreads();
            // Any exception surfacing from parallel work cancels the whole check and logs
            // UNEXPECTED_EXCEPTION together with the exception.
            this.parallelExecution = new ParallelExecution(configuration.numberOfThreads(), (exception) -> {
                this.cancel("%s: %s", InconsistencyType.UNEXPECTED_EXCEPTION, exception);
            }, configuration.parallelWorkIdsPerChunk());
            this.log = log;
            this.summary = summary;
            this.progressMonitorFactory = progressMonitorFactory;
            this.contextFactory = contextFactory;
            this.memoryTracker = memoryTracker;
            this.cursorFactory = new BlockCursorFactory(stores, InternalErrorTracer.NO_TRACER, CursorAccessPatternTracer.NO_TRACING);
            // When two schema rules clash, the resolver keeps the existing entry and drops the
            // replacement.
            this.schemaCache = new SchemaCache(new StandardConstraintRuleAccessor(), (existing, replacement) -> {
                return existing;
            }, new BlockStorageIndexingBehaviour(stores.x1Store.recordUnitsPerPage()));
            // One above the highest written id, giving an exclusive upper bound. For example, if
            // the highest written id is 99, ids 0 through 99 are in range and the bound is 100.
            this.x1HighId = stores.x1Store.idGenerator().getHighestWritten() + 1L;
            this.relationshipIdMapHighId = stores.relationshipIdMapStore.idGenerator().getHighestWritten() + 1L;
        }

        boolean cancelled() {
            return this.cancelled.get();
        }

        void cancel() {
            this.cancelled.set(true);
        }

        /**
         * getAndSet ensures that only the first caller logs its reason. Later cancellations are
         * silent.
         */
        void cancel(String reason, Object... args) {
            if (!this.cancelled.getAndSet(true)) {
                this.log.info(reason, args);
            }

        }

        /**
         * Builds a numbered label from the tag's description. For example, the first call with
         * ID_CHECKER creates a single-part monitor named "(1/4) ID generators".
         */
        ProgressListener createProgressMonitorFor(ContextTag tag, long totalCount) {
            return this.progressMonitorFactory.singlePart(String.format("(%d/%d) %s", ++this.nextProgressSection, NUM_PROGRESS_SECTIONS, tag.description()), totalCount);
        }

        /**
         * The cursor context is named by the tag's constant name, not its description.
         */
        CursorContext createCursorContextFor(ContextTag tag) {
            return this.contextFactory.create(tag.name());
        }

        /**
         * Returns a fresh Map on every call. The caller owns it and must close or update it to
         * record its counts.
         */
        SimpleStatistics.Map inconsistencies() {
            return new SimpleStatistics.Map(this.summary);
        }

        void logError(SimpleStatistics statistics, String format, Object... arguments) {
            this.logError(statistics, 1, format, arguments);
        }

        /**
         * Adds numInconsistencies to the error count but writes only one log line, so a single
         * message can stand for several inconsistencies.
         */
        void logError(SimpleStatistics statistics, int numInconsistencies, String format, Object... arguments) {
            statistics.errors += numInconsistencies;
            this.log.error(format, arguments);
        }

        void logWarning(SimpleStatistics statistics, String format, Object... arguments) {
            this.logWarning(statistics, 1, format, arguments);
        }

        /**
         * Same as logError, but for the warning count and the warn log level.
         */
        void logWarning(SimpleStatistics statistics, int numInconsistencies, String format, Object... arguments) {
            statistics.warnings += numInconsistencies;
            this.log.warn(format, arguments);
        }

        long storeCreationTime() {
            return this.stores.metaDataStore.getStoreId().getCreationTime();
        }

        /**
         * Renders a token for messages, with its name when the holder knows the id. For example, a
         * missing label id 12 gives "LABEL{id=12}" instead of throwing.
         */
        String token(TokenType tokenType, int id) {
            TokenHolder tokenHolder = tokenType.tokenHolder(this.tokenHolders);

            try {
                String tokenName = tokenHolder.getTokenById(id).name();
                return tokenType.withNameAndId(tokenName, (long)id);
            } catch (TokenNotFoundException e) {
                return tokenType.withId((long)id);
            }
        }

        long x1HighId() {
            return this.x1HighId;
        }

        /**
         * Sets the cancelled flag through the no-argument cancel, which logs nothing, before
         * closing the index accessors, which exist once the schema check has made them.
         */
        public void close() {
            this.cancel();
            if (this.indexAccessors != null) {
                this.indexAccessors.close();
            }
        }
    }

    /**
     * The constant names serve as the keys under which SimpleStatistics reports counts to the
     * summary.
     */
    public static enum InconsistencyType {
        METADATA_STORE,
        COUNTS_STORE,
        ID_GENERATOR,
        SCHEMA_STORE,
        LABEL_TOKEN_STORE,
        RELATIONSHIP_TYPE_TOKEN_STORE,
        PROPERTY_KEY_TOKEN_STORE,
        RELATIONSHIP_DEGREES_STORE,
        DENSE_RELATIONSHIP_STORE,
        BIG_PROPERTY_VALUE_STORE,
        VECTOR_STORE,
        UNKNOWN_NON_INLINE_STORE,
        HUGE_ENTITY_STORE,
        SCHEMA_RULE,
        CONSTRAINT_RULE,
        INDEX,
        NODE,
        RELATIONSHIP,
        LABEL,
        RELATIONSHIP_TYPE,
        PROPERTY_KEY,
        CONSTRAINT_VIOLATION,
        UNEXPECTED_EXCEPTION;
    }
}
