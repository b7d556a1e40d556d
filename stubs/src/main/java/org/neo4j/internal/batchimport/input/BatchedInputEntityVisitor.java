/*
 * Stand-in for the host kernel's batching input visitor: collects visited entities into batches of
 * the given size and hands each full batch to handle; flush and close hand over the rest. The
 * array handed over is the handler's own, so it may null out entries.
 */
package org.neo4j.internal.batchimport.input;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.neo4j.batchimport.api.input.ApplicationMode;
import org.neo4j.batchimport.api.input.Group;
import org.neo4j.batchimport.api.input.InputEntityVisitor;

public abstract class BatchedInputEntityVisitor implements InputEntityVisitor, AutoCloseable {
    private final InputEntity[] batch;
    private int size;
    private InputEntity current = new InputEntity();

    protected BatchedInputEntityVisitor(int batchSize) {
        this.batch = new InputEntity[batchSize];
    }

    protected abstract void handle(InputEntity[] entities) throws IOException;

    /** Hands the entities collected so far, if any, to handle. */
    public void flush() throws IOException {
        if (size > 0) {
            InputEntity[] entities = Arrays.copyOf(batch, size);
            Arrays.fill(batch, null);
            size = 0;
            handle(entities);
        }
    }

    /** Forgets the entity currently being visited. */
    public void reset() {
        current = new InputEntity();
    }

    @Override
    public void endOfEntity() throws IOException {
        batch[size++] = current;
        current = new InputEntity();
        if (size == batch.length) {
            flush();
        }
    }

    @Override
    public void close() throws IOException {
        flush();
    }

    @Override
    public void applicationMode(ApplicationMode mode) {
        current.applicationMode(mode);
    }

    @Override
    public void sourceAndLine(String sourceDescription, long lineNumber) {
        current.sourceAndLine(sourceDescription, lineNumber);
    }

    @Override
    public void id(long id) {
        current.id(id);
    }

    @Override
    public void id(Object id, Group group) {
        current.id(id, group);
    }

    @Override
    public void property(String key, Object value, boolean identifier) {
        current.property(key, value, identifier);
    }

    @Override
    public void property(int propertyKeyId, Object value, boolean identifier) {
        current.property(propertyKeyId, value, identifier);
    }

    @Override
    public void properties(ByteBuffer encodedProperties, boolean offloaded) {
        current.properties(encodedProperties, offloaded);
    }

    @Override
    public void labels(String[] labels) {
        current.labels(labels);
    }

    @Override
    public void labels(int[] labelIds) {
        current.labels(labelIds);
    }

    @Override
    public void removedLabels(int[] labelIds) {
        current.removedLabels(labelIds);
    }

    @Override
    public void startId(long id) {
        current.startId(id);
    }

    @Override
    public void startId(Object id, Group group) {
        current.startId(id, group);
    }

    @Override
    public void endId(long id) {
        current.endId(id);
    }

    @Override
    public void endId(Object id, Group group) {
        current.endId(id, group);
    }

    @Override
    public void type(int type) {
        current.type(type);
    }

    @Override
    public void type(String type) {
        current.type(type);
    }
}
