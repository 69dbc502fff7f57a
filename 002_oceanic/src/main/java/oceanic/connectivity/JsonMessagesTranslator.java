/*
 * mapJsonToResponseMessage reads the whole stream, decodes it as UTF-8 and parses it with a small
 * recursive-descent parser. parse and parseValue share one int[] cursor. The top-level value must
 * be an object, and each key fills the same-named non-static field found by findField, converted
 * by convert. responseHandler wraps this for HTTP responses, and toJson/appendJson write the other
 * direction. All methods are static and keep no state between calls.
 */
package oceanic.connectivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oceanic.Messages;
import oceanic.connectivity.api.ApiExceptions;
import oceanic.connectivity.http.HttpResponse;
import oceanic.connectivity.http.HttpResponseHandler;
import oceanic.logger.Logger;

/**
 * JSON for the controller messages: reads a response object into the same-named fields of a
 * message (String, numbers, boolean, Map, List; other keys are ignored) and writes request bodies
 * from maps, collections and plain values.
 */
public final class JsonMessagesTranslator {

    private JsonMessagesTranslator() {
    }

    /**
     * The whole body is buffered before parsing, and the stream is closed here. Parser runtime
     * errors, a non-object top level such as "[1]" or "null", and a value that cannot be set on
     * its field all become an IOException carrying the cause text.
     */
    public static <T> T mapJsonToResponseMessage(final Logger logger, final InputStream in, final T target) throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        final Object parsed;
        try {
            parsed = parse(bytes.toString("UTF-8"));
        } catch (RuntimeException e) {
            throw new IOException(Messages.jsonDecodingFailed(e.getMessage()));
        }
        if (!(parsed instanceof Map)) {
            throw new IOException(Messages.jsonDecodingFailed("an object was expected"));
        }
        for (final Map.Entry<?, ?> entry : ((Map<?, ?>) parsed).entrySet()) {
            // The cast cannot fail, because parseValue only puts String keys into maps.
            final Field field = findField(target.getClass(), (String) entry.getKey());
            if (field == null) {
                // Keys without a matching field are skipped at debug level rather than failing the
                // message.
                logger.debug("JSON key ignored: " + entry.getKey());
                continue;
            }
            try {
                // setAccessible lets private message fields be filled.
                field.setAccessible(true);
                field.set(target, convert(field.getType(), entry.getValue()));
            } catch (Exception e) {
                throw new IOException(Messages.jsonDecodingFailed(entry.getKey() + ": " + e));
            }
        }
        return target;
    }

    /** A handler that reads a 2xx response into a new message of the type; other codes fail. */
    public static <T> HttpResponseHandler<T> responseHandler(final Class<T> type) {
        return new HttpResponseHandler<T>() {
            @Override
            public T parseResponse(final Logger logger, final HttpResponse response) throws IOException {
                // Integer division picks the status class: 200 and 204 give 2 and pass, while 301
                // gives 3 and 404 gives 4 and throw.
                if (response.getResponseCode() / 100 != 2) {
                    throw ApiExceptions.badStatusCode(response);
                }
                try {
                    // The message type needs a public no-argument constructor; without one this
                    // fails with IllegalStateException rather than IOException.
                    return mapJsonToResponseMessage(logger, response.getInputStream(), type.getConstructor().newInstance());
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        };
    }

    /**
     * Walks from the given class up through its superclasses, stopping before Object. The first
     * non-static field with the name wins, so a subclass field hides a superclass field of the
     * same name.
     */
    private static Field findField(final Class<?> type, final String name) {
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (final Field field : c.getDeclaredFields()) {
                if (field.getName().equals(name) && !Modifier.isStatic(field.getModifiers())) {
                    return field;
                }
            }
        }
        return null;
    }

    private static Object convert(final Class<?> type, final Object value) {
        if (value == null) {
            // A JSON null clears a reference field. A boolean primitive gets false, and other
            // primitives get 0L converted to their type, so int, long and double fields receive 0
            // instead of failing on null.
            return type.isPrimitive() ? (type == boolean.class ? Boolean.FALSE : convert(type, 0L)) : null;
        }
        if (type == String.class) {
            // A non-string value bound to a String field is written back as JSON text, e.g. 5
            // becomes "5" and {"a":1} becomes {"a":1} as a string.
            return value instanceof String ? value : toJson(value);
        }
        if (type == int.class || type == Integer.class) {
            // Narrowing follows Number.intValue: 2.9 becomes 2, and 3000000000 wraps to
            // -1294967296. A non-number here throws ClassCastException.
            return ((Number) value).intValue();
        }
        if (type == long.class || type == Long.class) {
            return ((Number) value).longValue();
        }
        if (type == double.class || type == Double.class) {
            return ((Number) value).doubleValue();
        }
        if (type == boolean.class || type == Boolean.class) {
            // A string value gives true only for "true" in any case; any other text gives false.
            return value instanceof Boolean ? value : Boolean.valueOf(value.toString());
        }
        // Map and List fields accept the parser's LinkedHashMap and ArrayList; any other mismatch
        // throws ClassCastException.
        return type.cast(value);
    }

    /** Objects become LinkedHashMaps, arrays ArrayLists, numbers Long or Double. */
    private static Object parse(final String text) {
        // The cursor is held in a one-element array so the nested parseValue calls all advance the
        // same position.
        final int[] position = { 0 };
        final Object value = parseValue(text, position);
        skipSpace(text, position);
        // Only whitespace may follow the top-level value, so "{} x" fails at position 3.
        if (position[0] != text.length()) {
            throw new IllegalArgumentException("unexpected content at " + position[0]);
        }
        return value;
    }

    private static Object parseValue(final String s, final int[] p) {
        skipSpace(s, p);
        if (p[0] >= s.length()) {
            throw new IllegalArgumentException("unexpected end");
        }
        // The first non-space character chooses the value kind; anything that is not an object,
        // array, string or literal is scanned as a number.
        final char c = s.charAt(p[0]);
        if (c == '{') {
            final Map<String, Object> map = new LinkedHashMap<>();
            p[0]++;
            if (!consume(s, p, '}')) {
                do {
                    skipSpace(s, p);
                    // Keys go through parseValue and must come back as a String, so {1:2} is
                    // rejected.
                    final Object key = parseValue(s, p);
                    if (!(key instanceof String) || !consume(s, p, ':')) {
                        throw new IllegalArgumentException("bad object at " + p[0]);
                    }
                    map.put((String) key, parseValue(s, p));
                } while (consume(s, p, ','));
                expect(s, p, '}');
            }
            return map;
        }
        if (c == '[') {
            final List<Object> list = new ArrayList<>();
            p[0]++;
            if (!consume(s, p, ']')) {
                do {
                    list.add(parseValue(s, p));
                } while (consume(s, p, ','));
                expect(s, p, ']');
            }
            return list;
        }
        if (c == '"') {
            final StringBuilder text = new StringBuilder();
            // Scanning stops at the first unescaped quote. An unterminated string runs past the
            // end and throws StringIndexOutOfBoundsException, which mapJsonToResponseMessage turns
            // into an IOException.
            for (p[0]++; s.charAt(p[0]) != '"'; p[0]++) {
                char ch = s.charAt(p[0]);
                if (ch == '\\') {
                    ch = s.charAt(++p[0]);
                    switch (ch) {
                        case 'n': ch = '\n'; break;
                        case 't': ch = '\t'; break;
                        case 'r': ch = '\r'; break;
                        case 'b': ch = '\b'; break;
                        case 'f': ch = '\f'; break;
                        case 'u': ch = (char) Integer.parseInt(s.substring(p[0] + 1, p[0] + 5), 16); p[0] += 4; break;
                        // Any other escaped character stands for itself, which covers \", \\ and
                        // \/.
                        default: break;
                    }
                }
                text.append(ch);
            }
            p[0]++;
            return text.toString();
        }
        // Literals match by prefix, so "nullx" yields null and the leftover "x" fails at the next
        // separator or end-of-input check.
        for (final String literal : new String[] { "true", "false", "null" }) {
            if (s.startsWith(literal, p[0])) {
                p[0] += literal.length();
                return literal.equals("null") ? null : Boolean.valueOf(literal);
            }
        }
        final int start = p[0];
        // The scan takes any run of sign, digit, dot and exponent characters; Long.valueOf or
        // Double.valueOf then decides whether the run is valid.
        while (p[0] < s.length() && "+-0123456789.eE".indexOf(s.charAt(p[0])) >= 0) {
            p[0]++;
        }
        final String number = s.substring(start, p[0]);
        if (number.isEmpty()) {
            throw new IllegalArgumentException("unexpected '" + c + "' at " + start);
        }
        // "42" becomes a Long, while "4.2e1" and "+5" become the Doubles 42.0 and 5.0. An integer
        // beyond the long range, or a run like "1-2", throws NumberFormatException.
        return number.matches("-?\\d+") ? (Object) Long.valueOf(number) : (Object) Double.valueOf(number);
    }

    private static void skipSpace(final String s, final int[] p) {
        while (p[0] < s.length() && Character.isWhitespace(s.charAt(p[0]))) {
            p[0]++;
        }
    }

    /**
     * Skips whitespace, then advances past c only if it comes next; it returns whether c was
     * present.
     */
    private static boolean consume(final String s, final int[] p, final char c) {
        skipSpace(s, p);
        if (p[0] < s.length() && s.charAt(p[0]) == c) {
            p[0]++;
            return true;
        }
        return false;
    }

    private static void expect(final String s, final int[] p, final char c) {
        if (!consume(s, p, c)) {
            throw new IllegalArgumentException("'" + c + "' expected at " + p[0]);
        }
    }

    /** Maps, collections, int[] rows, strings, numbers, booleans and null. */
    public static String toJson(final Object value) {
        final StringBuilder out = new StringBuilder();
        appendJson(out, value);
        return out.toString();
    }

    /**
     * Numbers and booleans are written with their toString, and null is written as null. Map keys
     * go through String.valueOf and are quoted, so a key of 1 becomes "1". Other objects are
     * quoted after escaping.
     */
    public static void appendJson(final StringBuilder out, final Object value) {
        if (value == null || value instanceof Number || value instanceof Boolean) {
            out.append(value);
        } else if (value instanceof Map) {
            out.append('{');
            String separator = "";
            for (final Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                out.append(separator);
                appendJson(out, String.valueOf(entry.getKey()));
                out.append(':');
                appendJson(out, entry.getValue());
                separator = ",";
            }
            out.append('}');
        } else if (value instanceof Collection || value instanceof Object[] || value instanceof int[]) {
            // Collections, Object arrays and int arrays are first copied into one list so a single
            // loop writes all three shapes.
            final List<Object> items = new ArrayList<>();
            if (value instanceof Collection) {
                items.addAll((Collection<?>) value);
            } else if (value instanceof Object[]) {
                for (final Object item : (Object[]) value) items.add(item);
            } else {
                for (final int item : (int[]) value) items.add(item);
            }
            out.append('[');
            for (int i = 0; i < items.size(); i++) {
                // Writes the separator before every item except the first, giving [1,2,3] with no
                // trailing comma.
                appendJson(out.append(i == 0 ? "" : ","), items.get(i));
            }
            out.append(']');
        } else {
            final String text = value.toString();
            out.append('"');
            for (int i = 0; i < text.length(); i++) {
                final char c = text.charAt(i);
                if (c == '"' || c == '\\') {
                    out.append('\\').append(c);
                } else if (c < 0x20) {
                    out.append(String.format("\\u%04x", (int) c));
                } else {
                    out.append(c);
                }
            }
            out.append('"');
        }
    }
}
