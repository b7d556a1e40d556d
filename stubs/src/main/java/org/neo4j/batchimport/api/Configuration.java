/*
 * Stand-in for the host kernel's batch import configuration, with the defaults the import tool
 * uses: worker threads, the off-heap memory budget and an optional page cache to use instead of
 * one of the importer's own, the temporary directory, buffer and batch sizes, node id range
 * forcing, index settings, and the instrumentation and profiling switches. Overridden passes
 * everything to another configuration, for subclasses to change single values.
 */
package org.neo4j.batchimport.api;

import java.nio.file.Path;

import org.neo4j.io.ByteUnit;
import org.neo4j.io.pagecache.ExternallyManagedPageCache;

public interface Configuration {
    Configuration DEFAULT = new Configuration() {};

    /** Entities handed to a worker's batch at a time. */
    default int entityBatchSize() {
        return 1_000;
    }

    default int maxNumberOfWorkerThreads() {
        return Runtime.getRuntime().availableProcessors();
    }

    /** Memory the import may use for its page cache and caches; by default half of the maximum heap. */
    default long maxOffHeapMemory() {
        return Runtime.getRuntime().maxMemory() / 2;
    }

    /** A page cache to use instead of one the importer makes; null for none. */
    default ExternallyManagedPageCache providedPageCache() {
        return null;
    }

    default Path tempDirectory(Path databaseDirectory) {
        return databaseDirectory.resolve("import-temp");
    }

    /** Bytes of each buffer of entities kept for later import. */
    default int intermediaryBufferSize() {
        return (int) ByteUnit.mebiBytes(1);
    }

    /** The number of node id ranges to split an import into; -1 lets the importer decide. */
    default int forcedNumberOfNodeIdRanges() {
        return -1;
    }

    default boolean sequentialBackgroundFlushing() {
        return false;
    }

    default boolean enableInstrumentation() {
        return false;
    }

    default boolean instrumentationCaptureJFRs() {
        return false;
    }

    default boolean instrumentationCaptureThreadDumps() {
        return false;
    }

    default boolean captureProfile() {
        return false;
    }

    /** Where profiles go; null for the instrumentation directory. */
    default Path captureProfileResultPath() {
        return null;
    }

    /** Where diagnostics go; null for the database's logs directory. */
    default Path contextDirectory() {
        return null;
    }

    default IndexConfig indexConfig() {
        return IndexConfig.DEFAULT;
    }

    /** Index population buffers per worker and index. */
    default int indexPopulationBufferCountAmplification() {
        return 1;
    }

    /** Whether the id mapper checks each looked up node against its input id. */
    default boolean strictNodeCheck() {
        return false;
    }

    /** Whether an update or delete of relationships applies to every relationship it matches. */
    default boolean updateAllMatchingRelationships() {
        return false;
    }

    class Overridden implements Configuration {
        private final Configuration defaults;

        public Overridden(Configuration defaults) {
            this.defaults = defaults;
        }

        @Override
        public int entityBatchSize() {
            return defaults.entityBatchSize();
        }

        @Override
        public int maxNumberOfWorkerThreads() {
            return defaults.maxNumberOfWorkerThreads();
        }

        @Override
        public long maxOffHeapMemory() {
            return defaults.maxOffHeapMemory();
        }

        @Override
        public ExternallyManagedPageCache providedPageCache() {
            return defaults.providedPageCache();
        }

        @Override
        public Path tempDirectory(Path databaseDirectory) {
            return defaults.tempDirectory(databaseDirectory);
        }

        @Override
        public int intermediaryBufferSize() {
            return defaults.intermediaryBufferSize();
        }

        @Override
        public int forcedNumberOfNodeIdRanges() {
            return defaults.forcedNumberOfNodeIdRanges();
        }

        @Override
        public boolean sequentialBackgroundFlushing() {
            return defaults.sequentialBackgroundFlushing();
        }

        @Override
        public boolean enableInstrumentation() {
            return defaults.enableInstrumentation();
        }

        @Override
        public boolean instrumentationCaptureJFRs() {
            return defaults.instrumentationCaptureJFRs();
        }

        @Override
        public boolean instrumentationCaptureThreadDumps() {
            return defaults.instrumentationCaptureThreadDumps();
        }

        @Override
        public boolean captureProfile() {
            return defaults.captureProfile();
        }

        @Override
        public Path captureProfileResultPath() {
            return defaults.captureProfileResultPath();
        }

        @Override
        public Path contextDirectory() {
            return defaults.contextDirectory();
        }

        @Override
        public IndexConfig indexConfig() {
            return defaults.indexConfig();
        }

        @Override
        public int indexPopulationBufferCountAmplification() {
            return defaults.indexPopulationBufferCountAmplification();
        }

        @Override
        public boolean strictNodeCheck() {
            return defaults.strictNodeCheck();
        }

        @Override
        public boolean updateAllMatchingRelationships() {
            return defaults.updateAllMatchingRelationships();
        }
    }
}
