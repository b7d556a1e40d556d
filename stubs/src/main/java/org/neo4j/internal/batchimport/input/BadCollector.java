/*
 * Stand-in for the host import tool's bad-entry collector: writes one line per bad entry to an
 * output stream and counts them; once more than the tolerated number were collected, the next one
 * fails the import with an InputException.
 */
package org.neo4j.internal.batchimport.input;

import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.neo4j.batchimport.api.input.Collector;
import org.neo4j.batchimport.api.input.Group;
import org.neo4j.batchimport.api.input.ResumableStateData;
import org.neo4j.common.EntityType;

public class BadCollector implements Collector, AutoCloseable {
    public static final long UNLIMITED_TOLERANCE = Long.MAX_VALUE;

    private final PrintStream out;
    private final long tolerance;
    private final AtomicLong badEntries = new AtomicLong();

    public BadCollector(OutputStream out, long tolerance) {
        this.out = new PrintStream(out, false, StandardCharsets.UTF_8);
        this.tolerance = tolerance;
    }

    public long badEntries() {
        return badEntries.get();
    }

    @Override
    public void collectBadRelationship(
            Object startId,
            Group startIdGroup,
            String type,
            Object endId,
            Group endIdGroup,
            Object specificValue,
            String source,
            long line) {
        collect(Collector.standardisedErrorMessage(
                "Relationship refers to a missing node",
                source,
                line,
                String.format(
                        "(%s, %s)-[%s]->(%s, %s), missing node: %s",
                        startId, startIdGroup, type, endId, endIdGroup, specificValue)));
    }

    @Override
    public void collectDuplicateNode(Object id, long actualId, Group group, String source, long line) {
        collect(Collector.standardisedErrorMessage(
                "Duplicate node id",
                source,
                line,
                String.format("id '%s' is defined more than once in group '%s'", id, group)));
    }

    @Override
    public void collectEntityViolatingConstraint(
            Object id,
            long actualId,
            Map<String, Object> properties,
            String constraintDescription,
            EntityType entityType,
            String source,
            long line) {
        collect(Collector.standardisedErrorMessage(
                entityType == EntityType.NODE ? "Node violates a constraint" : "Relationship violates a constraint",
                source,
                line,
                String.format(
                        "%s with properties %s violates %s",
                        id != null ? "'" + id + "'" : entityType.name().toLowerCase() + " " + actualId,
                        properties,
                        constraintDescription)));
    }

    @Override
    public void collectRelationshipViolatingConstraint(
            Map<String, Object> properties,
            String constraintDescription,
            Object startId,
            Group startIdGroup,
            String type,
            Object endId,
            Group endIdGroup,
            String source,
            long line) {
        collect(Collector.standardisedErrorMessage(
                "Relationship violates a constraint",
                source,
                line,
                String.format(
                        "(%s)-[%s]->(%s) with properties %s violates %s",
                        startId, type, endId, properties, constraintDescription)));
    }

    @Override
    public void collectOtherNodeViolation(String message) {
        collect(message);
    }

    @Override
    public void collectSchemaCommandFailure(EntityType entityType, String message) {
        collect(entityType == null ? message : entityType + " schema: " + message);
    }

    private void collect(String message) {
        long count = badEntries.incrementAndGet();
        synchronized (out) {
            out.println(message);
        }
        if (count > tolerance) {
            out.flush();
            throw new InputException(String.format(
                    "Too many bad entries %d, where the last one was: %s", count, message));
        }
    }

    @Override
    public void checkpoint(ResumableStateData.ResumableStateDataBuilder builder) {
        out.flush();
        builder.setBadEntries(badEntries.get());
    }

    @Override
    public void resumeFromCheckpoint(ResumableStateData data) {
        badEntries.set(data.badEntries());
    }

    @Override
    public void resumeFromStart() {
        badEntries.set(0);
    }

    @Override
    public void close() {
        out.flush();
    }
}
