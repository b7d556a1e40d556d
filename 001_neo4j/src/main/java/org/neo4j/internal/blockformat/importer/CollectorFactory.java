/*
 * Chooses which Collector each kind of input problem goes to. ANY sends both property and
 * id-column problems to the real collector, while PROPERTIES_ONLY sends id-column problems to
 * Collector.EMPTY.
 */
package org.neo4j.internal.blockformat.importer;

import org.neo4j.batchimport.api.input.Collector;

public interface CollectorFactory {
    Collector propertyCollector();

    Collector idColumnCollector();

    static CollectorFactory of(Collector real, CollectorScope scope) {
        return switch (scope) {
            case ANY -> new CollectorFactory() {
                @Override
                public Collector propertyCollector() {
                    return real;
                }

                @Override
                public Collector idColumnCollector() {
                    return real;
                }
            };
            case PROPERTIES_ONLY -> new CollectorFactory() {
                @Override
                public Collector propertyCollector() {
                    return real;
                }

                @Override
                public Collector idColumnCollector() {
                    // Id-column problems go to Collector.EMPTY here, never to the real collector.
                    return Collector.EMPTY;
                }
            };
        };
    }
}
