/*
 * Stand-in for the host kernel's array value: arrays of one value group are equal, hash and
 * compare element by element, and are written as beginArray, the elements and endArray.
 */
package org.neo4j.values.storable;

public abstract class ArrayValue extends Value {
    public abstract int intSize();

    public abstract Value value(int offset);

    abstract ValueWriter.ArrayType arrayType();

    @Override
    public boolean equals(Value other) {
        if (!(other instanceof ArrayValue that) || valueGroup() != that.valueGroup() || intSize() != that.intSize()) {
            return false;
        }
        for (int i = 0; i < intSize(); i++) {
            if (!value(i).equals(that.value(i))) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected int computeHash() {
        int h = valueGroup().hashCode();
        for (int i = 0; i < intSize(); i++) {
            h = 31 * h + value(i).hashCode();
        }
        return h;
    }

    @Override
    protected int unsafeCompareTo(Value other) {
        ArrayValue that = (ArrayValue) other;
        int length = Math.min(intSize(), that.intSize());
        for (int i = 0; i < length; i++) {
            int c = value(i).unsafeCompareTo(that.value(i));
            if (c != 0) {
                return c;
            }
        }
        return Integer.compare(intSize(), that.intSize());
    }

    @Override
    public <E extends Exception> void writeTo(ValueWriter<E> writer) throws E {
        writer.beginArray(intSize(), arrayType());
        for (int i = 0; i < intSize(); i++) {
            value(i).writeTo(writer);
        }
        writer.endArray();
    }

    @Override
    public String prettyPrint() {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < intSize(); i++) {
            sb.append(i == 0 ? "" : ", ").append(value(i).prettyPrint());
        }
        return sb.append(']').toString();
    }

    @Override
    public String getTypeName() {
        return "List";
    }
}
