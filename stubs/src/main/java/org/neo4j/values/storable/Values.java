/*
 * Stand-in for the host kernel's value factories.
 */
package org.neo4j.values.storable;

import org.neo4j.graphdb.Vector;

public final class Values {
    public static final Value NO_VALUE = NoValue.NO_VALUE;
    public static final TextValue EMPTY_STRING = new StringValue("");

    private Values() {}

    public static BooleanValue booleanValue(boolean value) {
        return value ? BooleanValue.TRUE : BooleanValue.FALSE;
    }

    public static ByteValue byteValue(byte value) {
        return new ByteValue(value);
    }

    public static ShortValue shortValue(short value) {
        return new ShortValue(value);
    }

    public static IntValue intValue(int value) {
        return new IntValue(value);
    }

    public static LongValue longValue(long value) {
        return new LongValue(value);
    }

    public static FloatValue floatValue(float value) {
        return new FloatValue(value);
    }

    public static DoubleValue doubleValue(double value) {
        return new DoubleValue(value);
    }

    public static CharValue charValue(char value) {
        return new CharValue(value);
    }

    public static TextValue stringValue(String value) {
        return new StringValue(value);
    }

    public static TextValue utf8Value(byte[] bytes) {
        return new UTF8StringValue(bytes);
    }

    public static UUIDValue uuidValue(long msb, long lsb) {
        return new UUIDValue(msb, lsb);
    }

    public static PointValue pointValue(CoordinateReferenceSystem crs, double... coordinate) {
        return new PointValue(crs, coordinate);
    }

    public static ByteArray byteArray(byte[] value) {
        return new ByteArray(value);
    }

    public static CharArray charArray(char[] value) {
        return new CharArray(value);
    }

    public static ShortArray shortArray(short[] value) {
        return new ShortArray(value);
    }

    public static IntArray intArray(int[] value) {
        return new IntArray(value);
    }

    public static LongArray longArray(long[] value) {
        return new LongArray(value);
    }

    public static DoubleArray doubleArray(double[] value) {
        return new DoubleArray(value);
    }

    public static StringArray stringArray(String... value) {
        return new StringArray(value);
    }

    public static VectorValue int8Vector(byte[] coordinates) {
        return new VectorValue(Vector.CoordinateType.INTEGER8, coordinates);
    }

    public static VectorValue int16Vector(short[] coordinates) {
        return new VectorValue(Vector.CoordinateType.INTEGER16, coordinates);
    }

    public static VectorValue int32Vector(int[] coordinates) {
        return new VectorValue(Vector.CoordinateType.INTEGER32, coordinates);
    }

    public static VectorValue int64Vector(long[] coordinates) {
        return new VectorValue(Vector.CoordinateType.INTEGER64, coordinates);
    }

    public static VectorValue uncheckedFloat16Vector(Float16Format format, short[] coordinates) {
        return new VectorValue(
                switch (format) {
                    case FLOAT16 -> Vector.CoordinateType.FLOAT16;
                    case BFLOAT16 -> Vector.CoordinateType.BFLOAT16;
                },
                coordinates);
    }

    public static VectorValue uncheckedFloat32Vector(float[] coordinates) {
        return new VectorValue(Vector.CoordinateType.FLOAT32, coordinates);
    }

    public static VectorValue uncheckedFloat64Vector(double[] coordinates) {
        return new VectorValue(Vector.CoordinateType.FLOAT64, coordinates);
    }

    public static VectorArray vectorArray(VectorValue[] vectors) {
        return new VectorArray(vectors);
    }

    /** The value of a plain Java object: a value itself, a string, a boxed primitive or a primitive array. */
    public static Value of(Object object) {
        return switch (object) {
            case null -> NO_VALUE;
            case Value value -> value;
            case String s -> stringValue(s);
            case Long l -> longValue(l);
            case Integer i -> intValue(i);
            case Short s -> shortValue(s);
            case Byte b -> byteValue(b);
            case Double d -> doubleValue(d);
            case Float f -> floatValue(f);
            case Boolean b -> booleanValue(b);
            case Character c -> charValue(c);
            case byte[] a -> byteArray(a);
            case short[] a -> shortArray(a);
            case int[] a -> intArray(a);
            case long[] a -> longArray(a);
            case float[] a -> new FloatArray(a);
            case double[] a -> doubleArray(a);
            case boolean[] a -> new BooleanArray(a);
            case char[] a -> charArray(a);
            case String[] a -> stringArray(a);
            // Temporal objects, points and object arrays other than String[] reach this branch and
            // throw in this stub, unlike the kernel's Values.of, which turns them into values.
            default -> throw new IllegalArgumentException("Unsupported value of " + object.getClass());
        };
    }

