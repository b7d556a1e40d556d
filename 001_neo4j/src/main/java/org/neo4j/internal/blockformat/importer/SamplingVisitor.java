/*
 * Tallies a CSV sample row by row: property values and labels are collected while a row is read,
 * then endOfRow adds them to the running counts and abortRow drops them. Subclasses supply labels
 * through addLabels, and sample returns the totals as a Sample.
 */
package org.neo4j.internal.blockformat.importer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import org.neo4j.internal.batchimport.input.csv.Header;
import org.neo4j.values.storable.Value;

abstract class SamplingVisitor implements CsvAllColumnsReader.RowVisitor {

    private final BlockPropertySizeCalculator propertySizeCalculator;
    private final Collection<Value> propertiesValues = new ArrayList<>();
    private long entityCount;
    private long propertyCount;
    private long propertySize;
    private final Set<String> currentRowLabels = new LinkedHashSet<>();
    private long labelCount;

    SamplingVisitor(BlockPropertySizeCalculator propertySizeCalculator) {
        this.propertySizeCalculator = propertySizeCalculator;
    }

    final Sample sample() {
        return new Sample(entityCount, propertyCount, propertySize, labelCount);
    }

    /**
     * Labels go into a set that is cleared per row, so a repeated label counts once; e.g. Person,
     * Person, Admin adds 2 to labelCount.
     */
    protected final void addLabels(String[] labels) {
        currentRowLabels.addAll(Arrays.asList(labels));
    }

    @Override
    public void endOfRow(String source, long lineNumber) {
        entityCount++;
        propertyCount += propertiesValues.size();
        // Size comes from the calculator applied to all of the row's values together.
        propertySize += propertySizeCalculator.calculateSize(propertiesValues);
        labelCount += currentRowLabels.size();
        clearRow();
    }

    @Override
    public void abortRow() {
        clearRow();
    }

    @Override
    public final void visitProperty(int propertyId, Value value) {
        propertiesValues.add(value);
    }

    /**
     * Marks property columns with id 0 and all other columns with -1; visitProperty ignores the
     * id, so one shared id is enough for counting.
     */
    @Override
    public final int[] propertyIdsForHeaderEntries(Header.Entry[] entries) {
        int[] ids = new int[entries.length];
        Arrays.fill(ids, -1);
        for (int i = 0; i < entries.length; i++) {
            if (CsvNodePropertyColumnReader.isPropertyEntry(entries[i])) {
                ids[i] = 0;
            }
        }
        return ids;
    }

    private void clearRow() {
        currentRowLabels.clear();
        propertiesValues.clear();
    }
}
