/*
 * Stand-in for the host kernel's import input: nodes and relationships that can be read several
 * times, the id groups, the schema commands to apply, and estimates of the input's size from a
 * validating pass over it. Delegate passes every call to another input.
 */
package org.neo4j.batchimport.api.input;

import java.io.IOException;

import org.neo4j.batchimport.api.InputIterable;
import org.neo4j.importer.SchemaCommandSource;

public interface Input {
    InputIterable nodes(Collector badCollector);

    InputIterable relationships(Collector badCollector);

    ReadableGroups groups();

    SchemaCommandSource schemaCommandSource();

    Estimates validateAndEstimate(PropertySizeCalculator valueSizeCalculator, int numberOfThreads) throws IOException;

    class Delegate implements Input {
        private final Input actual;

        public Delegate(Input actual) {
            this.actual = actual;
        }

        @Override
        public InputIterable nodes(Collector badCollector) {
            return actual.nodes(badCollector);
        }

        @Override
        public InputIterable relationships(Collector badCollector) {
            return actual.relationships(badCollector);
        }

        @Override
        public ReadableGroups groups() {
            return actual.groups();
        }

        @Override
        public SchemaCommandSource schemaCommandSource() {
            return actual.schemaCommandSource();
        }

        @Override
        public Estimates validateAndEstimate(PropertySizeCalculator valueSizeCalculator, int numberOfThreads)
                throws IOException {
            return actual.validateAndEstimate(valueSizeCalculator, numberOfThreads);
        }
    }
}
