/*
 * Stand-in for the host kernel's CSV value extractors by header type name: numbers, booleans,
 * chars, strings, dates and times, durations and points, and arrays of each split on the array
 * delimiter. An optional parameter in braces gives the time zone of times and date-times
 * ({timezone:+01:00}) and the coordinate reference system of points ({crs:wgs-84}).
 */
package org.neo4j.internal.batchimport.input.csv;

import java.lang.reflect.Array;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetTime;
import java.time.Period;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiFunction;

import org.neo4j.csv.reader.Extractor;
import org.neo4j.values.storable.CoordinateReferenceSystem;
import org.neo4j.values.storable.DateTimeValue;
import org.neo4j.values.storable.DateValue;
import org.neo4j.values.storable.DurationValue;
import org.neo4j.values.storable.LocalDateTimeValue;
import org.neo4j.values.storable.LocalTimeValue;
import org.neo4j.values.storable.TimeValue;
import org.neo4j.values.storable.Value;
import org.neo4j.values.storable.Values;

public final class Extractors {
    private Extractors() {}

    /** The extractor of a header type name such as "int", "string[]" or "datetime"; null if there is none. */
    public static Extractor<?> forType(String typeName, char arrayDelimiter) {
        String name = typeName.toLowerCase(Locale.ROOT);
        if (name.endsWith("[]")) {
            Scalar<?> element = scalar(name.substring(0, name.length() - 2));
            return element == null ? null : new ArrayExtractor<>(element, arrayDelimiter);
        }
        return scalar(name);
    }

    /** Strings split on the array delimiter, as label columns give them. */
    public static Extractor<?> stringArray(char arrayDelimiter) {
        return new ArrayExtractor<>(scalar("string"), arrayDelimiter);
    }

    private static Scalar<?> scalar(String name) {
        return switch (name) {
            case "string" -> new Scalar<>(String.class, (v, p) -> v);
            case "int" -> new Scalar<>(int.class, (v, p) -> Integer.parseInt(v.strip()));
            case "long" -> new Scalar<>(long.class, (v, p) -> Long.parseLong(v.strip()));
            case "short" -> new Scalar<>(short.class, (v, p) -> Short.parseShort(v.strip()));
            case "byte" -> new Scalar<>(byte.class, (v, p) -> Byte.parseByte(v.strip()));
            case "float" -> new Scalar<>(float.class, (v, p) -> Float.parseFloat(v.strip()));
            case "double" -> new Scalar<>(double.class, (v, p) -> Double.parseDouble(v.strip()));
            case "boolean" -> new Scalar<>(boolean.class, (v, p) -> parseBoolean(v.strip()));
            case "char" -> new Scalar<>(char.class, (v, p) -> parseChar(v));
            case "date" -> new Scalar<>(Value.class, (v, p) -> DateValue.epochDate(
                    LocalDate.parse(v.strip()).toEpochDay()));
            case "localtime" -> new Scalar<>(Value.class, (v, p) -> LocalTimeValue.localTime(
                    LocalTime.parse(v.strip()).toNanoOfDay()));
            case "time" -> new Scalar<>(Value.class, (v, p) -> time(v.strip(), p));
            case "localdatetime" -> new Scalar<>(Value.class, (v, p) -> localDateTime(v.strip()));
            case "datetime" -> new Scalar<>(Value.class, (v, p) -> dateTime(v.strip(), p));
            case "duration" -> new Scalar<>(Value.class, (v, p) -> duration(v.strip()));
            case "point" -> new Scalar<>(Value.class, Extractors::point);
            default -> null;
        };
    }

