/*
 * Stand-in for the host kernel's import input entity: everything one input node or relationship
 * was given through the visitor, in public fields that the importer reads and sets. Long ids start
 * at -1, the int type at -1, the mode at CREATE.
 */
package org.neo4j.internal.batchimport.input;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.ToIntFunction;

import org.eclipse.collections.api.factory.primitive.IntSets;
import org.eclipse.collections.api.set.primitive.IntSet;
import org.eclipse.collections.api.set.primitive.MutableIntSet;
import org.neo4j.batchimport.api.input.ApplicationMode;
import org.neo4j.batchimport.api.input.Group;
import org.neo4j.batchimport.api.input.InputEntityVisitor;
import org.neo4j.internal.id.IdSequence;
import org.neo4j.values.storable.Value;
import org.neo4j.values.storable.Values;

public class InputEntity implements InputEntityVisitor {
    public ApplicationMode applicationMode = ApplicationMode.CREATE;
    public String sourceDescription;
    public long lineNumber;

    public Object objectId;
    public Group idGroup;
    public long longId = -1;
    public boolean hasLongId;
    /** Where a create takes its node id from, if the input chooses it; null otherwise. */
    public IdSequence idSequence;

    public final List<Property> properties = new ArrayList<>();
    public final Collection<String> removedProperties = new ArrayList<>();
    public ByteBuffer encodedProperties;
    public boolean propertiesOffloaded;

    private final List<String> labelNames = new ArrayList<>();
    private final MutableIntSet labelIds = IntSets.mutable.empty();
    private final MutableIntSet removedLabelIds = IntSets.mutable.empty();

    public Object objectStartId;
    public Group startIdGroup;
    public long longStartId = -1;
    public boolean hasLongStartId;
    public Object objectEndId;
    public Group endIdGroup;
    public long longEndId = -1;
    public boolean hasLongEndId;

    public String stringType;
    public int intType = -1;
    public boolean hasIntType;

    public ApplicationMode applicationMode() {
        return applicationMode;
    }

    /** Label names resolved through the lookup, together with labels given as ids. */
    public IntSet labelIds(ToIntFunction<String> lookup) {
        MutableIntSet ids = IntSets.mutable.withAll(labelIds);
        for (String name : labelNames) {
            ids.add(lookup.applyAsInt(name));
        }
        return ids;
    }

    public IntSet removedLabelIds(ToIntFunction<String> lookup) {
        return IntSets.immutable.withAll(removedLabelIds);
    }

    /** Removed property names whose key the lookup knows; unknown ones (-1) are left out. */
    public IntSet removedPropertyIds(ToIntFunction<String> lookup) {
        MutableIntSet ids = IntSets.mutable.empty();
        for (String name : removedProperties) {
            int id = lookup.applyAsInt(name);
            if (id != -1) {
                ids.add(id);
            }
        }
        return ids;
    }

    @Override
    public void applicationMode(ApplicationMode mode) {
        this.applicationMode = mode;
    }

    @Override
    public void sourceAndLine(String sourceDescription, long lineNumber) {
        this.sourceDescription = sourceDescription;
        this.lineNumber = lineNumber;
    }

    @Override
    public void id(long id) {
        longId = id;
        hasLongId = true;
    }

    @Override
    public void id(Object id, Group group) {
        objectId = id;
        idGroup = group;
    }

    @Override
    public void property(String key, Object value, boolean identifier) {
        properties.add(new Property(key, -1, value, identifier));
    }

    @Override
    public void property(int propertyKeyId, Object value, boolean identifier) {
        properties.add(new Property(null, propertyKeyId, value, identifier));
    }

    @Override
    public void properties(ByteBuffer encoded, boolean offloaded) {
        // The bytes are copied, since the buffer they come in is reused for the next entities.
        ByteBuffer copy = ByteBuffer.allocate(encoded.remaining()).order(encoded.order());
        copy.put(encoded.duplicate()).flip();
        encodedProperties = copy;
        propertiesOffloaded = offloaded;
    }

    @Override
    public void labels(String[] labels) {
        labelNames.addAll(List.of(labels));
    }

    @Override
    public void labels(int[] labelIds) {
        this.labelIds.addAll(labelIds);
    }

    @Override
    public void removedLabels(int[] labelIds) {
        removedLabelIds.addAll(labelIds);
    }

    @Override
    public void startId(long id) {
        longStartId = id;
        hasLongStartId = true;
    }

    @Override
    public void startId(Object id, Group group) {
        objectStartId = id;
        startIdGroup = group;
    }

    @Override
    public void endId(long id) {
        longEndId = id;
        hasLongEndId = true;
    }

    @Override
    public void endId(Object id, Group group) {
        objectEndId = id;
        endIdGroup = group;
    }

    @Override
    public void type(int type) {
        intType = type;
        hasIntType = true;
    }

    @Override
    public void type(String type) {
        stringType = type;
    }

    @Override
    public void endOfEntity() {}

    /** A property by key name, or by key id when it has no name. */
    public record Property(String keyName, int keyId, Object value, boolean identifier) {
        public boolean hasKeyId() {
            return keyName == null;
        }

        public Value asValue() {
            return value instanceof Value[] values ? Values.storableArray(values) : Values.of(value);
        }
    }
}
