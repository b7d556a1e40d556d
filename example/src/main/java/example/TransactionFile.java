/*
 * The transaction file of the example's apply command: one change per line, all of them read
 * before anything changes. Nodes and relationships are given by id, or by the @NAME that an
 * earlier line of the file gave the one it created. A line that cannot be read fails with its
 * line number. The format is described in README.md.
 */
package example;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetTime;
import java.time.Period;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import org.neo4j.values.storable.CRSTable;
import org.neo4j.values.storable.CoordinateReferenceSystem;
import org.neo4j.values.storable.DateTimeValue;
import org.neo4j.values.storable.DateValue;
import org.neo4j.values.storable.DurationValue;
import org.neo4j.values.storable.Float16Format;
import org.neo4j.values.storable.LocalDateTimeValue;
import org.neo4j.values.storable.LocalTimeValue;
import org.neo4j.values.storable.TimeValue;
import org.neo4j.values.storable.Value;
import org.neo4j.values.storable.Values;

/**
 * Holds only static code: read turns a file into Change records and checks them against one
 * another, and the nested Parser reads the text of a single line.
 */
final class TransactionFile {
    /** A node or relationship: its id, or the name an earlier line of the file gave it. */
    record Ref(long id, String name) {
        @Override
        public String toString() {
            // A reference by name prints as @name and one by id prints as the number; for example
            // Ref(-1, "a") gives @a and Ref(7, null) gives 7. Parser.ref gives named references
            // the id -1, so the id counts only when name is null.
            return name != null ? "@" + name : Long.toString(id);
        }
    }

    /**
     * Sealed, so the pattern switches in read can match the records; line() is the one-based line
     * of the file the change was read from.
     */
    sealed interface Change {
        int line();
    }

    record CreateNode(int line, String name, List<String> labels, Map<String, Value> properties) implements Change {}

    record DeleteNode(int line, Ref node) implements Change {}

    /**
     * add is true for an add label line and false for remove label; labels holds at least one
     * word.
     */
    record ChangeLabels(int line, boolean add, Ref node, List<String> labels) implements Change {}

    /**
     * relationship tells whether entity is a relationship or a node; the parser requires at least
     * one property here.
     */
    record SetProperties(int line, boolean relationship, Ref entity, Map<String, Value> properties) implements Change {}

    /**
     * keys holds at least one word.
     */
    record RemoveProperties(int line, boolean relationship, Ref entity, List<String> keys) implements Change {}

    record CreateRelationship(
            int line, String name, Ref start, String type, Ref end, Map<String, Value> properties)
            implements Change {}

    record DeleteRelationship(int line, Ref relationship) implements Change {}

    /** A range index on the properties of the nodes with the label. */
    record CreateIndex(int line, String name, String label, List<String> keys) implements Change {}

    /** A constraint that the nodes with the label have the property. */
    record CreateConstraint(int line, String name, String label, String key) implements Change {}

    /**
     * index is true for drop index and false for drop constraint; name is the name of the rule.
     */
    record DropSchemaRule(int line, boolean index, String name) implements Change {}

    /**
     * The message reads path:line: message, which gives the file and the one-based line together.
     */
    static final class LineException extends Exception {
        LineException(Path file, int line, String message) {
            super(file + ":" + line + ": " + message);
        }
    }

    private TransactionFile() {}

