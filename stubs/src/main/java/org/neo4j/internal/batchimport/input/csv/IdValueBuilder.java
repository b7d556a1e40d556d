/*
 * Stand-in for the host kernel's builder of one input id from the id columns of a row: a single
 * part is the id itself, several parts are joined into one string (with a separator between them
 * when ids are delimited). No part with a value gives no id.
 */
package org.neo4j.internal.batchimport.input.csv;

import java.util.ArrayList;
import java.util.List;

public class IdValueBuilder {
    static final char DELIMITER = '\u001F';

    private final boolean delimitIds;
    private final List<Object> parts = new ArrayList<>();

    public IdValueBuilder(boolean delimitIds) {
        this.delimitIds = delimitIds;
    }

    public void part(Object value, Header.Entry entry) {
        if (value != null) {
            parts.add(value);
        }
    }

    public Object value() {
        if (parts.isEmpty()) {
            return null;
        }
        if (parts.size() == 1) {
            return parts.getFirst();
        }
        StringBuilder id = new StringBuilder();
        for (Object part : parts) {
            if (delimitIds && !id.isEmpty()) {
                id.append(DELIMITER);
            }
            id.append(part);
        }
        return id.toString();
    }

    public void clear() {
        parts.clear();
    }
}
