/*
 * Stand-in for the host kernel's mapping of a schema rule to a sorted map of named values and
 * back, so a rule can be stored as plain values: strings, booleans, ints, longs, int arrays and
 * string arrays (and the default value of a type constraint as it is).
 */
package org.neo4j.internal.schema;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import org.neo4j.common.EntityType;
import org.neo4j.graphdb.Vector;
import org.neo4j.internal.kernel.api.exceptions.schema.MalformedSchemaRuleException;
import org.neo4j.internal.schema.constraints.ConstraintDescriptorFactory;
import org.neo4j.internal.schema.constraints.ConstraintDescriptorImplementation;
import org.neo4j.internal.schema.constraints.ConstraintDescriptorImplementation.Kind;
import org.neo4j.internal.schema.constraints.DefaultValue;
import org.neo4j.internal.schema.constraints.PropertyTypeSet;
import org.neo4j.internal.schema.constraints.SchemaValueType;
import org.neo4j.internal.schema.constraints.TypeRepresentation;
import org.neo4j.internal.schema.constraints.VectorArrayType;
import org.neo4j.internal.schema.constraints.VectorType;
import org.neo4j.values.storable.BooleanValue;
import org.neo4j.values.storable.IntArray;
import org.neo4j.values.storable.IntValue;
import org.neo4j.values.storable.LongValue;
import org.neo4j.values.storable.StringArray;
import org.neo4j.values.storable.TextValue;
import org.neo4j.values.storable.Value;
import org.neo4j.values.storable.Values;

public final class SchemaRuleMapifier {
    private static final String RULE_TYPE = "ruleType";
    private static final String NAME = "name";
    private static final String ENTITY_TYPE = "schema.entityType";
    private static final String PATTERN = "schema.patternMatchingType";
    private static final String ENTITY_TOKENS = "schema.entityTokens";
    private static final String PROPERTY_KEYS = "schema.propertyKeys";
    private static final String INDEX_TYPE = "indexType";
    private static final String UNIQUE = "index.unique";
    private static final String PROVIDER_KEY = "index.providerKey";
    private static final String PROVIDER_VERSION = "index.providerVersion";
    private static final String OWNING_CONSTRAINT = "index.owningConstraint";
    private static final String CONSTRAINT_KIND = "constraint.kind";
    private static final String GRAPH_TYPE_DEPENDENCE = "constraint.graphTypeDependence";
    private static final String OWNED_INDEX = "constraint.ownedIndex";
    private static final String PROPERTY_TYPE = "constraint.propertyType";
    private static final String DEFAULT_VALUE = "constraint.defaultValue";
    private static final String OTHER_LABEL = "constraint.otherLabel";
    private static final String ENDPOINT_TYPE = "constraint.endpointType";
    private static final String INDEX = "index";
    private static final String CONSTRAINT = "constraint";
    private static final String VECTOR = "VECTOR";
    private static final String VECTOR_ARRAY = "VECTOR_ARRAY";

    private SchemaRuleMapifier() {}