    static List<Change> read(Path file) throws IOException, LineException {
        List<String> lines = Files.readAllLines(file);
        List<Change> changes = new ArrayList<>();
        // Node names and relationship names are kept apart, so the same @x can name one node and
        // one relationship.
        Set<String> nodeNames = new HashSet<>();
        Set<String> relationshipNames = new HashSet<>();
        boolean schemaChanges = false;
        for (int i = 0; i < lines.size(); i++) {
            // Blank lines and lines starting with # are skipped, but i still counts them, so error
            // line numbers match the file.
            String text = lines.get(i).strip();
            if (text.isEmpty() || text.startsWith("#")) {
                continue;
            }
            try {
                Change change = new Parser(text).change(i + 1);
                // Collects every node reference of the change; id references always pass known,
                // and only @names are checked. For a set or unset line the guard sends the entity
                // here only when it is a node.
                for (Ref node : switch (change) {
                    case DeleteNode c -> List.of(c.node);
                    case ChangeLabels c -> List.of(c.node);
                    case SetProperties c when !c.relationship -> List.of(c.entity);
                    case RemoveProperties c when !c.relationship -> List.of(c.entity);
                    case CreateRelationship c -> List.of(c.start, c.end);
                    default -> List.<Ref>of();
                }) {
                    known(node, nodeNames, "node");
                }
                // The guards on CreateNode and CreateRelationship add the name while they test it.
                // A new name is registered by the guard itself, and a repeated one throws. A
                // create without a name falls through to default.
                switch (change) {
                    case SetProperties c when c.relationship -> known(c.entity, relationshipNames, "relationship");
                    case RemoveProperties c when c.relationship -> known(c.entity, relationshipNames, "relationship");
                    case DeleteRelationship c -> known(c.relationship, relationshipNames, "relationship");
                    case CreateNode c when c.name != null && !nodeNames.add(c.name) ->
                        throw new IllegalArgumentException("@" + c.name + " is already a node of this file");
                    case CreateRelationship c when c.name != null && !relationshipNames.add(c.name) ->
                        throw new IllegalArgumentException("@" + c.name + " is already a relationship of this file");
                    default -> {}
                }
                // As in the host, a transaction changes either the schema or the data.
                boolean schema = change instanceof CreateIndex
                        || change instanceof CreateConstraint
                        || change instanceof DropSchemaRule;
                // The first change fixes the kind; for example, a create index line after a create
                // node line fails on the index line.
                if (!changes.isEmpty() && schema != schemaChanges) {
                    throw new IllegalArgumentException("schema and data changes go in separate transactions");
                }
                // After the first change this only ever stores the same kind again, since a
                // different kind has already thrown.
                schemaChanges = schema;
                changes.add(change);
            } catch (RuntimeException e) {
                // IllegalArgumentException, NumberFormatException and date-time parse errors are
                // all RuntimeExceptions, so each is reported with its line. The IOException from
                // reading the file is not wrapped.
                throw new LineException(file, i + 1, e.getMessage());
            }
        }
        // A file with only blank or comment lines gives an empty list.
        return changes;
    }

    /**
     * Checks only named references, against the names created by the lines above.
     */
    private static void known(Ref ref, Set<String> names, String kind) {
        if (ref.name != null && !names.contains(ref.name)) {
            throw new IllegalArgumentException("no " + kind + " @" + ref.name + " is created above");
        }
    }

    /** Reads one line, from left to right. */
    private static final class Parser {
        private final String text;
        /**
         * Index of the next unread character; every reading method moves it forward and none moves
         * it back.
         */
        private int position;

        Parser(String text) {
            this.text = text;
        }

