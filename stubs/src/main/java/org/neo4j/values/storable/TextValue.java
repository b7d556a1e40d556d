/*
 * Stand-in for the host kernel's text value: texts are equal, hash and compare by their characters,
 * whichever form (string, UTF-8 bytes, char) holds them.
 */
package org.neo4j.values.storable;

public abstract class TextValue extends Value {
    public abstract String stringValue();

    @Override
    public boolean equals(Value other) {
        return other instanceof TextValue text && stringValue().equals(text.stringValue());
    }

    @Override
    protected int computeHash() {
        return stringValue().hashCode();
    }

    @Override
    protected int unsafeCompareTo(Value other) {
        return stringValue().compareTo(((TextValue) other).stringValue());
    }

    @Override
    public Object asObjectCopy() {
        return stringValue();
    }

    @Override
    public String prettyPrint() {
        return "\"" + stringValue() + "\"";
    }

    @Override
    public String getTypeName() {
        return "String";
    }

    @Override
    public ValueRepresentation valueRepresentation() {
        return ValueRepresentation.TEXT;
    }
}
