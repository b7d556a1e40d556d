/*
 * Converts batches of relationship input entities into the intermediary relationship format
 * through one RelationshipsIRWriter per instance. handle first resolves start and end node ids for
 * the whole batch. It then drops entities with unresolved ends or an invalid type, and writes the
 * rest in one of two forms: final records when the properties are already encoded, or initial
 * records whose properties are keyed by property key token ids. asInputProperties and
 * reportBadRelationship are static so they can be shared; the node converter uses
 * asInputProperties as well.
 */
package org.neo4j.internal.blockformat.importer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Iterator;

import org.neo4j.batchimport.api.Configuration;
import org.neo4j.batchimport.api.input.ApplicationMode;
import org.neo4j.batchimport.api.input.Collector;
import org.neo4j.internal.batchimport.cache.idmapping.IdMapper;
import org.neo4j.internal.batchimport.input.BatchedInputEntityVisitor;
import org.neo4j.internal.batchimport.input.InputEntity;
import org.neo4j.internal.helpers.collection.PrefetchingIterator;
import org.neo4j.io.IOUtils;
import org.neo4j.values.storable.Values;

class IntermediaryRelationshipFormatConverter extends BatchedInputEntityVisitor {
	private final RelationshipsIRWriter writer;
	private final IdMapper.Getter idLookup;
	private final BlockBatchImporterLogic.BatchingTokens.Client typeTokens;
	private final BlockBatchImporterLogic.BatchingTokens.Client propertyKeyTokens;
	private final Collector badCollector;

	IntermediaryRelationshipFormatConverter(
			int workerId,
			RelationshipsIRWriter.RelationshipsIRWriterFactory irWriterFactory,
			IdMapper idMapper,
			BlockBatchImporterLogic.BatchingTokens typeTokens,
			BlockBatchImporterLogic.BatchingTokens propertyKeyTokens,
			Collector badCollector,
			Configuration importConfiguration) {
		super(importConfiguration.entityBatchSize());
		this.writer = irWriterFactory.newWriter();
		this.idLookup = idMapper.newGetter(workerId);
		this.typeTokens = typeTokens.newClient();
		this.propertyKeyTokens = propertyKeyTokens.newClient();
		this.badCollector = badCollector;
	}

	@Override
	protected void handle(InputEntity[] entities) throws IOException {
		// Resolve the whole batch with respect to startId and endId
		BatchRelationshipsWorker.RelationshipEntityVisitor.resolveStartEndNodeIds(
				entities, idLookup, this::reportOnRelationship);

		// Entities that are null, or still lack a long start or end id after resolution, are
		// skipped silently here. Reporting them is left to the callback handed to the resolver.
		for (int i = 0; i < entities.length; i++) {
			var entity = entities[i];
			if (entity == null || entity.hasLongStartId == false || entity.hasLongEndId == false) {
				continue;
			}
			if (hasValidType(entity) == false) {
				// Report the relationship with the invalid type and drop it from the batch
				reportOnRelationship(entity);
				// Nulling the slot removes the entity from the batch array itself, so anything
				// later reading the same array sees it as dropped.
				entities[i] = null;
				continue;
			}

			long startNode = entity.longStartId;
			long endNode = entity.longEndId;
			// An int type is used as is. A string type is mapped to a token id, and the token is
			// created when it is new.
			int type = entity.hasIntType ? entity.intType : typeTokens.getOrCreateId(entity.stringType);
			// -1 marks a relationship that came without a long id.
			long relationshipId = entity.hasLongId ? entity.longId : -1;
			var mode = entity.applicationMode();

			// Already encoded properties are written as they are, otherwise they get resolved to property key tokens
			var properties = entity.encodedProperties;
			// Only the final form carries the propertiesOffloaded flag alongside the encoded
			// bytes. The initial form gets lazily resolved token-keyed properties instead.
			if (properties != null) {
				writer.writeFinal(mode, startNode, endNode, type, relationshipId, properties, entity.propertiesOffloaded);
			} else {
				var inputProperties = asInputProperties(entity, propertyKeyTokens);
				writer.writeInitial(mode, startNode, endNode, type, relationshipId, inputProperties);
			}
		}
	}

	/**
	 * An int type is valid unless it is -1; otherwise the string type must be non-null. For
	 * example, hasIntType with intType 3 passes, while hasIntType false with stringType null
	 * fails.
	 */
	private static boolean hasValidType(InputEntity entity) {
		return entity.hasIntType ? entity.intType != -1 : entity.stringType != null;
	}

	private void reportOnRelationship(InputEntity entity) {
		reportBadRelationship(badCollector, entity);
	}

	/**
	 * Reports start and end nodes by their input object ids when present, falling back to the long
	 * ids. For example, a relationship given only by long ids 5 and 9 is reported with 5 and 9.
	 */
	static void reportBadRelationship(Collector badCollector, InputEntity entity) {
		Object startNodeToReport = entity.objectStartId != null ? entity.objectStartId : entity.longStartId;
		Object endNodeToReport = entity.objectEndId != null ? entity.objectEndId : entity.longEndId;
		badCollector.collectBadRelationship(
				startNodeToReport,
				entity.startIdGroup,
				entity.stringType,
				endNodeToReport,
				entity.endIdGroup,
				null,
				entity.sourceDescription,
				entity.lineNumber);
	}

	@Override
	public void close() throws IOException {
		IOUtils.closeAll(() -> super.close(), idLookup, writer);
	}

	/**
	 * The returned Iterable builds fresh iterators over the entity's property lists on every
	 * iterator() call. It can therefore be walked more than once, and it does no token work until
	 * iterated; each walk calls getOrCreateId again for set properties.
	 */
	static Iterable<EntitiesToImportLater.InputProperty> asInputProperties(
			InputEntity entity, BlockBatchImporterLogic.BatchingTokens.Client propertyKeyTokens) {
		return () -> new PrefetchingIterator<EntitiesToImportLater.InputProperty>() {
			private final Iterator<InputEntity.Property> propertiesIterator = entity.properties.iterator();
			private final Iterator<String> removedPropertiesIterator = entity.removedProperties.iterator();

			@Override
			protected EntitiesToImportLater.InputProperty fetchNextOrNull() {
				// Set properties come first, each keyed by a token that is created if missing, and
				// each keeping its identifier.
				if (propertiesIterator.hasNext()) {
					var property = propertiesIterator.next();
					var key = propertyKeyTokens.getOrCreateId(property.keyName());
					return new EntitiesToImportLater.InputProperty(key, property.asValue(), property.identifier());
				}

				// Removed properties follow, each yielded with NO_VALUE. A name with no existing
				// token (get returns -1) is skipped rather than given a new token. For example,
				// properties [a=1] with removed [b, c], where only b has a token, yield a=1 and
				// then b=NO_VALUE.
				while (removedPropertiesIterator.hasNext()) {
					var property = removedPropertiesIterator.next();
					var key = propertyKeyTokens.get(property);
					if (key == -1) {
						continue;
					}
					return new EntitiesToImportLater.InputProperty(key, Values.NO_VALUE, false);
				}

				// Returning null tells the PrefetchingIterator that iteration has ended.
				return null;
			}
		};
	}
}