        /**
         * The first two words pick the change, for example "set relationship". After the change is
         * built, the rest of the line must be whitespace only.
         */
        Change change(int line) {
            String verb = word();
            String object = word();
            // Used only by set and unset, where it tells a relationship apart from a node.
            boolean relationship = object.equals("relationship");
            Change change =
                    switch (verb + " " + object) {
                        case "create node" -> {
                            // For example, "create node @a :Person :Admin age=3" gives the name a,
                            // the labels Person and Admin, and one property. Because skip first
                            // passes over whitespace, ":A :B" and ":A:B" read the same.
                            String name = name();
                            List<String> labels = new ArrayList<>();
                            while (skip(':')) {
                                labels.add(word());
                            }
                            yield new CreateNode(line, name, labels, properties(0));
                        }
                        case "delete node" -> new DeleteNode(line, ref());
                        // words() reads to the end of the line, so the labels are the last thing
                        // on the line.
                        case "add label", "remove label" -> new ChangeLabels(line, verb.equals("add"), ref(), words());
                        // properties(1) makes a set line with no property fail with "name
                        // expected".
                        case "set node", "set relationship" -> new SetProperties(line, relationship, ref(), properties(1));
                        case "unset node", "unset relationship" ->
                            new RemoveProperties(line, relationship, ref(), words());
                        case "create relationship" -> {
                            // The name is an @name before the start node, which a type cannot follow.
                            Ref first = ref();
                            // A second @ or a digit after the first reference means that first
                            // reference was the name. For example, "@r @a KNOWS @b" and "@r 5
                            // KNOWS 6" are named, while "@a KNOWS @b" is not, because K starts the
                            // type. At the end of the line peek gives a space, which counts as not
                            // named. An id reference first is never a name.
                            boolean named = first.name != null && (peek('@') || Character.isDigit(peek()));
                            Ref start = named ? ref() : first;
                            String type = word();
                            // The end node is read after the type, and any properties after that.
                            yield new CreateRelationship(line, named ? first.name : null, start, type, ref(), properties(0));
                        }
                        case "delete relationship" -> new DeleteRelationship(line, ref());
                        case "create index" -> {
                            // The form is "create index NAME :Label key...", with one or more keys
                            // to the end of the line.
                            String name = word();
                            expect(':');
                            yield new CreateIndex(line, name, word(), words());
                        }
                        case "create constraint" -> {
                            String name = word();
                            expect(':');
                            // A constraint takes exactly one key; anything more fails the
                            // end-of-line check.
                            yield new CreateConstraint(line, name, word(), word());
                        }
                        case "drop index", "drop constraint" -> new DropSchemaRule(line, object.equals("index"), word());
                        default -> throw new IllegalArgumentException("unknown change '" + verb + " " + object + "'");
                    };
            // Catches extra text after a complete change, such as a second label on a drop line.
            if (!atEnd()) {
                throw new IllegalArgumentException("unexpected '" + text.substring(position) + "'");
            }
            return change;
        }

        /**
         * Moves past whitespace as a side effect, so every reader that calls it starts on a
         * non-blank character.
         */
        private boolean atEnd() {
            while (position < text.length() && Character.isWhitespace(text.charAt(position))) {
                position++;
            }
            return position == text.length();
        }

        private char peek() {
            // Returns a space at the end of the line, which is never '@' or a digit.
            return atEnd() ? ' ' : text.charAt(position);
        }

        private boolean peek(char c) {
            return peek() == c;
        }

        /**
         * Passes over whitespace first, so ':' after spaces is still found.
         */
        private boolean skip(char c) {
            if (!atEnd() && text.charAt(position) == c) {
                position++;
                return true;
            }
            return false;
        }

        private void expect(char c) {
            if (!skip(c)) {
                // The column is one-based: position + 1.
                throw new IllegalArgumentException("'" + c + "' expected at column " + (position + 1));
            }
        }

        /** A name of letters, digits and underscores. */
        private String word() {
            // Called for its whitespace skip only; the result is not needed.
            atEnd();
            int start = position;
            // Character.isLetterOrDigit accepts any Unicode letter or digit. '-', '.' and '@' end
            // a word.
            while (position < text.length()
                    && (Character.isLetterOrDigit(text.charAt(position)) || text.charAt(position) == '_')) {
                position++;
            }
            // An empty word, for example after a lone @ or at the end of the line, fails here.
            if (start == position) {
                throw new IllegalArgumentException("name expected at column " + (start + 1));
            }
            return text.substring(start, position);
        }

        private List<String> words() {
            List<String> words = new ArrayList<>();
            // At least one word is read, then words continue up to the end of the line.
            do {
                words.add(word());
            } while (!atEnd());
            return words;
        }

