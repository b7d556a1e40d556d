/*
 * Stand-in for the host kernel's estimates of an import's input: entity counts, property counts
 * and sizes, label counts, and whether the input updates existing entities.
 */
package org.neo4j.batchimport.api.input;

public record Estimates(
        long numberOfNodes,
        long numberOfRelationships,
        long numberOfNodeProperties,
        long numberOfRelationshipProperties,
        long sizeOfNodeProperties,
        long sizeOfRelationshipProperties,
        long numberOfNodeLabels,
        boolean containsNodeUpdates,
        boolean containsRelationshipUpdates) {}
