/* Stand-in for the host's API: IdcDateFormat, written from the component's callers. */
package intradoc.common;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class IdcDateFormat
{
    protected String m_pattern;

    public IdcDateFormat(String pattern)
    {
        m_pattern = pattern;
    }

    /** Parses with the pattern; also accepts ODBC "{ts '...'}" and "yyyy-MM-dd[ HH:mm:ss[.SSS]]". */
    public Date parseDate(String text) throws ParseException
    {
        if (text == null)
        {
            throw new ParseException("null date", 0);
        }
        String s = text.trim();
        for (String p : new String[] {m_pattern, "yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"})
        {
            ParsePosition pos = new ParsePosition(0);
            Date d = new SimpleDateFormat(p).parse(s, pos);
            if (d != null && pos.getIndex() == s.length())
            {
                return d;
            }
            s = s.replaceFirst("^\\{(ts|d) '(.*)'\\}$", "$2");
        }
        throw new ParseException("Unparseable date: " + text, 0);
    }

    public String format(Date d)
    {
        return new SimpleDateFormat(m_pattern).format(d);
    }

    public String format(Date d, TimeZone tz, int flags)
    {
        SimpleDateFormat f = new SimpleDateFormat(m_pattern);
        f.setTimeZone(tz);
        return f.format(d);
    }
}
