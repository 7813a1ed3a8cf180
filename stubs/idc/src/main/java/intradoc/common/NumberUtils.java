/* Stand-in for the host's API: NumberUtils, written from the component's callers. */
package intradoc.common;

import java.math.BigInteger;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

public class NumberUtils
{
    public static boolean isInteger(String s)
    {
        if (s == null || s.trim().isEmpty())
        {
            return false;
        }
        try
        {
            Long.parseLong(s.trim());
            return true;
        }
        catch (NumberFormatException e)
        {
            return false;
        }
    }

    /** Re-renders a number written for one locale in another; unparsable text is returned as is. */
    public static String formatNumber(String value, Locale from, Locale to)
    {
        try
        {
            Number n = NumberFormat.getInstance(from).parse(value.trim());
            NumberFormat f = NumberFormat.getInstance(to);
            f.setGroupingUsed(false);
            f.setMaximumFractionDigits(340);
            return f.format(n);
        }
        catch (ParseException e)
        {
            return value;
        }
    }

    public static int parseInteger(String s, int def)
    {
        try
        {
            return s == null ? def : Integer.parseInt(s.trim());
        }
        catch (NumberFormatException e)
        {
            return def;
        }
    }

    public static long parseLong(String s, long def)
    {
        try
        {
            return s == null ? def : Long.parseLong(s.trim());
        }
        catch (NumberFormatException e)
        {
            return def;
        }
    }

    public static BigInteger parseBigInteger(String s, BigInteger def)
    {
        try
        {
            return s == null ? def : new BigInteger(s.trim());
        }
        catch (NumberFormatException e)
        {
            return def;
        }
    }

    public static BigInteger parseBigInteger(String s, long def)
    {
        return parseBigInteger(s, BigInteger.valueOf(def));
    }
}