    /**
     * The key names and values written here are this stub's own; the kernel's mapifier prefixes
     * its keys with "__org.neo4j.SchemaRule." and writes the rule type as INDEX or CONSTRAINT, so
     * a map written by one cannot be read back by the other.
     */
    public static SortedMap<String, Value> mapifySchemaRule(SchemaRule rule) {
        SortedMap<String, Value> map = new TreeMap<>();
        map.put(NAME, Values.stringValue(rule.getName()));
        SchemaDescriptor schema = rule.schema();
        map.put(ENTITY_TYPE, Values.stringValue(schema.entityType().name()));
        map.put(PATTERN, Values.stringValue(schema.schemaPatternMatchingType().name()));
        map.put(ENTITY_TOKENS, Values.intArray(schema.getEntityTokenIds()));
        map.put(PROPERTY_KEYS, Values.intArray(schema.getPropertyIds()));
        // This stub writes no index configuration entries, whereas the kernel's mapifier also
        // stores each setting of the index's config.
        if (rule instanceof IndexDescriptor index) {
            map.put(RULE_TYPE, Values.stringValue(INDEX));
            map.put(INDEX_TYPE, Values.stringValue(index.getIndexType().name()));
            map.put(UNIQUE, Values.booleanValue(index.isUnique()));
            if (index.getIndexProvider() != null) {
                map.put(PROVIDER_KEY, Values.stringValue(index.getIndexProvider().getKey()));
                map.put(PROVIDER_VERSION, Values.stringValue(index.getIndexProvider().getVersion()));
            }
            index.getOwningConstraintId().ifPresent(id -> map.put(OWNING_CONSTRAINT, Values.longValue(id)));
        } else if (rule instanceof ConstraintDescriptorImplementation constraint) {
            map.put(RULE_TYPE, Values.stringValue(CONSTRAINT));
            map.put(CONSTRAINT_KIND, Values.stringValue(constraint.kind().name()));
            map.put(GRAPH_TYPE_DEPENDENCE, Values.stringValue(constraint.graphTypeDependence().name()));
            if (constraint.isIndexBackedConstraint()) {
                map.put(INDEX_TYPE, Values.stringValue(constraint.indexType().name()));
                if (constraint.hasOwnedIndexId()) {
                    map.put(OWNED_INDEX, Values.longValue(constraint.ownedIndexId()));
                }
            }
            if (constraint.isPropertyTypeConstraint()) {
                map.put(PROPERTY_TYPE, Values.stringArray(typeNames(constraint.propertyType())));
                constraint.defaultValue().ifPresent(value -> map.put(DEFAULT_VALUE, value.value()));
            }
            if (constraint.isNodeLabelExistenceConstraint()) {
                map.put(OTHER_LABEL, Values.intValue(constraint.requiredLabelId()));
            }
            if (constraint.isRelationshipEndpointLabelConstraint()) {
                map.put(OTHER_LABEL, Values.intValue(constraint.endpointLabelId()));
                map.put(ENDPOINT_TYPE, Values.stringValue(constraint.endpointType().name()));
            }
        } else {
            throw new IllegalArgumentException("Cannot map schema rule " + rule);
        }
        return map;
    }

    public static SchemaRule unmapifySchemaRule(long id, Map<String, Value> map) throws MalformedSchemaRuleException {
        try {
            String name = text(map, NAME);
            SchemaDescriptor schema = SchemaDescriptors.of(
                    EntityType.valueOf(text(map, ENTITY_TYPE)),
                    SchemaPatternMatchingType.valueOf(text(map, PATTERN)),
                    ints(map, ENTITY_TOKENS),
                    ints(map, PROPERTY_KEYS));
            String ruleType = text(map, RULE_TYPE);
            if (INDEX.equals(ruleType)) {
                IndexProviderDescriptor provider = map.containsKey(PROVIDER_KEY)
                        ? new IndexProviderDescriptor(text(map, PROVIDER_KEY), text(map, PROVIDER_VERSION))
                        : null;
                Long owningConstraint = map.containsKey(OWNING_CONSTRAINT) ? number(map, OWNING_CONSTRAINT) : null;
                // The index is rebuilt with no configuration in this stub, whereas the kernel
                // restores the stored config settings.
                return new IndexDescriptor(
                        id,
                        name,
                        schema,
                        bool(map, UNIQUE),
                        IndexType.valueOf(text(map, INDEX_TYPE)),
                        provider,
                        owningConstraint,
                        IndexCapability.NO_CAPABILITY);
            }
            if (CONSTRAINT.equals(ruleType)) {
                return constraint(map, schema).withId(id).withName(name).withGraphTypeDependence(
                        GraphTypeDependence.valueOf(text(map, GRAPH_TYPE_DEPENDENCE)));
            }
            throw new MalformedSchemaRuleException("Schema rule " + id + " has an unknown rule type '" + ruleType + "'");
        } catch (IllegalArgumentException | IllegalStateException | ClassCastException e) {
            throw new MalformedSchemaRuleException("Schema rule " + id + " is malformed: " + e.getMessage(), e);
        }
    }

