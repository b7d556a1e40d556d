/*
 * Names the block-format store files and records whether each one has an id file. A file name is
 * built from the block. prefix, the given name and a suffix, .db by default. Files have an id file
 * unless false is passed. The sets at the end group all files except the vectors and ontology
 * stores, and the files listed as recoverable.
 */
package org.neo4j.internal.blockformat;

import java.util.Set;

import org.eclipse.collections.impl.factory.Sets;
import org.neo4j.io.layout.DatabaseFile;

public enum BlockDatabaseFile implements DatabaseFile {
    SHARED_X1_STORE("x1"),

    DYNAMIC_NODE_STORE("node.xd"),
    DYNAMIC_RELATIONSHIP_STORE("relationship.xd"),
    DENSE_RELATIONSHIP_STORE("relationship.dense", false),
    BIG_PROPERTY_STORE("big_values"),
    RELATIONSHIP_DEGREE_STORE("relationship.degrees", false),
    RELATIONSHIP_ID_MAP_STORE("relationship.map"),

    HUGE_ENTITY_STORE("huge", false),

    PROPERTY_KEY_TOKEN_STORE("token.property_key"),
    RELATIONSHIP_TYPE_TOKEN_STORE("token.relationship_type"),
    LABEL_TOKEN_STORE("token.label"),
    SCHEMA_STORE("schema"),

    COUNTS_STORE("counts", false),
    METADATA_STORE("metadata", false),
    INDEX_STATISTICS_STORE("indexstats", false),
    VECTORS_STORES_STORE("vectors", false),
    ONTOLOGY_STORE("ontology", false),
    /**
     * Takes an empty suffix, so its file name is block.segments.metadata.
     */
    SEGMENTS_METADATA("segments.metadata", "", false);

    public static final String PREFIX = "block.";
    public static final BlockDatabaseFile EXISTS_MARKER = METADATA_STORE;

    private final String name;
    private final boolean hasIdFile;

    /**
     * Defaults to having an id file.
     */
    BlockDatabaseFile(String name) {
        this(name, true);
    }

    BlockDatabaseFile(String name, boolean hasIdFile) {
        this(name, ".db", hasIdFile);
    }

    BlockDatabaseFile(String name, String suffix, boolean hasIdFile) {
        // E.g. DENSE_RELATIONSHIP_STORE becomes block.relationship.dense.db.
        this.name = PREFIX + name + suffix;
        this.hasIdFile = hasIdFile;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean hasIdFile() {
        return hasIdFile;
    }

    /**
     * Enum static fields initialise after the constants, so values() is complete here; the vectors
     * and ontology stores are left out.
     */
    private static final Set<BlockDatabaseFile> ALL_FILES = Sets.difference(
            Set.of(BlockDatabaseFile.values()), Set.of(VECTORS_STORES_STORE, ONTOLOGY_STORE));

    static final Set<DatabaseFile> RECOVERABLE_STORE_FILES =
            Set.of(COUNTS_STORE, RELATIONSHIP_DEGREE_STORE, INDEX_STATISTICS_STORE, SEGMENTS_METADATA);
}