    /**
     * The typed storable array holding the given elements, which are all of one kind: booleans,
     * numbers (the widest of them), texts (chars when all are chars), points, one temporal kind,
     * durations, UUIDs or vectors. No elements give an empty string array.
     */
    public static ArrayValue storableArray(Value[] elements) {
        if (elements.length == 0) {
            return stringArray();
        }
        Value first = elements[0];
        return switch (first) {
            case BooleanValue ignored -> {
                boolean[] a = new boolean[elements.length];
                for (int i = 0; i < a.length; i++) {
                    a[i] = ((BooleanValue) elements[i]).booleanValue();
                }
                yield new BooleanArray(a);
            }
            case NumberValue ignored -> numberArray(elements);
            case TextValue ignored -> textArray(elements);
            case VectorValue ignored -> {
                VectorValue[] a = new VectorValue[elements.length];
                for (int i = 0; i < a.length; i++) {
                    a[i] = (VectorValue) elements[i];
                }
                yield vectorArray(a);
            }
            default -> new ObjectArray(elements.clone(), arrayTypeOf(first), representationOf(first));
        };
    }

    private static ValueWriter.ArrayType arrayTypeOf(Value element) {
        return switch (element.valueRepresentation()) {
            case GEOMETRY -> ValueWriter.ArrayType.POINT;
            case DATE -> ValueWriter.ArrayType.DATE;
            case LOCAL_TIME -> ValueWriter.ArrayType.LOCAL_TIME;
            case ZONED_TIME -> ValueWriter.ArrayType.ZONED_TIME;
            case LOCAL_DATE_TIME -> ValueWriter.ArrayType.LOCAL_DATE_TIME;
            case ZONED_DATE_TIME -> ValueWriter.ArrayType.ZONED_DATE_TIME;
            case DURATION -> ValueWriter.ArrayType.DURATION;
            case UUID -> ValueWriter.ArrayType.UUID;
            default -> throw new IllegalArgumentException("No storable array of " + element.getTypeName());
        };
    }

    private static ValueRepresentation representationOf(Value element) {
        return switch (element.valueRepresentation()) {
            case GEOMETRY -> ValueRepresentation.GEOMETRY_ARRAY;
            case DATE -> ValueRepresentation.DATE_ARRAY;
            case LOCAL_TIME -> ValueRepresentation.LOCAL_TIME_ARRAY;
            case ZONED_TIME -> ValueRepresentation.ZONED_TIME_ARRAY;
            case LOCAL_DATE_TIME -> ValueRepresentation.LOCAL_DATE_TIME_ARRAY;
            case ZONED_DATE_TIME -> ValueRepresentation.ZONED_DATE_TIME_ARRAY;
            case DURATION -> ValueRepresentation.DURATION_ARRAY;
            default -> ValueRepresentation.UUID_ARRAY;
        };
    }

    private static ArrayValue numberArray(Value[] elements) {
        Class<?> kind = elements[0].getClass();
        boolean floating = false;
        for (Value element : elements) {
            NumberValue number = (NumberValue) element;
            floating |= !number.isIntegral();
            if (number.getClass() != kind) {
                kind = null;
            }
        }
        int n = elements.length;
        if (kind == ByteValue.class) {
            byte[] a = new byte[n];
            for (int i = 0; i < n; i++) {
                a[i] = ((ByteValue) elements[i]).value();
            }
            return byteArray(a);
        } else if (kind == ShortValue.class) {
            short[] a = new short[n];
            for (int i = 0; i < n; i++) {
                a[i] = ((ShortValue) elements[i]).value();
            }
            return shortArray(a);
        } else if (kind == IntValue.class) {
            int[] a = new int[n];
            for (int i = 0; i < n; i++) {
                a[i] = ((IntValue) elements[i]).value();
            }
            return intArray(a);
        } else if (kind == FloatValue.class) {
            float[] a = new float[n];
            for (int i = 0; i < n; i++) {
                a[i] = ((FloatValue) elements[i]).value();
            }
            return new FloatArray(a);
        } else if (floating) {
            double[] a = new double[n];
            for (int i = 0; i < n; i++) {
                a[i] = ((NumberValue) elements[i]).doubleValue();
            }
            return doubleArray(a);
        }
        long[] a = new long[n];
        for (int i = 0; i < n; i++) {
            a[i] = ((NumberValue) elements[i]).longValue();
        }
        return longArray(a);
    }

    private static ArrayValue textArray(Value[] elements) {
        boolean chars = true;
        for (Value element : elements) {
            chars &= element instanceof CharValue;
        }
        if (chars) {
            char[] a = new char[elements.length];
            for (int i = 0; i < a.length; i++) {
                a[i] = ((CharValue) elements[i]).value();
            }
            return charArray(a);
        }
        String[] a = new String[elements.length];
        for (int i = 0; i < a.length; i++) {
            a[i] = ((TextValue) elements[i]).stringValue();
        }
        return stringArray(a);
    }
}
