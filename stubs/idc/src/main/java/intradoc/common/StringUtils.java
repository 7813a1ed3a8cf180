/* Stand-in for the host's API: StringUtils, written from the component's callers. */
package intradoc.common;

import java.util.List;
import java.util.Vector;

public class StringUtils
{
    public static boolean convertToBool(String s, boolean def)
    {
        if (s == null)
        {
            return def;
        }
        s = s.trim().toLowerCase();
        if (s.equals("1") || s.equals("true") || s.equals("yes") || s.equals("t") || s.equals("y"))
        {
            return true;
        }
        if (s.equals("0") || s.equals("false") || s.equals("no") || s.equals("f") || s.equals("n"))
        {
            return false;
        }
        return def;
    }

    public static boolean isNullOrEmpty(String s)
    {
        return s == null || s.isEmpty();
    }

    public static Vector<String> parseArray(String s, char sep, char esc)
    {
        Vector<String> v = new Vector<>();
        if (s != null)
        {
            appendListFromSequence(v, s, 0, s.length(), sep, esc, 0);
        }
        return v;
    }

    public static Vector<String> parseArrayEx(String s, char sep, char esc, boolean trim)
    {
        Vector<String> v = parseArray(s, sep, esc);
        if (trim)
        {
            v.replaceAll(String::trim);
        }
        return v;
    }

    /** Splits s[start,start+len) at sep; esc before sep (or a doubled sep when esc == sep) keeps it. */
    public static void appendListFromSequence(List list, String s, int start, int len, char sep, char esc, int flags)
    {
        StringBuilder cur = new StringBuilder();
        int end = start + len;
        for (int i = start; i < end; i++)
        {
            char c = s.charAt(i);
            if (c == esc && i + 1 < end && s.charAt(i + 1) == sep)
            {
                cur.append(sep);
                i++;
            }
            else if (c == sep)
            {
                list.add(cur.toString());
                cur.setLength(0);
            }
            else
            {
                cur.append(c);
            }
        }
        if (cur.length() > 0 || len > 0)
        {
            list.add(cur.toString());
        }
    }

    /** Joins with sep, escaping sep inside values with esc. */
    public static String createString(List list, char sep, char esc)
    {
        StringBuilder sb = new StringBuilder();
        for (Object o : list)
        {
            sb.append(sb.length() > 0 ? String.valueOf(sep) : "").append(String.valueOf(o).replace("" + sep, "" + esc + sep));
        }
        return sb.toString();
    }

    /** Splits like parseArray; flag 0x20 trims the items. */
    public static List<String> makeListFromSequence(String s, char sep, char esc, int flags)
    {
        Vector<String> v = parseArray(s, sep, esc);
        if ((flags & 0x20) != 0)
        {
            v.replaceAll(String::trim);
        }
        return v;
    }

    /** Replaces each char by the second entry of the first row whose first entry is that char. */
    public static IdcStringBuilder escapeCharArray(char[] chars, String[][] map)
    {
        IdcStringBuilder b = new IdcStringBuilder();
        for (char c : chars)
        {
            String r = String.valueOf(c);
            for (String[] row : map)
            {
                if (row[0].equals(String.valueOf(c)))
                {
                    r = row[1];
                    break;
                }
            }
            b.append(r);
        }
        return b;
    }

    public static String createStringSimple(List list)
    {
        StringBuilder sb = new StringBuilder();
        if (list != null)
        {
            for (Object o : list)
            {
                sb.append(sb.length() > 0 ? "," : "").append(o);
            }
        }
        return sb.toString();
    }

    /** Wildcard match ('*' and '?'); the last flag asks for a case-insensitive match. */
    public static boolean matchEx(String value, String pattern, boolean isRegex, boolean ignoreCase)
    {
        if (value == null || pattern == null)
        {
            return false;
        }
        StringBuilder re = new StringBuilder();
        for (char c : pattern.toCharArray())
        {
            re.append(c == '*' ? ".*" : c == '?' ? "." : java.util.regex.Pattern.quote(String.valueOf(c)));
        }
        int f = ignoreCase ? java.util.regex.Pattern.CASE_INSENSITIVE : 0;
        return java.util.regex.Pattern.compile(re.toString(), f).matcher(value).matches();
    }
}
