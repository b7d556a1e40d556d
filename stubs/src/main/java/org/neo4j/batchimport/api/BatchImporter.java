/*
 * Stand-in for the host kernel's batch importer; here only its levels of checking the machine
 * before an import: none, print the sizing, warn, or refuse.
 */
package org.neo4j.batchimport.api;

public interface BatchImporter {
    enum HardwareValidation {
        NONE,
        INFORMATION,
        WARNING,
        STRICT
    }
}
