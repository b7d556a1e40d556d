/*
 * Stand-in for the host kernel's validated CSV headers: the header of every input file by path.
 */
package org.neo4j.internal.batchimport.input.csv;

import java.nio.file.Path;
import java.util.Map;

public record ValidatedHeaders(Map<Path, Header> headersByPath) {}
