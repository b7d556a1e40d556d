/*
 * Runs the pre-import pass over CSV input. It extracts and validates every file header, then hands
 * those headers, with the node and relationship file groups, to an estimator that produces size
 * estimates. Validation always runs first, so the estimator only sees headers that passed. A
 * failure during extraction stops the pass before any estimation work starts.
 */
package org.neo4j.internal.blockformat.importer;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.neo4j.batchimport.api.Configuration;
import org.neo4j.batchimport.api.input.Estimates;
import org.neo4j.batchimport.api.input.FileGroup;
import org.neo4j.internal.batchimport.input.csv.CsvHeaderExtractor;
import org.neo4j.internal.batchimport.input.csv.Header;
import org.neo4j.internal.batchimport.input.csv.ValidatedHeaders;
import org.neo4j.io.fs.FileSystemAbstraction;

public class ValidateAndEstimateStep {

    private final Map<Set<String>, List<FileGroup>> nodeFileGroupsByAdditionalLabels;
    private final Map<String, List<FileGroup>> relationshipFileGroupsByDefaultType;
    private final CsvHeaderExtractor headerExtractor;
    private final ImportEstimator estimator;

    public ValidateAndEstimateStep(
            FileSystemAbstraction fileSystem,
            Configuration importConfiguration,
            Charset encoding,
            Map<Set<String>, List<FileGroup>> nodeFileGroupsByAdditionalLabels,
            Map<String, List<FileGroup>> relationshipFileGroupsByDefaultType,
            CsvHeaderExtractor headerExtractor) {
        this.nodeFileGroupsByAdditionalLabels = nodeFileGroupsByAdditionalLabels;
        this.relationshipFileGroupsByDefaultType = relationshipFileGroupsByDefaultType;
        this.headerExtractor = headerExtractor;
        // The estimator is given the configured worker thread count, the input charset and the
        // header extractor's sampling config, so header extraction and estimation sample the input
        // the same way.
        this.estimator = new ImportEstimator(
                fileSystem,
                importConfiguration.maxNumberOfWorkerThreads(),
                encoding,
                headerExtractor.samplingConfig());
    }

    /**
     * Returned as a single value so callers get both results of the pass; headersByPath simply
     * exposes the validated headers keyed by file path.
     */
    public record ValidatedHeadersAndEstimates(ValidatedHeaders validatedHeaders, Estimates estimates) {
        public Map<Path, Header> headersByPath() {
            return validatedHeaders.headersByPath();
        }
    }

    public ValidatedHeadersAndEstimates validateAndEstimate() throws IOException {
        var validatedHeaders = this.headerExtractor.extractHeadersAndValidate();
        // Both file group maps are passed through unchanged from the constructor.
        var estimates = this.estimator.estimate(
                validatedHeaders, this.nodeFileGroupsByAdditionalLabels, this.relationshipFileGroupsByDefaultType);
        return new ValidatedHeadersAndEstimates(validatedHeaders, estimates);
    }
}
