/*
 * Two-bit codes of an entity's application mode in the importer's temporary files. No mode is 0,
 * so a reader can tell a zeroed, not yet written record from a written one.
 */
package org.neo4j.internal.blockformat.importer;

import org.neo4j.batchimport.api.input.ApplicationMode;

final class ApplicationModeEncoding {
    private ApplicationModeEncoding() {}

    static int encodeApplicationMode(ApplicationMode mode) {
        return switch (mode) {
            case CREATE -> 1;
            case UPDATE -> 2;
            case DELETE -> 3;
        };
    }

    static ApplicationMode decodeApplicationMode(byte code) {
        return switch (code) {
            case 1 -> ApplicationMode.CREATE;
            case 2 -> ApplicationMode.UPDATE;
            case 3 -> ApplicationMode.DELETE;
            default -> throw new IllegalArgumentException("Unknown application mode code " + code);
        };
    }
}
