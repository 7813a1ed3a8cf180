/* Stand-in for the host's API: JsonUtils, written from the component's callers. */
package intradoc.json;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class JsonUtils
{
    /** Parses the JSON text in chars[pos[0], len); pos[0] is left after the value. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> createObject(char[] chars, int[] pos, int len) throws IOException
    {
        Object o = parse(chars, pos, len);
        if (o != null && !(o instanceof Map))
        {
            throw new IOException("JSON text is not an object");
        }
        return (Map<String, Object>) o;
    }

    protected static int skip(char[] c, int[] pos, int len) throws IOException
    {
        while (pos[0] < len && Character.isWhitespace(c[pos[0]]))
        {
            pos[0]++;
        }
        if (pos[0] >= len)
        {
            throw new IOException("Unexpected end of JSON text");
        }
        return c[pos[0]];
    }

    protected static void expect(char[] c, int[] pos, int len, char ch) throws IOException
    {
        if (skip(c, pos, len) != ch)
        {
            throw new IOException("Expected '" + ch + "' at " + pos[0]);
        }
        pos[0]++;
    }

    public static Object parse(char[] c, int[] pos, int len) throws IOException
    {
        int ch = skip(c, pos, len);
        if (ch == '{')
        {
            pos[0]++;
            Map<String, Object> map = new LinkedHashMap<>();
            if (skip(c, pos, len) == '}')
            {
                pos[0]++;
                return map;
            }
            while (true)
            {
                skip(c, pos, len);
                String key = parseString(c, pos, len);
                expect(c, pos, len, ':');
                map.put(key, parse(c, pos, len));
                if (skip(c, pos, len) == ',')
                {
                    pos[0]++;
                    continue;
                }
                expect(c, pos, len, '}');
                return map;
            }
        }
        if (ch == '[')
        {
            pos[0]++;
            List<Object> list = new ArrayList<>();
            if (skip(c, pos, len) == ']')
            {
                pos[0]++;
                return list;
            }
            while (true)
            {
                list.add(parse(c, pos, len));
                if (skip(c, pos, len) == ',')
                {
                    pos[0]++;
                    continue;
                }
                expect(c, pos, len, ']');
                return list;
            }
        }
        if (ch == '"')
        {
            return parseString(c, pos, len);
        }
        int start = pos[0];
        while (pos[0] < len && "{}[],:\" \t\r\n".indexOf(c[pos[0]]) < 0)
        {
            pos[0]++;
        }
        String tok = new String(c, start, pos[0] - start);
        switch (tok)
        {
            case "true":
                return Boolean.TRUE;
            case "false":
                return Boolean.FALSE;
            case "null":
                return null;
            default:
                try
                {
                    if (tok.matches("-?\\d+"))
                    {
                        long l = Long.parseLong(tok);
                        return l == (int) l ? (Number) Integer.valueOf((int) l) : (Number) Long.valueOf(l);
                    }
                    return Double.valueOf(tok);
                }
                catch (NumberFormatException e)
                {
                    throw new IOException("Bad JSON token '" + tok + "' at " + start);
                }
        }
    }

    protected static String parseString(char[] c, int[] pos, int len) throws IOException
    {
        expect(c, pos, len, '"');
        StringBuilder sb = new StringBuilder();
        while (pos[0] < len)
        {
            char ch = c[pos[0]++];
            if (ch == '"')
            {
                return sb.toString();
            }
            if (ch == '\\' && pos[0] < len)
            {
                char e = c[pos[0]++];
                switch (e)
                {
                    case 'n': sb.append('\n'); break;
                    case 't': sb.append('\t'); break;
                    case 'r': sb.append('\r'); break;
                    case 'b': sb.append('\b'); break;
                    case 'f': sb.append('\f'); break;
                    case 'u':
                        sb.append((char) Integer.parseInt(new String(c, pos[0], 4), 16));
                        pos[0] += 4;
                        break;
                    default: sb.append(e);
                }
            }
            else
            {
                sb.append(ch);
            }
        }
        throw new IOException("Unterminated JSON string");
    }

    public static String escapeCharsForJson(String s)
    {
        if (s == null)
        {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (char ch : s.toCharArray())
        {
            switch (ch)
            {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (ch < 0x20)
                    {
                        sb.append(String.format("\\u%04x", (int) ch));
                    }
                    else
                    {
                        sb.append(ch);
                    }
            }
        }
        return sb.toString();
    }

    /** Compact one-line JSON of a map (nested maps, lists, numbers, booleans, null). */
    public static String mapToJsonString(Map map)
    {
        StringBuilder sb = new StringBuilder();
        appendValue(sb, map);
        return sb.toString();
    }

    protected static void appendValue(StringBuilder sb, Object v)
    {
        if (v == null || v instanceof Number || v instanceof Boolean)
        {
            sb.append(v);
        }
        else if (v instanceof Map)
        {
            sb.append('{');
            String sep = "";
            for (Object o : ((Map) v).entrySet())
            {
                Map.Entry e = (Map.Entry) o;
                sb.append(sep).append('"').append(escapeCharsForJson(String.valueOf(e.getKey()))).append("\":");
                appendValue(sb, e.getValue());
                sep = ",";
            }
            sb.append('}');
        }
        else if (v instanceof Iterable)
        {
            sb.append('[');
            String sep = "";
            for (Object o : (Iterable) v)
            {
                sb.append(sep);
                appendValue(sb, o);
                sep = ",";
            }
            sb.append(']');
        }
        else
        {
            sb.append('"').append(escapeCharsForJson(v.toString())).append('"');
        }
    }
}
