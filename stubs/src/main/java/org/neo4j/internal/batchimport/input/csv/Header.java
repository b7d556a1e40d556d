/*
 * Stand-in for the host kernel's CSV header: one entry per column, each with its name (null for
 * unnamed columns), column type, id group (for id columns), value extractor and the optional
 * parameter given in braces after its type.
 */
package org.neo4j.internal.batchimport.input.csv;

import java.util.Arrays;

import org.neo4j.batchimport.api.input.Group;
import org.neo4j.csv.reader.Extractor;

public record Header(Entry[] entries) {
    public record Entry(String name, Type type, Group group, Extractor<?> extractor, String optionalParameter) {}

    @Override
    public String toString() {
        return Arrays.toString(entries);
    }
}
