/*
 * Feeds only node labels into the sampled statistics through addLabels; node ids, their groups and
 * anonymous nodes add nothing to the sample.
 */
package org.neo4j.internal.blockformat.importer;

import org.neo4j.batchimport.api.input.Group;

final class NodeSamplingVisitor extends SamplingVisitor implements CsvNodeAllColumnsReader.RowVisitor {
    NodeSamplingVisitor(BlockPropertySizeCalculator propertySizeCalculator) {
        super(propertySizeCalculator);
    }

    @Override
    public void visitLabels(String[] labels) {
        addLabels(labels);
    }

    @Override
    public void visit(String id, Group group) {
        // no op
    }

    @Override
    public void visit(long id, Group group) {
        // no op
    }

    @Override
    public void visitAnonymousNode(Group group) {
        // no op
    }
}