    private static ConstraintDescriptorImplementation constraint(Map<String, Value> map, SchemaDescriptor schema) {
        Kind kind = Kind.valueOf(text(map, CONSTRAINT_KIND));
        ConstraintDescriptorImplementation constraint = switch (kind) {
            case UNIQUE -> ConstraintDescriptorFactory.uniqueForSchema(schema, IndexType.valueOf(text(map, INDEX_TYPE)));
            case KEY -> ConstraintDescriptorFactory.keyForSchema(schema, IndexType.valueOf(text(map, INDEX_TYPE)));
            case EXISTS -> ConstraintDescriptorFactory.existsForSchema(schema);
            case PROPERTY_TYPE -> ConstraintDescriptorFactory.typeForSchema(
                    schema,
                    types(((StringArray) required(map, PROPERTY_TYPE)).asObjectCopy()),
                    map.containsKey(DEFAULT_VALUE) ? new DefaultValue(map.get(DEFAULT_VALUE)) : null);
            case LABEL_EXISTENCE -> ConstraintDescriptorFactory.nodeLabelExistence(
                    schema.getLabelId(), (int) number(map, OTHER_LABEL));
            case ENDPOINT_LABEL -> ConstraintDescriptorFactory.relationshipEndpointLabel(
                    schema.getRelTypeId(), (int) number(map, OTHER_LABEL), EndpointType.valueOf(text(map, ENDPOINT_TYPE)));
        };
        return map.containsKey(OWNED_INDEX) ? constraint.withOwnedIndexId(number(map, OWNED_INDEX)) : constraint;
    }

    private static String[] typeNames(TypeRepresentation type) {
        List<String> names = new ArrayList<>();
        for (TypeRepresentation single : type instanceof PropertyTypeSet set ? set.types() : List.of(type)) {
            names.add(switch (single) {
                case SchemaValueType valueType -> valueType.name();
                case VectorType vector -> VECTOR + "(" + vector.coordinateType().name() + "," + vector.dimensions() + ")";
                case VectorArrayType ignored -> VECTOR_ARRAY;
                default -> throw new IllegalArgumentException("Cannot map property type " + single);
            });
        }
        return names.toArray(String[]::new);
    }

    private static TypeRepresentation types(String[] names) {
        List<TypeRepresentation> types = new ArrayList<>();
        for (String name : names) {
            if (name.equals(VECTOR_ARRAY)) {
                types.add(VectorArrayType.INSTANCE);
            } else if (name.startsWith(VECTOR + "(") && name.endsWith(")")) {
                String[] parts = name.substring(VECTOR.length() + 1, name.length() - 1).split(",");
                types.add(new VectorType(Vector.CoordinateType.valueOf(parts[0]), Integer.parseInt(parts[1])));
            } else {
                types.add(SchemaValueType.valueOf(name));
            }
        }
        return types.size() == 1 ? types.getFirst() : new PropertyTypeSet(types);
    }

    private static Value required(Map<String, Value> map, String key) {
        Value value = map.get(key);
        if (value == null) {
            throw new IllegalArgumentException("missing '" + key + "'");
        }
        return value;
    }

    private static String text(Map<String, Value> map, String key) {
        return ((TextValue) required(map, key)).stringValue();
    }

    private static int[] ints(Map<String, Value> map, String key) {
        return ((IntArray) required(map, key)).asObjectCopy();
    }

    private static boolean bool(Map<String, Value> map, String key) {
        return ((BooleanValue) required(map, key)).booleanValue();
    }

    private static long number(Map<String, Value> map, String key) {
        Value value = required(map, key);
        return value instanceof IntValue intValue ? intValue.value() : ((LongValue) value).value();
    }
}
