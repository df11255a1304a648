/*
 * Minimal JSON reader and writer for BackendStandIn, which runs on a plain JDK where org.json is
 * not available. Objects read as LinkedHashMap, arrays as ArrayList, numbers as Long when they are
 * whole and fit, otherwise BigDecimal (so stored progress round-trips exactly), and null as null.
 */
package standin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Parses JSON text by recursive descent over a shared cursor (`pos`), and serializes maps, lists
 * and scalars back into compact JSON text. Unlike org.json, whose tokenizer also accepts
 * single-quoted strings and unquoted keys, this parser accepts only double-quoted strings and
 * keys. It also rejects anything but whitespace after the value. Whole numbers of up to 18 digits
 * come back as Long, and all other numbers as BigDecimal.
 */
final class Json {
    private final String text;
    private int pos;

    private Json(String text) { this.text = text; }

    /** Parses one JSON value; anything but whitespace after it is an error. */
    static Object parse(String text) {
        Json json = new Json(text);
        Object value = json.value();
        if (json.pos < text.length() && !text.substring(json.pos).isBlank()) throw json.error("trailing text");
        return value;
    }

    private IllegalArgumentException error(String what) {
        return new IllegalArgumentException("json: " + what + " at " + pos);
    }

    /** Skips whitespace and returns the next character without consuming it. */
    private char next() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) pos++;
        if (pos >= text.length()) throw error("unexpected end");
        return text.charAt(pos);
    }

    /** Consumes the next character, which must be one of the given ones, and returns it. */
    private char take(String allowed) {
        char c = next();
        if (allowed.indexOf(c) < 0) throw error("expected one of " + allowed);
        pos++;
        return c;
    }

    private Object value() {
        char c = next();
        if (c == '{' || c == '[') {
            boolean object = c == '{';
            Map<String, Object> map = new LinkedHashMap<>();
            List<Object> list = new ArrayList<>();
            pos++;
            if (next() == (object ? '}' : ']')) { pos++; return object ? map : list; }
            do {
                if (object) {
                    if (next() != '"') throw error("expected key");
                    String key = string();
                    take(":");
                    map.put(key, value());
                } else {
                    list.add(value());
                }
            } while (take(object ? ",}" : ",]") == ',');
            return object ? map : list;
        }
        if (c == '"') return string();
        for (String word : new String[]{"true", "false", "null"}) {
            if (text.startsWith(word, pos)) {
                pos += word.length();
                return word.equals("null") ? null : Boolean.valueOf(word);
            }
        }
        int start = pos;
        while (pos < text.length() && "+-0123456789.eE".indexOf(text.charAt(pos)) >= 0) pos++;
        String number = text.substring(start, pos);
        if (number.matches("-?(0|[1-9][0-9]{0,17})")) return Long.parseLong(number);
        if (!number.matches("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?")) throw error("bad value");
        return new BigDecimal(number);
    }

    private String string() {
        StringBuilder out = new StringBuilder();
        pos++;
        while (true) {
            if (pos >= text.length()) throw error("unterminated string");
            char c = text.charAt(pos++);
            if (c == '"') return out.toString();
            if (c < 0x20) throw error("control character in string");
            if (c != '\\') { out.append(c); continue; }
            char e = pos < text.length() ? text.charAt(pos++) : ' ';
            int simple = "bfnrt\"\\/".indexOf(e);
            if (simple >= 0) {
                out.append("\b\f\n\r\t\"\\/".charAt(simple));
            } else if (e == 'u' && pos + 4 <= text.length() && text.substring(pos, pos + 4).matches("[0-9a-fA-F]{4}")) {
                out.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
                pos += 4;
            } else {
                throw error("bad escape");
            }
        }
    }

    /** Writes maps, lists, strings, numbers, booleans and null; other values as strings. */
    static String write(Object value) {
        StringBuilder out = new StringBuilder();
        write(out, value);
        return out.toString();
    }

    private static void write(StringBuilder out, Object value) {
        if (value instanceof Map || value instanceof List) {
            boolean object = value instanceof Map, first = true;
            out.append(object ? '{' : '[');
            for (Object item : object ? ((Map<?, ?>) value).entrySet() : (List<?>) value) {
                if (!first) out.append(',');
                first = false;
                if (object) {
                    quote(out, String.valueOf(((Map.Entry<?, ?>) item).getKey()));
                    out.append(':');
                    item = ((Map.Entry<?, ?>) item).getValue();
                }
                write(out, item);
            }
            out.append(object ? '}' : ']');
        } else if (value == null || value instanceof Boolean || value instanceof Long || value instanceof Integer
                || value instanceof BigDecimal) {
            out.append(value);
        } else {
            quote(out, String.valueOf(value));
        }
    }

    private static void quote(StringBuilder out, String s) {
        out.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"' || c == '\\') out.append('\\').append(c);
            else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
            else out.append(c);
        }
        out.append('"');
    }
}
