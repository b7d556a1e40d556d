/*
 * Stand-in for the host kernel's CSV value extractor: turns the characters of one field into the
 * value of its column type, with the column's optional parameter (the text in braces after the
 * type in the header), and tells which extracted values count as empty.
 */
package org.neo4j.csv.reader;

public interface Extractor<T> {
    Class<?> extractedClass();

    T extract(char[] data, int offset, int length, boolean hadQuotes, String optionalParameter);

    default boolean isEmpty(T value) {
        return value == null;
    }
}
