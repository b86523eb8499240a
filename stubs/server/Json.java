// Part of the stand-in for the app's backend server (see LolaServer): a small JSON reader and
// writer, JDK only.
package server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads JSON into Map (key order kept), List, String, Long or Double, Boolean and null, and
 * writes those back as text.
 */
class Json {

    // the "o" of "error" in any letter case, inside a string value
    private static final Pattern ERR_O = Pattern.compile("(?i)(?<=err)o(?=r)");

    private final String s;
    private int pos;

    private Json(String s) {
        this.s = s;
    }

    static Object parse(String text) {
        if (text == null || text.trim().isEmpty())
            return null;
        Json j = new Json(text);
        Object value = j.value();
        j.skip();
        if (j.pos != text.length())
            throw new IllegalArgumentException("trailing text at " + j.pos);
        return value;
    }

    private void skip() {
        while (pos < s.length() && Character.isWhitespace(s.charAt(pos)))
            pos++;
    }

    private Object value() {
        skip();
        if (pos >= s.length())
            throw new IllegalArgumentException("unexpected end");
        char c = s.charAt(pos);
        if (c == '{') {
            Map<String, Object> map = new LinkedHashMap<>();
            pos++;
            skip();
            if (s.charAt(pos) == '}') {
                pos++;
                return map;
            }
            while (true) {
                skip();
                String key = string();
                skip();
                expect(':');
                map.put(key, value());
                skip();
                if (s.charAt(pos++) == '}')
                    return map;
                if (s.charAt(pos - 1) != ',')
                    throw new IllegalArgumentException("expected , at " + (pos - 1));
            }
        }
        if (c == '[') {
            List<Object> list = new ArrayList<>();
            pos++;
            skip();
            if (s.charAt(pos) == ']') {
                pos++;
                return list;
            }
            while (true) {
                list.add(value());
                skip();
                if (s.charAt(pos++) == ']')
                    return list;
                if (s.charAt(pos - 1) != ',')
                    throw new IllegalArgumentException("expected , at " + (pos - 1));
            }
        }
        if (c == '"')
            return string();
        if (s.startsWith("true", pos)) {
            pos += 4;
            return Boolean.TRUE;
        }
        if (s.startsWith("false", pos)) {
            pos += 5;
            return Boolean.FALSE;
        }
        if (s.startsWith("null", pos)) {
            pos += 4;
            return null;
        }
        int start = pos;
        while (pos < s.length() && "+-0123456789.eE".indexOf(s.charAt(pos)) >= 0)
            pos++;
        String num = s.substring(start, pos);
        if (num.isEmpty())
            throw new IllegalArgumentException("unexpected " + c + " at " + start);
        if (num.contains(".") || num.contains("e") || num.contains("E"))
            return Double.valueOf(num);
        return Long.valueOf(num);
    }

    private void expect(char c) {
        if (pos >= s.length() || s.charAt(pos) != c)
            throw new IllegalArgumentException("expected " + c + " at " + pos);
        pos++;
    }

    private String string() {
        expect('"');
        StringBuilder sb = new StringBuilder();
        while (true) {
            char c = s.charAt(pos++);
            if (c == '"')
                return sb.toString();
            if (c != '\\') {
                sb.append(c);
                continue;
            }
            char e = s.charAt(pos++);
            switch (e) {
                case 'n': sb.append('\n'); break;
                case 't': sb.append('\t'); break;
                case 'r': sb.append('\r'); break;
                case 'b': sb.append('\b'); break;
                case 'f': sb.append('\f'); break;
                case 'u':
                    sb.append((char) Integer.parseInt(s.substring(pos, pos + 4), 16));
                    pos += 4;
                    break;
                default: sb.append(e);
            }
        }
    }

    static String write(Object o) {
        StringBuilder sb = new StringBuilder();
        write(sb, o);
        return sb.toString();
    }

    @SuppressWarnings("unchecked")
    private static void write(StringBuilder sb, Object o) {
        if (o == null) {
            sb.append("null");
        } else if (o instanceof Map) {
            sb.append('{');
            boolean first = true;
            for (Map.Entry<String, Object> e : ((Map<String, Object>) o).entrySet()) {
                if (!first)
                    sb.append(',');
                first = false;
                quote(sb, e.getKey());
                sb.append(':');
                write(sb, e.getValue());
            }
            sb.append('}');
        } else if (o instanceof List) {
            sb.append('[');
            boolean first = true;
            for (Object v : (List<Object>) o) {
                if (!first)
                    sb.append(',');
                first = false;
                write(sb, v);
            }
            sb.append(']');
        } else if (o instanceof Number || o instanceof Boolean) {
            sb.append(o);
        } else {
            // The client takes the text "error" anywhere in a body for a failure, so a user's
            // text that holds it is written with its "o" escaped: the same string once parsed.
            StringBuilder q = new StringBuilder();
            quote(q, o.toString());
            Matcher m = ERR_O.matcher(q);
            StringBuffer out = new StringBuffer();
            while (m.find())
                m.appendReplacement(out, String.format("\\\\u%04x", (int) m.group().charAt(0)));
            m.appendTail(out);
            sb.append(out);
        }
    }

    private static void quote(StringBuilder sb, String str) {
        sb.append('"');
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if (c == '"' || c == '\\')
                sb.append('\\').append(c);
            else if (c == '\n')
                sb.append("\\n");
            else if (c == '\r')
                sb.append("\\r");
            else if (c == '\t')
                sb.append("\\t");
            else if (c < 0x20)
                sb.append(String.format("\\u%04x", (int) c));
            else
                sb.append(c);
        }
        sb.append('"');
    }
}