        private String name() {
            // Gives null when no @ follows, which CreateNode takes as no name.
            return skip('@') ? word() : null;
        }

        private Ref ref() {
            if (skip('@')) {
                // -1 marks a named reference; known and toString use only the name.
                return new Ref(-1, word());
            }
            String id = word();
            try {
                // A word can hold no '-', so only non-negative ids are read. Letters, or digits
                // too large for a long, fail as "id or @name expected".
                return new Ref(Long.parseLong(id), null);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("id or @name expected, not '" + id + "'");
            }
        }

        private Map<String, Value> properties(int least) {
            Map<String, Value> properties = new LinkedHashMap<>();
            // With least 1 and an empty rest of line, the loop still runs once, and word() fails
            // with "name expected".
            while (!atEnd() || properties.size() < least) {
                String key = word();
                expect('=');
                // A repeated key replaces the earlier value, and the map keeps the order of first
                // appearance.
                properties.put(key, value());
            }
            return properties;
        }

        private Value value() {
            if (skip('"')) {
                return Values.stringValue(string());
            }
            // "[]" gives an empty array; otherwise values separated by commas are read until the
            // closing ']'.
            if (skip('[')) {
                List<Value> elements = new ArrayList<>();
                if (!skip(']')) {
                    do {
                        elements.add(value());
                    } while (skip(','));
                    expect(']');
                }
                try {
                    // Values of different types in one array surface as a ClassCastException,
                    // which becomes a readable error.
                    return Values.storableArray(elements.toArray(Value[]::new));
                } catch (ClassCastException e) {
                    throw new IllegalArgumentException("array of values of different types");
                }
            }
            if (atEnd()) {
                throw new IllegalArgumentException("value expected at the end of the line");
            }
            char first = text.charAt(position);
            // A number starts with '-' or a digit.
            if (first == '-' || Character.isDigit(first)) {
                String number = number();
                // Only an optional '-' followed by digits becomes a long, e.g. 42 or -7. Anything
                // with '.', 'e' or '+' becomes a double, e.g. 1.5e3 gives 1500.0. A long out of
                // range throws NumberFormatException and fails the line.
                return number.matches("-?\\d+") ? Values.longValue(Long.parseLong(number))
                        : Values.doubleValue(Double.parseDouble(number));
            }
            // Any other word is either a boolean or the type name of a value of the form
            // type(argument).
            String type = word();
            if (type.equals("true") || type.equals("false")) {
                return Values.booleanValue(type.equals("true"));
            }
            expect('(');
            // The argument runs to the first ')', so an argument cannot contain ')'.
            int end = text.indexOf(')', position);
            if (end < 0) {
                throw new IllegalArgumentException("')' expected after " + type + "(");
            }
            String argument = text.substring(position, end).strip();
            position = end + 1;
            return typed(type, argument);
        }

        private String number() {
            // The first character ('-' or a digit) is taken without a check. A text such as "1-2"
            // is read as one token and then fails to parse.
            int start = position++;
            while (position < text.length() && "0123456789.eE+-".indexOf(text.charAt(position)) >= 0) {
                position++;
            }
            return text.substring(start, position);
        }

        /** A string after its opening quote, with \" \\ \n and \t escapes. */
        private String string() {
            // A backslash followed by n or t gives a newline or a tab; followed by any other
            // character, it gives that character, so \" and \\ give " and \.
            StringBuilder string = new StringBuilder();
            while (position < text.length()) {
                char c = text.charAt(position++);
                if (c == '"') {
                    return string.toString();
                }
                if (c == '\\' && position < text.length()) {
                    c = text.charAt(position++);
                    c = c == 'n' ? '\n' : c == 't' ? '\t' : c;
                }
                string.append(c);
            }
            // Reached when the line ends before the closing quote.
            throw new IllegalArgumentException("string without its closing '\"'");
        }

