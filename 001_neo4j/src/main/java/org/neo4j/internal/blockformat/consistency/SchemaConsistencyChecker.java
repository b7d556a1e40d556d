/*
 * Checks the schema store during a block-format consistency check and then prepares the index
 * accessors, schema cache and index sizes on the shared context for the checks that follow.
 * check() optionally runs the store's structural check first. A SchemaRuleLoaderAndChecker then
 * visits every stored rule, recording indexes, constraints, their ids and the ownership claims
 * each makes of the other, and checks tokens and duplicates as it goes. After loading, it compares
 * those ownership claims from both sides and looks for graph type dependence conflicts, counting
 * each problem in per-type statistics. The loaded indexes then feed IndexAccessors, which uses the
 * checker as its descriptor provider, so loading must finish before the accessors are built.
 */
package org.neo4j.internal.blockformat.consistency;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.OptionalLong;
import java.util.Set;

import org.eclipse.collections.api.factory.Sets;
import org.eclipse.collections.api.map.primitive.MutableLongObjectMap;
import org.eclipse.collections.api.set.primitive.LongSet;
import org.eclipse.collections.api.set.primitive.MutableIntSet;
import org.eclipse.collections.api.set.primitive.MutableLongSet;
import org.eclipse.collections.impl.factory.primitive.IntSets;
import org.eclipse.collections.impl.factory.primitive.LongObjectMaps;
import org.eclipse.collections.impl.factory.primitive.LongSets;
import org.neo4j.common.EntityType;
import org.neo4j.consistency.checking.index.IndexAccessors;
import org.neo4j.consistency.checking.index.IndexDescriptorProvider;
import org.neo4j.graphdb.ResourceIterator;
import org.neo4j.internal.blockformat.metadata.GBPTreeSchemaStore;
import org.neo4j.internal.helpers.collection.Iterables;
import org.neo4j.internal.helpers.collection.Iterators;
import org.neo4j.internal.helpers.progress.ProgressMonitorFactory;
import org.neo4j.internal.kernel.api.exceptions.schema.MalformedSchemaRuleException;
import org.neo4j.internal.schema.ConstraintDescriptor;
import org.neo4j.internal.schema.GraphTypeDependence;
import org.neo4j.internal.schema.IndexDescriptor;
import org.neo4j.internal.schema.IndexType;
import org.neo4j.internal.schema.SchemaDescriptor;
import org.neo4j.internal.schema.SchemaRule;
import org.neo4j.internal.schema.constraints.IndexBackedConstraintDescriptor;
import org.neo4j.io.pagecache.context.CursorContext;
import org.neo4j.kernel.impl.api.index.IndexSamplingConfig;
import org.neo4j.memory.MemoryTracker;
import org.neo4j.token.api.TokenHolder;
import org.neo4j.token.api.TokenNotFoundException;

/**
 * Holds only the shared context; its results leave through fields set on that context rather than
 * through return values.
 */
final class SchemaConsistencyChecker {
  private final BlockConsistencyChecker.Context context;

  SchemaConsistencyChecker(BlockConsistencyChecker.Context context) {
    this.context = context;
  }

  /**
   * The steps run in a fixed order: structure check, rule loading and cross-checking, index
   * accessors, schema cache, then index sizes. Each step reads what the earlier ones produced.
   */
  void check() {
    // The structural check of the schema store depends on the consistency flags; the rule checks
    // below run either way.
    if (context.consistencyFlags.checkStructure()) {
      BlockConsistencyChecker.checkConsistencyCheckable(
          BlockConsistencyChecker.InconsistencyType.SCHEMA_STORE,
          context.stores.schemaStore,
          context,
          ProgressMonitorFactory.NONE);
    }

    // Inconsistency counters are grouped by type in one map bound to context.summary, and the map
    // is closed once every schema step in this block has run.
    try (BlockConsistencyChecker.SimpleStatistics.Map inconsistencies =
        new BlockConsistencyChecker.SimpleStatistics.Map(context.summary)) {
      SchemaRuleLoaderAndChecker checker =
          new SchemaRuleLoaderAndChecker(context, inconsistencies);
      // Must complete before IndexAccessors is built, because the checker is passed in as its
      // descriptor provider and only holds indexes after loading.
      checker.check();

      // Go through the schema as dictated by the schema store.
      context.indexAccessors =
          new IndexAccessors(
              context.indexProviders,
              checker,
              new IndexSamplingConfig(context.config),
              context.tokenHolders,
              context.elementIdMapper,
              context.contextFactory,
              context.stores.openOptions,
              context.stores.indexingBehaviour,
              context.memoryTracker);
      // Add the online indexes from the IndexAccessors and all loaded constraints to the schema cache.
      for (IndexDescriptor index : context.indexAccessors.onlineRules()) {
        // Only indexes the accessors report as online reach the schema cache, while loaded
        // constraints are all added, including ones whose ownership checks reported errors.
        context.schemaCache.addSchemaRule(index);
      }
      for (ConstraintDescriptor constraint : checker.constraints) {
        context.schemaCache.addSchemaRule(constraint);
      }

      // The relationship count passed here is the larger of the counts store value and x1HighId;
      // see getNumberOfRelationships.
      context.indexSizes =
          new IndexSizes(
              context.indexAccessors,
              context.x1HighId,
              getNumberOfRelationships(),
              context.contextFactory);
      // Initialised last, since it works from the index accessors created above.
      context.indexSizes.initialize();
    }
  }

