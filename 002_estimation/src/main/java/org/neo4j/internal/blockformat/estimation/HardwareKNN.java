/*
 * Predicts a hardware tier by nearest-neighbour search. create loads the rows of a bundled CSV
 * resource into an in-memory Lucene index and opens one reader over it; each row is a tier name
 * plus a five-number Euclidean vector. predict builds a vector from schema commands and estimates
 * in the same column order, queries the index and maps the closest row's stored name back to a
 * HardwareTier. Every predict call shares that reader and directory until close, which must come
 * last.
 */
package org.neo4j.internal.blockformat.estimation;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.function.Predicate;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.KnnFloatVectorField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.VectorSimilarityFunction;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.KnnFloatVectorQuery;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.store.ByteBuffersDirectory;
import org.apache.lucene.store.Directory;
import org.neo4j.batchimport.api.input.Estimates;
import org.neo4j.common.EntityType;
import org.neo4j.internal.schema.SchemaCommand;

/**
 * Identifies the best-fit hardware tier for given schema commands and estimates using a K-Nearest Neighbor search
 * with K = 3 by leveraging a Lucene index built over the block.db.csv training data. As
 * Euclidean distance is used to measure distance between neighbors (data entries) it is important the metrics are well scaled.
 */
public interface HardwareKNN extends AutoCloseable {
	/**
	 * Column order here fixes the vector order, so blockDbVectorQuery must list its five values in
	 * the same order or the distances would compare unlike quantities.
	 */
	String BLOCK_DB_CSV_HEADERS = "tier,indexValue,nodeCount,nodePropsSize,relCount,relPropsSize";
	String SIZE = "size";
	String SIZE_VECTOR = "size_vector";
	int K = 3;

	HardwareTier predict(List<SchemaCommand> schemaCommands, Estimates estimates) throws IOException;

	@Override
	void close() throws IOException;

	static HardwareKNN create() throws IOException {
		Directory index = createIndex();
		// The reader is opened once, after the writer has committed and closed, so it sees every
		// training row; it is never reopened.
		DirectoryReader reader = DirectoryReader.open(index);
		return new HardwareKNN() {
			@Override
			public HardwareTier predict(List<SchemaCommand> schemaCommands, Estimates estimates) throws IOException {
				IndexSearcher searcher = new IndexSearcher(reader);
				KnnFloatVectorQuery query = blockDbVectorQuery(schemaCommands, estimates);

				// The query gathers K candidates but only the top hit is read, so the result is
				// the tier of the single closest row, and the index must hold at least one row.
				ScoreDoc hit = searcher.search(query, 1).scoreDocs[0];
				// The stored name must match a HardwareTier constant exactly, since valueOf throws
				// on any other string.
				return HardwareTier.valueOf(searcher.storedFields().document(hit.doc).get(SIZE));
			}

			@Override
			public void close() throws IOException {
				// Try-with-resources closes the directory after the reader, even if closing the
				// reader throws.
				try (index) {
					reader.close();
				}
			}

			private static KnnFloatVectorQuery blockDbVectorQuery(
					List<SchemaCommand> schemaCommands, Estimates estimates) {
				return new KnnFloatVectorQuery(
						SIZE_VECTOR,
						new float[] {
							indexScalar(schemaCommands, estimates),
							estimates.numberOfNodes(),
							estimates.sizeOfNodeProperties(),
							estimates.numberOfRelationships(),
							estimates.sizeOfRelationshipProperties()
						},
						K);
			}

			/**
			 * Scalar value approximating the number of index entries, to provide a bit more detail
			 * to the nearest neighbor search than simply the number of indexes.
			 * <p>
			 * Index value is calculated as the number of node indexes multiplied by the node count plus
			 * the number of relationship indexes multiplied by the relationship count.
			 *
			 * @return index value approximation
			 */
			private static float indexScalar(List<SchemaCommand> schemaCommands, Estimates estimates) {
				// The cast covers only the node product; adding the long relationship product to
				// it still yields a float. For example, 1000 nodes with 2 node indexes and 500
				// relationships with 1 relationship index give 2000 + 500 = 2500.
				return (float) (estimates.numberOfNodes() * count(schemaCommands, indexes(EntityType.NODE)))
						+ estimates.numberOfRelationships() * count(schemaCommands, indexes(EntityType.RELATIONSHIP));
			}

			private static long count(List<SchemaCommand> commands, Predicate<SchemaCommand> filter) {
				return commands.stream().filter(filter).count();
			}

			private static Predicate<SchemaCommand> indexes(EntityType type) {
				// Index creations count by their entity type, constraint creations count only when
				// they have a backing index, and any other command never counts.
				return command -> {
					if (command instanceof SchemaCommand.IndexCommand.Create create) {
						return create.entityType() == type;
					} else if (command instanceof SchemaCommand.ConstraintCommand.Create constraint) {
						return constraint.entityType() == type && constraint.hasBackingIndex();
					}
					return false;
				};
			}
		};
	}

	private static Directory createIndex() throws IOException {
		ByteBuffersDirectory directory = new ByteBuffersDirectory();
		try (IndexWriter writer = new IndexWriter(directory, new IndexWriterConfig())) {
			loadBlockDbData(writer);
			// Committing makes the added documents visible to the DirectoryReader opened in
			// create.
			writer.commit();
		}
		return directory;
	}

	private static void loadBlockDbData(IndexWriter writer) throws IOException {
		try (BufferedReader resource = new BufferedReader(new InputStreamReader(
				HardwareKNN.class.getResourceAsStream("block.db.csv")))) {
			String line = resource.readLine();
			// This header check runs only when assertions are enabled.
			assert line.equals(BLOCK_DB_CSV_HEADERS)
					: "Must have the columns '%s' but was '%s'".formatted(BLOCK_DB_CSV_HEADERS, line);
			while ((line = resource.readLine()) != null) {
				String[] fields = line.split(",");
				// The first column is the tier name, stored so predict can read it back.
				String hardwareSpec = fields[0];
				float[] vector = new float[] {
					Float.parseFloat(fields[1]),
					Float.parseFloat(fields[2]),
					Float.parseFloat(fields[3]),
					Float.parseFloat(fields[4]),
					Float.parseFloat(fields[5])
				};
				Document doc = new Document();
				doc.add(new StringField(SIZE, hardwareSpec, Field.Store.YES));
				doc.add(new KnnFloatVectorField(SIZE_VECTOR, vector, VectorSimilarityFunction.EUCLIDEAN));
				writer.addDocument(doc);
			}
		}
	}
}