        private static Value typed(String type, String argument) {
            // Splits on commas and the whitespace around them; only point and vector use the
            // parts.
            String[] parts = argument.split("\\s*,\\s*");
            return switch (type) {
                case "byte" -> Values.byteValue(Byte.parseByte(argument));
                case "short" -> Values.shortValue(Short.parseShort(argument));
                case "int" -> Values.intValue(Integer.parseInt(argument));
                case "long" -> Values.longValue(Long.parseLong(argument));
                case "float" -> Values.floatValue(Float.parseFloat(argument));
                case "double" -> Values.doubleValue(Double.parseDouble(argument));
                case "char" -> {
                    if (argument.length() != 1) {
                        throw new IllegalArgumentException("char(" + argument + ") is not one character");
                    }
                    yield Values.charValue(argument.charAt(0));
                }
                // The value is an ISO date, stored as the count of days since the epoch.
                case "date" -> DateValue.epochDate(LocalDate.parse(argument).toEpochDay());
                case "localtime" -> LocalTimeValue.localTime(LocalTime.parse(argument).toNanoOfDay());
                // Stores the time of day in UTC together with the offset. For example, 10:00+02:00
                // becomes 08:00 UTC, which is 28800 seconds of nanos, plus the offset +02:00.
                case "time" -> {
                    OffsetTime time = OffsetTime.parse(argument);
                    yield TimeValue.time(
                            time.withOffsetSameInstant(ZoneOffset.UTC).toLocalTime().toNanoOfDay(), time.getOffset());
                }
                case "localdatetime" -> {
                    LocalDateTime dateTime = LocalDateTime.parse(argument);
                    // The epoch second is computed as if the time were in UTC, and the nanos of
                    // the second are passed on their own.
                    yield LocalDateTimeValue.localDateTime(dateTime.toEpochSecond(ZoneOffset.UTC), dateTime.getNano());
                }
                case "datetime" -> {
                    ZonedDateTime dateTime = ZonedDateTime.parse(argument);
                    // The zone of the text, whether an offset or a region, is kept with the
                    // instant.
                    yield DateTimeValue.datetime(dateTime.toEpochSecond(), dateTime.getNano(), dateTime.getZone());
                }
                case "duration" -> {
                    int t = argument.indexOf('T');
                    // The text is split at 'T'. For "P1Y2M3DT4H5M" the part "P1Y2M3D" gives 14
                    // months and 3 days. "PT..." has t == 1, which means no date part.
                    Period period = t == 1 ? Period.ZERO : Period.parse(t < 0 ? argument : argument.substring(0, t));
                    // The time part, "4H5M" read as "PT4H5M", gives 14700 seconds and 0 nanos;
                    // with no 'T' the time is zero.
                    Duration time = t < 0 ? Duration.ZERO
                            : Duration.parse("PT" + argument.substring(t + 1));
                    yield DurationValue.duration(
                            period.toTotalMonths(), period.getDays(), time.getSeconds(), time.getNano());
                }
                case "uuid" -> {
                    UUID uuid = UUID.fromString(argument);
                    // The UUID is passed as its two 64-bit halves.
                    yield Values.uuidValue(uuid.getMostSignificantBits(), uuid.getLeastSignificantBits());
                }
                case "point" -> {
                    // The first part names the coordinate system; the other parts are the
                    // coordinates.
                    CoordinateReferenceSystem crs = switch (parts[0]) {
                        case "cartesian" -> CoordinateReferenceSystem.get(CRSTable.SR_ORG.getTableId(), 7203);
                        case "cartesian-3d" -> CoordinateReferenceSystem.get(CRSTable.SR_ORG.getTableId(), 9157);
                        case "wgs-84" -> CoordinateReferenceSystem.get(CRSTable.EPSG.getTableId(), 4326);
                        case "wgs-84-3d" -> CoordinateReferenceSystem.get(CRSTable.EPSG.getTableId(), 4979);
                        default -> throw new IllegalArgumentException("unknown coordinate system " + parts[0]);
                    };
                    // An empty argument gives one empty part, which has already failed as an
                    // unknown coordinate system.
                    double[] coordinates = new double[parts.length - 1];
                    for (int i = 0; i < coordinates.length; i++) {
                        coordinates[i] = Double.parseDouble(parts[i + 1]);
                    }
                    // For example, point(cartesian, 1, 2) has two coordinates and passes, while
                    // point(wgs-84-3d, 1, 2) fails.
                    if (coordinates.length != crs.getDimension()) {
                        throw new IllegalArgumentException(crs + " points have " + crs.getDimension() + " coordinates");
                    }
                    yield Values.pointValue(crs, coordinates);
                }
                case "vector" -> vector(parts);
                default -> throw new IllegalArgumentException("unknown value type " + type);
            };
        }

