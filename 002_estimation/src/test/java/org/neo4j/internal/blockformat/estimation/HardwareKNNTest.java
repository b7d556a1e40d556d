/*
 * Checks that the estimator, built from its bundled training data, predicts a training row's own
 * tier for estimates equal to that row.
 */
package org.neo4j.internal.blockformat.estimation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.neo4j.batchimport.api.input.Estimates;
import org.neo4j.common.EntityType;
import org.neo4j.internal.schema.IndexType;
import org.neo4j.internal.schema.SchemaCommand;

class HardwareKNNTest {
	@Test
	void estimatesOfATrainingRowPredictItsTier() throws Exception {
		try (HardwareKNN knn = HardwareKNN.create()) {
			// GB64,255700378,127850189,6392509450,639250945,12785018900: two node indexes
			assertEquals(HardwareTier.GB64, knn.predict(nodeIndexes(2), estimates(127850189, 6392509450L, 639250945, 12785018900L)));
			// GB1,0,1498244,74912200,7491220,149824400: no index
			assertEquals(HardwareTier.GB1, knn.predict(nodeIndexes(0), estimates(1498244, 74912200, 7491220, 149824400)));
		}
	}

	private static List<SchemaCommand> nodeIndexes(int count) {
		List<SchemaCommand> commands = new ArrayList<>();
		for (int i = 0; i < count; i++) {
			commands.add(new SchemaCommand.IndexCommand.Create(
					"index" + i, false, IndexType.RANGE, EntityType.NODE, "Label", List.of("property" + i)));
		}
		return commands;
	}

	private static Estimates estimates(long nodes, long nodePropsSize, long rels, long relPropsSize) {
		return new Estimates(nodes, rels, 0, 0, nodePropsSize, relPropsSize, 0, false, false);
	}
}