    private static Boolean parseBoolean(String value) {
        if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false")) {
            return Boolean.valueOf(value);
        }
        throw new IllegalArgumentException("Not a boolean: '" + value + "'");
    }

    private static Character parseChar(String value) {
        if (value.length() != 1) {
            throw new IllegalArgumentException("Not a single character: '" + value + "'");
        }
        return value.charAt(0);
    }

    private static Value time(String value, String parameter) {
        TemporalAccessor parsed = DateTimeFormatter.ISO_TIME.parseBest(value, OffsetTime::from, LocalTime::from);
        OffsetTime time = parsed instanceof OffsetTime offsetTime
                ? offsetTime
                : OffsetTime.of((LocalTime) parsed, defaultZone(parameter).getRules().getOffset(java.time.Instant.now()));
        long nanosOfDayUtc = Math.floorMod(
                time.toLocalTime().toNanoOfDay() - time.getOffset().getTotalSeconds() * 1_000_000_000L,
                86_400_000_000_000L);
        return TimeValue.time(nanosOfDayUtc, time.getOffset());
    }

    private static Value localDateTime(String value) {
        LocalDateTime dateTime = LocalDateTime.parse(value);
        return LocalDateTimeValue.localDateTime(dateTime.toEpochSecond(ZoneOffset.UTC), dateTime.getNano());
    }

    private static Value dateTime(String value, String parameter) {
        TemporalAccessor parsed =
                DateTimeFormatter.ISO_DATE_TIME.parseBest(value, ZonedDateTime::from, LocalDateTime::from);
        ZonedDateTime dateTime = parsed instanceof ZonedDateTime zoned
                ? zoned
                : ((LocalDateTime) parsed).atZone(defaultZone(parameter));
        return DateTimeValue.datetime(dateTime.toEpochSecond(), dateTime.getNano(), dateTime.getZone());
    }

    private static ZoneId defaultZone(String parameter) {
        String zone = parameters(parameter).get("timezone");
        return zone == null ? ZoneOffset.UTC : ZoneId.of(zone);
    }

    private static Value duration(String value) {
        String upper = value.toUpperCase(Locale.ROOT);
        int timeStart = upper.indexOf('T');
        String datePart = timeStart < 0 ? upper : upper.substring(0, timeStart);
        // Period.parse accepts only whole numbers in the date part. A fraction there, such as half
        // a day, therefore fails in this stub. Neo4j's own duration parsing accepts fractional
        // units.
        Period period = datePart.equals("P") ? Period.ZERO : Period.parse(datePart);
        Duration time = timeStart < 0 ? Duration.ZERO : Duration.parse("P" + upper.substring(timeStart));
        return DurationValue.duration(period.toTotalMonths(), period.getDays(), time.getSeconds(), time.getNano());
    }

    /** A point as {x:1, y:2[, z:3]} or {latitude:.., longitude:..[, height:..]}, in the given or named crs. */
    private static Value point(String value, String parameter) {
        Map<String, String> fields = parameters(value);
        Map<String, String> defaults = parameters(parameter);
        boolean geographic = fields.containsKey("latitude") || fields.containsKey("longitude");
        String first = geographic ? "longitude" : "x";
        String second = geographic ? "latitude" : "y";
        String third = geographic ? "height" : "z";
        if (!fields.containsKey(first) || !fields.containsKey(second)) {
            throw new IllegalArgumentException("Not a point: '" + value + "'");
        }
        boolean threeD = fields.containsKey(third);
        double[] coordinates = threeD
                ? new double[] {
                    Double.parseDouble(fields.get(first)),
                    Double.parseDouble(fields.get(second)),
                    Double.parseDouble(fields.get(third))
                }
                : new double[] {Double.parseDouble(fields.get(first)), Double.parseDouble(fields.get(second))};
        String crs = fields.getOrDefault("crs", defaults.get("crs"));
        if (crs == null) {
            crs = geographic ? "wgs-84" : "cartesian";
            crs = threeD ? crs + "-3d" : crs;
        }
        return Values.pointValue(crs(crs.toLowerCase(Locale.ROOT)), coordinates);
    }

    private static CoordinateReferenceSystem crs(String name) {
        return switch (name) {
            case "cartesian" -> CoordinateReferenceSystem.get(1, 7203);
            case "cartesian-3d" -> CoordinateReferenceSystem.get(1, 9157);
            case "wgs-84" -> CoordinateReferenceSystem.get(2, 4326);
            case "wgs-84-3d" -> CoordinateReferenceSystem.get(2, 4979);
            default -> throw new IllegalArgumentException("Unknown coordinate reference system: " + name);
        };
    }

    /** The key:value pairs of a {key:value, ...} text; empty for null. */
    private static Map<String, String> parameters(String text) {
        Map<String, String> result = new HashMap<>();
        if (text == null) {
            return result;
        }
        String body = text.strip();
        if (body.startsWith("{") && body.endsWith("}")) {
            body = body.substring(1, body.length() - 1);
        }
        for (String pair : body.split(",")) {
            int colon = pair.indexOf(':');
            if (colon > 0) {
                result.put(
                        pair.substring(0, colon).strip().toLowerCase(Locale.ROOT),
                        unquote(pair.substring(colon + 1).strip()));
            }
        }
        return result;
    }

    private static String unquote(String value) {
        if (value.length() >= 2 && (value.startsWith("'") || value.startsWith("\"")) && value.endsWith(value.substring(0, 1))) {
            return value.substring(1, value.length() - 1);
        }
        return value;
    }

    private record Scalar<T>(Class<?> extractedClass, BiFunction<String, String, T> parser)
            implements Extractor<T> {
        @Override
        public T extract(char[] data, int offset, int length, boolean hadQuotes, String optionalParameter) {
            return parser.apply(new String(data, offset, length), optionalParameter);
        }
    }

    /** Elements split on the delimiter; a primitive element type gives a primitive array. */
    private record ArrayExtractor<T>(Scalar<T> element, char delimiter) implements Extractor<Object> {
        @Override
        public Class<?> extractedClass() {
            return element.extractedClass().arrayType();
        }

        @Override
        public Object extract(char[] data, int offset, int length, boolean hadQuotes, String optionalParameter) {
            String text = new String(data, offset, length);
            String[] parts = text.isEmpty() ? new String[0] : text.split(java.util.regex.Pattern.quote(String.valueOf(delimiter)), -1);
            Object array = Array.newInstance(element.extractedClass(), parts.length);
            for (int i = 0; i < parts.length; i++) {
                Array.set(array, i, element.parser().apply(parts[i], optionalParameter));
            }
            return array;
        }

        @Override
        public boolean isEmpty(Object value) {
            return value == null || Array.getLength(value) == 0;
        }
    }
}