        /** A vector: its coordinate type, then its coordinates. */
        private static Value vector(String[] parts) {
            // Every coordinate is parsed as a double first, so a non-numeric coordinate fails for
            // any coordinate type.
            int n = parts.length - 1;
            double[] c = new double[n];
            for (int i = 0; i < n; i++) {
                c[i] = Double.parseDouble(parts[i + 1]);
            }
            switch (parts[0]) {
                // Integer coordinates are parsed again as longs, so "1.5" fails here even though
                // it read as a double.
                case "int8", "int16", "int32", "int64" -> {
                    long[] l = new long[n];
                    for (int i = 0; i < n; i++) {
                        l[i] = Long.parseLong(parts[i + 1]);
                    }
                    return switch (parts[0]) {
                        case "int8" -> {
                            byte[] a = new byte[n];
                            for (int i = 0; i < n; i++) {
                                // Byte.parseByte rejects values out of range, so int8 with 300
                                // fails the line rather than wrapping. The same holds for the
                                // short and int cases.
                                a[i] = Byte.parseByte(parts[i + 1]);
                            }
                            yield Values.int8Vector(a);
                        }
                        case "int16" -> {
                            short[] a = new short[n];
                            for (int i = 0; i < n; i++) {
                                a[i] = Short.parseShort(parts[i + 1]);
                            }
                            yield Values.int16Vector(a);
                        }
                        case "int32" -> {
                            int[] a = new int[n];
                            for (int i = 0; i < n; i++) {
                                a[i] = Integer.parseInt(parts[i + 1]);
                            }
                            yield Values.int32Vector(a);
                        }
                        // int64 uses the longs parsed above.
                        default -> Values.int64Vector(l);
                    };
                }
                case "float16", "bfloat16" -> {
                    boolean ieee = parts[0].equals("float16");
                    short[] a = new short[n];
                    for (int i = 0; i < n; i++) {
                        // float16 uses the library's half-precision conversion. bfloat16 keeps the
                        // top 16 bits of the float's bits without rounding; for example, 1.0f
                        // (bits 0x3F800000) gives 0x3F80.
                        a[i] = ieee ? Float.floatToFloat16((float) c[i]) : (short) (Float.floatToIntBits((float) c[i]) >>> 16);
                    }
                    return Values.uncheckedFloat16Vector(ieee ? Float16Format.FLOAT16 : Float16Format.BFLOAT16, a);
                }
                case "float32" -> {
                    float[] a = new float[n];
                    for (int i = 0; i < n; i++) {
                        // Each double is narrowed to a float, which may lose precision.
                        a[i] = (float) c[i];
                    }
                    return Values.uncheckedFloat32Vector(a);
                }
                case "float64" -> {
                    return Values.uncheckedFloat64Vector(c);
                }
                // Also reached for an empty argument, whose single part is empty.
                default -> throw new IllegalArgumentException("unknown vector coordinate type " + parts[0]);
            }
        }
    }
}
