/*
 * Converts batches of node input entities into the intermediary form held by two
 * NodesToImportLater stores: one for creations and one for every other application mode. The
 * constructor gives each instance its own writers, id getter, token clients and thread-local
 * progress reporter, so an instance serves one worker. handle writes creations straight away. It
 * then resolves the input ids of the remaining entities in one batched lookup against the
 * IdMapper, writes the ones that resolved, and reports the rest to the bad collector. close
 * releases all of these per-worker resources.
 */
package org.neo4j.internal.blockformat.importer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.collections.api.factory.primitive.IntSets;
import org.neo4j.batchimport.api.Configuration;
import org.neo4j.batchimport.api.input.ApplicationMode;
import org.neo4j.batchimport.api.input.Collector;
import org.neo4j.batchimport.api.input.Group;
import org.neo4j.internal.batchimport.cache.idmapping.IdMapper;
import org.neo4j.internal.batchimport.input.BatchedInputEntityVisitor;
import org.neo4j.internal.batchimport.input.InputEntity;
import org.neo4j.internal.helpers.progress.ProgressListener;
import org.neo4j.io.IOUtils;

class IntermediaryNodeFormatConverter extends BatchedInputEntityVisitor {
	private final NodesToImportLater.Writer updatesWriter;
	private final NodesToImportLater.Writer createsWriter;
	private final IdMapper.Getter idLookup;
	private final BlockBatchImporterLogic.BatchingTokens.Client labelTokens;
	private final BlockBatchImporterLogic.BatchingTokens.Client propertyKeyTokens;
	private final Collector badCollector;
	private final ProgressListener progress;

	IntermediaryNodeFormatConverter(
			int workerId,
			NodesToImportLater updates,
			NodesToImportLater creates,
			IdMapper idMapper,
			BlockBatchImporterLogic.BatchingTokens labelTokens,
			BlockBatchImporterLogic.BatchingTokens propertyKeyTokens,
			Collector badCollector,
			ProgressListener progress,
			Configuration importConfiguration) {
		super(importConfiguration.entityBatchSize());
		this.updatesWriter = updates.newWriter();
		this.createsWriter = creates.newWriter();
		this.idLookup = idMapper.newGetter(workerId);
		this.labelTokens = labelTokens.newClient();
		this.propertyKeyTokens = propertyKeyTokens.newClient();
		this.badCollector = badCollector;
		this.progress = progress.threadLocalReporter();
	}

	@Override
	protected void handle(InputEntity[] entities) throws IOException {
		// Batch process the updates
		List<Object> inputIds = new ArrayList<>();
		List<Group> groups = new ArrayList<>();
		boolean hasNonCreates = false;
		// First pass. Creations are written in full, with label names turned into token ids
		// (created when missing) and no removed labels. Other entities only add their object id
		// and group to the lookup lists, and only when they have no long id yet. Both lists are
		// always appended together, so they stay index-aligned.
		for (InputEntity entity : entities) {
			var mode = entity.applicationMode();
			var properties = IntermediaryRelationshipFormatConverter.asInputProperties(entity, propertyKeyTokens);
			if (mode == ApplicationMode.CREATE) {
				createsWriter.write(
						mode,
						entity.objectId,
						entity.idGroup,
						entity.longId,
						properties,
						entity.labelIds(labelTokens::getOrCreateId),
						IntSets.immutable.empty());
			} else {
				hasNonCreates = true;
				if (entity.hasLongId == false) {
					inputIds.add(entity.objectId);
					groups.add(entity.idGroup);
				}
			}
		}

		// The second pass runs when the batch has non-create entities, and the lookup only when at
		// least one of them still needed its id translated.
		if (hasNonCreates) {
			// Resolves all collected ids in one call. The second pass then reads each entity's
			// hasLongId to tell whether its id was found.
			if (inputIds.isEmpty() == false) {
				BatchNodeWorker.NodeEntityVisitor.batchedIdMapperGet(entities, inputIds, groups, idLookup, badCollector);
			}

			// Now write node commands
			for (InputEntity entity : entities) {
				// Creations were already written in the first pass, so they are skipped here.
				if (entity != null
						&& entity.applicationMode != ApplicationMode.CREATE) { // if null, then input validation failed
					var mode = entity.applicationMode();
					// Updates also carry removed labels, which are resolved with get rather than
					// getOrCreateId, so no new label token is created for a removal.
					if (entity.hasLongId) {
						updatesWriter.write(
								mode,
								entity.objectId,
								entity.idGroup,
								entity.longId,
								IntermediaryRelationshipFormatConverter.asInputProperties(entity, propertyKeyTokens),
								entity.labelIds(labelTokens::getOrCreateId),
								entity.removedLabelIds(labelTokens::get));
					} else {
						// We were unable to translate the user node id to long node id, report this.
						badCollector.collectOtherNodeViolation(Collector.standardisedErrorMessage(
								"Couldn't find node",
								entity.sourceDescription,
								entity.lineNumber,
								String.format("Id:%s in group:%s", entity.objectId, entity.idGroup)));
					}
				}
			}
		}
		progress.add(entities.length);
	}

	@Override
	public void close() throws IOException {
		// Closes the base visitor, the id getter, both writers and the progress reporter together.
		IOUtils.closeAll(() -> super.close(), idLookup, updatesWriter, createsWriter, progress);
	}
}