  /**
   * Serves both as the visitor the schema store calls for each rule and as the index provider for
   * IndexAccessors. Checks on a single rule run while loading, and checks across rules run
   * afterwards on the collected state.
   */
  static class SchemaRuleLoaderAndChecker
      implements GBPTreeSchemaStore.SchemaRuleLoader, IndexDescriptorProvider {
    private final BlockConsistencyChecker.Context context;
    private final BlockConsistencyChecker.SimpleStatistics.Map inconsistencies;

    /**
     * Rule ids seen so far, one set per kind. They expose an id reused across kinds, and they let
     * the cross-checks tell a missing rule apart from one that exists but makes no claim.
     */
    final MutableLongSet indexIds = LongSets.mutable.empty();
    final MutableLongSet constraintIds = LongSets.mutable.empty();
    /**
     * Rules are kept in sets keyed by equality, so a rule read twice is reported by
     * checkIfSeenRule and stored once.
     */
    final Set<ConstraintDescriptor> constraints = Sets.mutable.empty();
    final Set<IndexDescriptor> indexes = Sets.mutable.empty();
    /**
     * Keyed by the index id that a constraint says it owns. If two constraints name the same
     * index, the later one replaces the earlier.
     */
    final MutableLongObjectMap<IndexBackedConstraintDescriptor> indexBackedConstraints =
        LongObjectMaps.mutable.empty();
    /**
     * Keyed by the owning constraint id that a unique index names. Indexes that are not unique, or
     * that name no owner, never enter this map.
     */
    final MutableLongObjectMap<IndexDescriptor> constraintOwnedIndexes =
        LongObjectMaps.mutable.empty();

    SchemaRuleLoaderAndChecker(
        BlockConsistencyChecker.Context context,
        BlockConsistencyChecker.SimpleStatistics.Map inconsistencies) {
      this.context = context;
      this.inconsistencies = inconsistencies;
    }

    /**
     * Rule kinds other than these three are skipped without a report. The cancellation state is
     * handed back to the loader after every rule.
     */
    @Override
    public boolean accept(SchemaRule rule) {
      if (rule instanceof GBPTreeSchemaStore.MalformedSchemaRule) {
        check((GBPTreeSchemaStore.MalformedSchemaRule) rule);
      } else if (rule instanceof ConstraintDescriptor) {
        check((ConstraintDescriptor) rule);
      } else if (rule instanceof IndexDescriptor) {
        check((IndexDescriptor) rule);
      }
      return context.cancelled();
    }

    /**
     * The cursor context and memory tracker are unused; this iterates the in-memory set, so it
     * yields nothing before loading has run.
     */
    public ResourceIterator<IndexDescriptor> indexDescriptors(
        CursorContext cursorContext, MemoryTracker memoryTracker) {
      return Iterators.asResourceIterator(indexes);
    }

    @Override
    public Iterable<SchemaRule> loadedRules() {
      // Constraints come first, followed by indexes.
      return Iterables.concat(constraints, indexes);
    }

    /**
     * Both ownership maps are filled during loading, so the two cross-checks see every rule,
     * whatever order the store returned them in.
     */
    void check() {
      loadAndCheckRules();
      checkConstraints();
      checkIndexes();
    }

    /**
     * Each entry is read through an EntryVisitor created with the flag true. A
     * MalformedSchemaRuleException ends loading without a report here, and the rules accepted up
     * to that point stay recorded. Malformed rules handed to accept are reported there instead.
     */
    private void loadAndCheckRules() {
      try (var cursorContext =
          context.createCursorContextFor(BlockConsistencyChecker.ContextTag.LOADING_SCHEMA)) {
        context.stores.schemaStore.loadRulesWith(
            this, v -> new GBPTreeSchemaStore.EntryVisitor(v, true), cursorContext);
      } catch (MalformedSchemaRuleException e) {
        // Ignored.
      }
    }

    /**
     * Token ids split by entity kind and by graph type dependence. One instance is shared across
     * all constraints in a single checkConstraints pass.
     */
    private record GraphTypeEntityTokenIds(
        MutableIntSet dependentNodeLabelIds,
        MutableIntSet independentNodeLabelIds,
        MutableIntSet dependentRelTypeIds,
        MutableIntSet independentRelTypeIds) {}

    /**
     * Example: a dependent constraint on label 3 records 3 as dependent. A later independent
     * constraint on label 3 finds 3 in the dependent set and is reported. Label 3 is still
     * recorded as independent, so a third dependent constraint on 3 is reported too.
     */
    private void reportIfGraphTypeDependenceConflictsFound(
        ConstraintDescriptor constraint,
        BlockConsistencyChecker.SimpleStatistics constraintRuleInconsistencies,
        GraphTypeEntityTokenIds graphTypeEntityTokenIds) {
      GraphTypeDependence graphTypeDependence = constraint.graphTypeDependence();
      // Undesignated constraints can neither conflict nor be recorded.
      if (graphTypeDependence == GraphTypeDependence.UNDESIGNATED) {
        return;
      }

      SchemaDescriptor schema = constraint.schema();
      EntityType entityType = schema.entityType();

      MutableIntSet dependentIds = null;
      MutableIntSet independentIds = null;

      // -1 marks an unset id; the assert only catches an entity type outside the two cases when
      // assertions are enabled.
      int entityId = -1;

      switch (entityType) {
        case NODE -> {
          entityId = schema.getLabelId();
          dependentIds = graphTypeEntityTokenIds.dependentNodeLabelIds;
          independentIds = graphTypeEntityTokenIds.independentNodeLabelIds;
        }
        case RELATIONSHIP -> {
          entityId = schema.getRelTypeId();
          dependentIds = graphTypeEntityTokenIds.dependentRelTypeIds;
          independentIds = graphTypeEntityTokenIds.independentRelTypeIds;
        }
      }
      assert entityId != -1;

      // Ensures there aren't constraints on the same entity token
      // where one constraint is treated as dependent on the graph type
      // and the other is treated as independent.
      MutableIntSet checkAgainst =
          graphTypeDependence == GraphTypeDependence.DEPENDENT
              ? independentIds
              : dependentIds;
      // Each constraint is compared only with the opposite set before it is recorded, so two
      // constraints on one token with the same dependence never conflict.
      if (checkAgainst.contains(entityId)) {
        String identifierName = entityType == EntityType.NODE ? "label" : "relationship type";
        context.logError(
            constraintRuleInconsistencies,
            "%s is the identifying %s of both a graph type dependent and a graph type independent constraint",
            context.token(BlockConsistencyChecker.TokenType.of(entityType), entityId),
            identifierName);
      }

      // The token is recorded even after a conflict was reported, so every later constraint on
      // that token with the opposite dependence is reported as well.
      switch (graphTypeDependence) {
        case INDEPENDENT -> independentIds.add(entityId);
        case DEPENDENT -> dependentIds.add(entityId);
      }
    }

    /**
     * Cancellation is checked before each constraint. Only constraints that enforce uniqueness go
     * through the ownership checks, and a schema-uniqueness pass follows the loop.
     */
    private void checkConstraints() {
      GraphTypeEntityTokenIds graphTypeEntityTokenIds =
          new GraphTypeEntityTokenIds(
              IntSets.mutable.empty(),
              IntSets.mutable.empty(),
              IntSets.mutable.empty(),
              IntSets.mutable.empty());
      var constraintRuleInconsistencies =
          inconsistencies.get(BlockConsistencyChecker.InconsistencyType.CONSTRAINT_RULE);
      Iterator<ConstraintDescriptor> constraintIterator = constraints.iterator();
      while (!context.cancelled() && constraintIterator.hasNext()) {
        ConstraintDescriptor constraint = constraintIterator.next();
        reportIfGraphTypeDependenceConflictsFound(
            constraint, constraintRuleInconsistencies, graphTypeEntityTokenIds);

        // Check that the uniqueness constraints from both sides are matching.
        if (!constraint.enforcesUniqueness()) {
          continue;
        }

        // Only constraints that enforce uniqueness get here, and they are treated as index-backed.
        IndexBackedConstraintDescriptor indexBackedConstraint =
            constraint.asIndexBackedConstraint();
        long indexBackedConstraintId = indexBackedConstraint.getId();
        String indexBackedConstraintWithId =
            BlockConsistencyChecker.SchemaType.CONSTRAINT.withId(indexBackedConstraintId);

        // The opposite claim: the unique index that named this constraint as its owner, or null if
        // none did.
        IndexDescriptor constraintOwnedIndex =
            constraintOwnedIndexes.get(indexBackedConstraintId);

        // Does this constraint correctly claim ownership of an index?
        if (indexBackedConstraint.hasOwnedIndexId()) {
          long ownedIndexId = indexBackedConstraint.ownedIndexId();
          String ownedIndexWithId = BlockConsistencyChecker.SchemaType.INDEX.withId(ownedIndexId);
          // If so, the index this constraint claims ownership of...
          // ...exists?
          if (constraintOwnedIndex == null) {
            // ...as far as the constraint knows? (if not the index possibly knows)
            if (indexIds.contains(ownedIndexId)) {
              // The index id is known but no unique index named this constraint as owner. This
              // also covers a named index that is not unique, since such indexes never enter
              // constraintOwnedIndexes.
              context.logError(
                  constraintRuleInconsistencies,
                  "`%s` believes it owns `%s`; however `%s` does not claim to be owned",
                  indexBackedConstraintWithId,
                  ownedIndexWithId,
                  ownedIndexWithId);
            } else {
              context.logError(
                  constraintRuleInconsistencies,
                  "`%s` believes it owns `%s`; however `%s` does not exist",
                  indexBackedConstraintWithId,
                  ownedIndexWithId,
                  ownedIndexWithId);
            }
            // Skips the type and name comparisons, which need an index to compare with.
            continue;
          }

          // ...is the same index that claims to be owned by this constraint?
          long constraintOwnedIndexId = constraintOwnedIndex.getId();
          String constraintOwnedIndexWithId =
              BlockConsistencyChecker.SchemaType.INDEX.withId(constraintOwnedIndexId);
          // Example: constraint 7 says it owns index 5, but index 9 says it is owned by 7. Both
          // ids appear in one error, and the remaining comparisons are skipped.
          if (ownedIndexId != constraintOwnedIndexId) {
            context.logError(
                constraintRuleInconsistencies,
                "`%s` believes it owns `%s`; however `%s` believes it is owned by `%s`",
                indexBackedConstraintWithId,
                ownedIndexWithId,
                constraintOwnedIndexWithId,
                indexBackedConstraintWithId);
            continue;
          }

          IndexType indexBackedConstraintIndexType = indexBackedConstraint.indexType();
          IndexType constraintOwnedIndexIndexType = constraintOwnedIndex.getIndexType();
          // The type and name checks are independent, so one constraint can produce both errors.
          if (indexBackedConstraintIndexType != constraintOwnedIndexIndexType) {
            context.logError(
                constraintRuleInconsistencies,
                "`%s` believes it owns a `%s %s`, whereas the owned `%s` is of type `%s`",
                indexBackedConstraintWithId,
                indexBackedConstraintIndexType,
                BlockConsistencyChecker.SchemaType.INDEX,
                ownedIndexWithId,
                constraintOwnedIndexIndexType);
          }

          String indexBackedConstraintName = indexBackedConstraint.getName();
          String constraintOwnedIndexName = constraintOwnedIndex.getName();
          // Objects.equals treats two null names as matching.
          if (!Objects.equals(indexBackedConstraintName, constraintOwnedIndexName)) {
            context.logError(
                constraintRuleInconsistencies,
                "`%s` has the name `%s` and believes it owns `%s`, which has the name `%s`; these names are expected to be the same",
                indexBackedConstraintWithId,
                indexBackedConstraintName,
                constraintOwnedIndexWithId,
                constraintOwnedIndexName);
          }
        } else if (constraintOwnedIndex != null) {
          // An index claims to be owned by this constraint.
          context.logError(
              constraintRuleInconsistencies,
              "`%s` states it enforces uniqueness; however, it does not know which `%s` it should own, though `%s` claims to be owned by it",
              indexBackedConstraintWithId,
              BlockConsistencyChecker.SchemaType.INDEX,
              BlockConsistencyChecker.SchemaType.INDEX.withId(constraintOwnedIndex.getId()));
        } else {
          // The constraint enforces uniqueness, names no owned index, and no unique index names
          // it.
          context.logError(
              constraintRuleInconsistencies,
              "`%s` states it enforces uniqueness; however, it does not know which `%s` it should own, and no `%s` claims to be owned by it",
              indexBackedConstraintWithId,
              BlockConsistencyChecker.SchemaType.INDEX,
              BlockConsistencyChecker.SchemaType.INDEX);
        }
      }

      // Runs after the loop even if the check was cancelled partway through.
      checkIndexBackedConstraintSchemaUniqueness();
    }

    /**
     * Example: three index-backed constraints on one schema produce two errors. Each put replaces
     * the stored constraint, so each report compares a constraint with the one met just before it
     * in set iteration order.
     */
    private void checkIndexBackedConstraintSchemaUniqueness() {
      // Checks that uniqueness constraints are not defined on the same schema.
      Map<SchemaDescriptor, ConstraintDescriptor> constraintsBySchemaDescriptor = new HashMap<>();
      for (ConstraintDescriptor constraint : constraints) {
        // Only index-backed constraints count, so constraints of other kinds may share a schema
        // freely.
        if (constraint.isIndexBackedConstraint()) {
          SchemaDescriptor schema = constraint.schema();
          ConstraintDescriptor other = constraintsBySchemaDescriptor.put(schema, constraint);
          if (other != null) {
            context.logError(
                inconsistencies.get(BlockConsistencyChecker.InconsistencyType.CONSTRAINT_RULE),
                "There is more than one uniqueness constraint on the same schema: %s. Violating constraint: `%s`. Other constraint: `%s`",
                schema.userDescription(context.tokenHolders),
                constraint.userDescription(context.tokenHolders),
                other.userDescription(context.tokenHolders));
          }
        }
      }
    }

    /**
     * Mirrors the ownership check from the index side. A unique index with an unknown owner is
     * logged as a warning, while claim mismatches are logged as errors.
     */
    private void checkIndexes() {
      Iterator<IndexDescriptor> indexIterator = indexes.iterator();
      while (!context.cancelled() && indexIterator.hasNext()) {
        IndexDescriptor index = indexIterator.next();
        // A constraint that names a non-unique index is still reported, from the constraint side
        // in checkConstraints.
        if (!index.isUnique()) {
          // not applicable for non-unique
          continue;
        }

        String indexWithId = BlockConsistencyChecker.SchemaType.INDEX.withId(index.getId());
        OptionalLong potentialOwningConstraintId = index.getOwningConstraintId();
        // The constraint that named this index as the one it owns, if any.
        IndexBackedConstraintDescriptor indexBackedConstraint =
            indexBackedConstraints.get(index.getId());

        // Does this index claim ownership of a constraint?
        if (potentialOwningConstraintId.isPresent()) {
          long owningConstraintId = potentialOwningConstraintId.getAsLong();
          String owningConstraintWithId =
              BlockConsistencyChecker.SchemaType.CONSTRAINT.withId(owningConstraintId);
          if (indexBackedConstraint == null) {
            // Does the constraint exist at all?
            if (constraintIds.contains(owningConstraintId)) {
              context.logError(
                  inconsistencies.get(BlockConsistencyChecker.InconsistencyType.CONSTRAINT_RULE),
                  "`%s` believes it is owned by `%s`; however `%s` does not claim ownership",
                  indexWithId,
                  owningConstraintWithId,
                  owningConstraintWithId);
            } else {
              context.logError(
                  inconsistencies.get(BlockConsistencyChecker.InconsistencyType.CONSTRAINT_RULE),
                  "`%s` believes it is owned by `%s`; however `%s` does not exist",
                  indexWithId,
                  owningConstraintWithId,
                  owningConstraintWithId);
            }
          } else if (owningConstraintId != indexBackedConstraint.getId()) {
            context.logError(
                inconsistencies.get(BlockConsistencyChecker.InconsistencyType.CONSTRAINT_RULE),
                "`%s` believes it is owned by `%s`; however `%s` believes it owns `%s`",
                indexWithId,
                owningConstraintWithId,
                BlockConsistencyChecker.SchemaType.CONSTRAINT.withId(
                    indexBackedConstraint.getId()),
                indexWithId);
          }
        } else if (indexBackedConstraint != null) {
          // A constraint claims ownership of this index, but the index doesn't know its owner.
          context.logWarning(
              inconsistencies.get(BlockConsistencyChecker.InconsistencyType.CONSTRAINT_RULE),
              "`%s` states it is unique; however, it does not know to which `%s` it should belong, though `%s` claims ownership",
              indexWithId,
              BlockConsistencyChecker.SchemaType.CONSTRAINT,
              BlockConsistencyChecker.SchemaType.CONSTRAINT.withId(indexBackedConstraint.getId()));
        } else {
          // The index is unique, names no owner, and no constraint names it.
          context.logWarning(
              inconsistencies.get(BlockConsistencyChecker.InconsistencyType.CONSTRAINT_RULE),
              "`%s` states it is unique; however, it does not know to which `%s` it should belong, and no `%s` claims ownership",
              indexWithId,
              BlockConsistencyChecker.SchemaType.CONSTRAINT,
              BlockConsistencyChecker.SchemaType.CONSTRAINT);
        }
      }
    }

    /**
     * Runs during loading. It records the rule and checks it for duplicates, then checks its
     * tokens, then records any claim to own an index for the later cross-check.
     */
    private void check(ConstraintDescriptor constraint) {
      try {
        checkIfSeenRule(constraint, constraints, constraintIds, indexIds);
      } catch (MalformedSchemaRuleException e) {
        // Ignore
      }
      checkTokens(constraint);

      IndexBackedConstraintDescriptor indexBackedConstraint;
      if (constraint.isIndexBackedConstraint()) {
        indexBackedConstraint = constraint.asIndexBackedConstraint();
        if (indexBackedConstraint.hasOwnedIndexId()) {
          // Only constraints that name an owned index are stored, keyed by that index id.
          indexBackedConstraints.put(indexBackedConstraint.ownedIndexId(), indexBackedConstraint);
        }
      }
    }

    /**
     * Runs during loading. Unique indexes that name an owning constraint are recorded under that
     * constraint id, for checkConstraints to look up.
     */
    private void check(IndexDescriptor index) {
      try {
        checkIfSeenRule(index, indexes, indexIds, constraintIds);
      } catch (MalformedSchemaRuleException e) {
        // Ignore
      }
      checkTokens(index);

      OptionalLong potentialOwningConstraintId;
      // The assignment inside the condition only happens for unique indexes, because && stops
      // early otherwise.
      if (index.isUnique() && (potentialOwningConstraintId = index.getOwningConstraintId()).isPresent()) {
        constraintOwnedIndexes.put(potentialOwningConstraintId.getAsLong(), index);
      }
    }

    /**
     * A malformed rule is only reported. It enters no set, so it is left out of every cross-check
     * and of the indexes handed to IndexAccessors.
     */
    private void check(GBPTreeSchemaStore.MalformedSchemaRule malformedSchemaRule) {
      context.logError(
          inconsistencies.get(BlockConsistencyChecker.InconsistencyType.SCHEMA_RULE),
          "A malformed %s (not deserializable) was encountered in the store: %s",
          SchemaRule.class.getSimpleName(),
          malformedSchemaRule.exception());
    }

    private void checkTokens(IndexDescriptor index) {
      checkTokens(index, BlockConsistencyChecker.InconsistencyType.INDEX);
    }

    /**
     * The endpoint label and the required label of these constraint kinds live outside the schema
     * descriptor, so they are checked against label tokens separately before the schema tokens.
     */
    private void checkTokens(ConstraintDescriptor constraint) {
      if (constraint.isRelationshipEndpointLabelConstraint()) {
        checkToken(
            constraint.asRelationshipEndpointLabelConstraint().endpointLabelId(),
            context.tokenHolders.labelTokens(),
            constraint,
            BlockConsistencyChecker.InconsistencyType.CONSTRAINT_RULE);
      }

      if (constraint.isNodeLabelExistenceConstraint()) {
        checkToken(
            constraint.asNodeLabelExistenceConstraint().requiredLabelId(),
            context.tokenHolders.labelTokens(),
            constraint,
            BlockConsistencyChecker.InconsistencyType.CONSTRAINT_RULE);
      }

      checkTokens(
          constraint, BlockConsistencyChecker.InconsistencyType.CONSTRAINT_RULE);
    }

    /**
     * Property ids are always checked as property keys. Entity token ids are checked as labels for
     * node schemas and as relationship types for everything else.
     */
    private void checkTokens(SchemaRule rule, BlockConsistencyChecker.InconsistencyType inconsistencyType) {
      SchemaDescriptor schema = rule.schema();
      checkTokens(
          schema.getPropertyIds(),
          context.tokenHolders.propertyKeyTokens(),
          rule,
          inconsistencyType);
      checkTokens(
          schema.getEntityTokenIds(),
          schema.entityType() == EntityType.NODE
              ? context.tokenHolders.labelTokens()
              : context.tokenHolders.relationshipTypeTokens(),
          rule,
          inconsistencyType);
    }

    private void checkTokens(
        int[] tokenIds,
        TokenHolder tokenHolder,
        SchemaRule rule,
        BlockConsistencyChecker.InconsistencyType inconsistencyType) {
      for (int tokenId : tokenIds) {
        checkToken(tokenId, tokenHolder, rule, inconsistencyType);
      }
    }

    /**
     * A negative id is reported without a lookup. Any other id is looked up, and only a
     * TokenNotFoundException counts as a missing token.
     */
    private void checkToken(
        int tokenId, TokenHolder tokenHolder, SchemaRule rule, BlockConsistencyChecker.InconsistencyType inconsistencyType) {
      if (tokenId < 0) {
        context.logError(
            inconsistencies.get(inconsistencyType),
            "`%s` has a negative %s token ID %d",
            rule.userDescription(context.tokenHolders),
            tokenHolder.getTokenType(),
            tokenId);
      } else {
        try {
          tokenHolder.getTokenById(tokenId);
        } catch (TokenNotFoundException tnfe) {
          context.logError(
              inconsistencies.get(inconsistencyType),
              "`%s` refers to a %s token ID %d which doesn't exist",
              rule.userDescription(context.tokenHolders),
              tokenHolder.getTokenType(),
              tokenId);
        }
      }
    }

    /**
     * Both adds always run, so the id and the rule are recorded even when a problem is reported.
     * An exact duplicate is reported as a duplicate rather than as an id clash. Example: index 4
     * read after constraint 4 is added to indexIds, but constraintIds already holds 4, so it is
     * reported as sharing an id.
     */
    private <RULE extends SchemaRule> void checkIfSeenRule(
        RULE rule, Set<RULE> seenRules, MutableLongSet seenIds, LongSet otherSeenIds)
        throws MalformedSchemaRuleException {
      BlockConsistencyChecker.SchemaType schemaType = BlockConsistencyChecker.SchemaType.of(rule);
      long ruleId = rule.getId();
      String ruleWithId = schemaType.withId(ruleId);
      // The add comes first in the ||, so it runs even if the other set already holds the id.
      boolean seenId = !seenIds.add(ruleId) || otherSeenIds.contains(ruleId);
      boolean seenRule = !seenRules.add(rule);
      if (seenRule) {
        context.logError(
            inconsistencies.get(BlockConsistencyChecker.InconsistencyType.SCHEMA_RULE),
            "`%s` is a duplicate %s; it has been read from the store before",
            ruleWithId,
            schemaType);
      } else if (seenId) {
        context.logError(
            inconsistencies.get(BlockConsistencyChecker.InconsistencyType.SCHEMA_RULE),
            "`%s` has the same ID as another %s",
            ruleWithId,
            SchemaRule.class.getSimpleName());
      }
    }
  }

  /**
   * Returns the larger of the counts store figure and x1HighId. Example: a count of 100 with
   * x1HighId 120 gives 120, so IndexSizes never gets less than x1HighId.
   */
  private long getNumberOfRelationships() {
    long fromCountsStore =
        context.stores.countsStore.relationshipCount(-1, -1, -1, CursorContext.NULL_CONTEXT);
    return Long.max(fromCountsStore, context.x1HighId);
  }
}
