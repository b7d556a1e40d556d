/*
 * Routes the index updates of applied import commands: label changes to the label lookup index
 * writer, relationship type changes to the relationship type lookup index writer, and value
 * index updates to the schema monitor. The writers and the monitor belong to the caller, so
 * closing, which every command applier does after its batch, leaves them open.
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
    private final SchemaMonitor schemaMonitor;

    /**
     * labelWriter is null for listeners of relationship commands, which change no labels.
     */
    IndexImporterUpdateListener(
            IndexImporter.Writer labelWriter, IndexImporter.Writer relationshipTypeWriter, SchemaMonitor schemaMonitor) {
        this.labelWriter = labelWriter;
        this.relationshipTypeWriter = relationshipTypeWriter;
        this.schemaMonitor = schemaMonitor;
    }

    @Override
    public void indexUpdate(IndexEntryUpdate update) {
        if (update instanceof TokenIndexEntryUpdate) {
            if (update.indexKey().schema().entityType() == EntityType.NODE) {
                labelWriter.process(update);
            } else {
                relationshipTypeWriter.process(update);
            }
        } else {
            schemaMonitor.indexUpdate(update);
        }
    }

    @Override
    public void applyAsync() {
        schemaMonitor.applyAsync();
    }

    @Override
    public void close() {}
}
