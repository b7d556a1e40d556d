/*
 * Routes the index updates of applied import commands: label changes to the label lookup index
 * writer, relationship type changes to the relationship type lookup index writer, and value
 * index updates to the schema monitor of their entity type. The writers and the monitors belong
 * to the caller, so closing, which every command applier does after its batch, leaves them open.
 */
package org.neo4j.internal.blockformat.importer;

import org.neo4j.batchimport.api.IndexImporter;
import org.neo4j.common.EntityType;
import org.neo4j.internal.batchimport.SchemaMonitor;
import org.neo4j.storageengine.api.IndexEntryUpdate;
import org.neo4j.storageengine.api.IndexUpdatesListener;
import org.neo4j.storageengine.api.TokenIndexEntryUpdate;

class IndexImporterUpdateListener implements IndexUpdatesListener {
    private final IndexImporter.Writer labelWriter;
    private final IndexImporter.Writer relationshipTypeWriter;
    private final SchemaMonitor nodeSchemaMonitor;
    private final SchemaMonitor relationshipSchemaMonitor;

    /**
     * labelWriter is null for listeners of relationship commands, which change no labels.
     */
    IndexImporterUpdateListener(
            IndexImporter.Writer labelWriter, IndexImporter.Writer relationshipTypeWriter, SchemaMonitor schemaMonitor) {
        this(labelWriter, relationshipTypeWriter, schemaMonitor, schemaMonitor);
    }

    IndexImporterUpdateListener(
            IndexImporter.Writer labelWriter,
            IndexImporter.Writer relationshipTypeWriter,
            SchemaMonitor nodeSchemaMonitor,
            SchemaMonitor relationshipSchemaMonitor) {
        this.labelWriter = labelWriter;
        this.relationshipTypeWriter = relationshipTypeWriter;
        this.nodeSchemaMonitor = nodeSchemaMonitor;
        this.relationshipSchemaMonitor = relationshipSchemaMonitor;
    }

    @Override
    public void indexUpdate(IndexEntryUpdate update) {
        boolean node = update.indexKey().schema().entityType() == EntityType.NODE;
        if (update instanceof TokenIndexEntryUpdate) {
            (node ? labelWriter : relationshipTypeWriter).process(update);
        } else {
            (node ? nodeSchemaMonitor : relationshipSchemaMonitor).indexUpdate(update);
        }
    }

    @Override
    public void applyAsync() {
        nodeSchemaMonitor.applyAsync();
        if (relationshipSchemaMonitor != nodeSchemaMonitor) {
            relationshipSchemaMonitor.applyAsync();
        }
    }

    @Override
    public void close() {}
}
