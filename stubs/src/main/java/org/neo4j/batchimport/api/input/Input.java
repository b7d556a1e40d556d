/*
 * Stand-in for the host kernel's import input: nodes and relationships that can be read several
 * times, the id groups, and estimates of the input's size from a
 * validating pass over it. Delegate passes every call to another input.
 */
package org.neo4j.batchimport.api.input;

import java.io.IOException;

import org.neo4j.batchimport.api.InputIterable;

public interface Input {
    InputIterable nodes(Collector badCollector);

    InputIterable relationships(Collector badCollector);

    ReadableGroups groups();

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
        public Estimates validateAndEstimate(PropertySizeCalculator valueSizeCalculator, int numberOfThreads)
                throws IOException {
            return actual.validateAndEstimate(valueSizeCalculator, numberOfThreads);
        }
    }
}
