/*
 * Stand-in for the host kernel's group of input files that share one header: the header line is
 * the first line of the first file. Each file carries an id unique among all files of an import.
 */
package org.neo4j.batchimport.api.input;

import java.nio.file.Path;
import java.util.List;

public record FileGroup(List<NumberedFile> files) {
    public record NumberedFile(Path path, int globalId) {}
}
