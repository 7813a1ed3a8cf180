/* Stand-in for the host's API: LocaleResources, written from the component's callers. */
package intradoc.common;

import java.text.ParseException;
import java.util.Date;
import java.util.TimeZone;

public class LocaleResources
{
    public static IdcDateFormat m_odbcFormat = new IdcDateFormat("'{ts '''yyyy-MM-dd HH:mm:ss.SSS'''}'");
    public static IdcDateFormat m_bulkloadFormat = new IdcDateFormat("yyyy-MM-dd HH:mm:ss");
    public static IdcDateFormat m_systemDateFormat = new IdcDateFormat("M/d/yy h:mm a");

    public static TimeZone getSystemTimeZone()
    {
        return TimeZone.getDefault();
    }

    public static String localizeDate(Date d, ExecutionContext cxt)
    {
        return m_systemDateFormat.format(d);
    }

    /** Parses a user-entered date with the cached "UserDateFormat" (else the system format). */
    public static Date parseDateDataEntry(String text, ExecutionContext cxt, String location) throws ServiceException
    {
        Object f = cxt == null ? null : cxt.getCachedObject("UserDateFormat");
        IdcDateFormat fmt = f instanceof IdcDateFormat ? (IdcDateFormat) f : m_systemDateFormat;
        try
        {
            return fmt.parseDate(text);
        }
        catch (ParseException e)
        {
            try
            {
                return m_odbcFormat.parseDate(text);
            }
            catch (ParseException e2)
            {
                throw new ServiceException(LocaleUtils.encodeMessage("csDateParseError", null, text, location));
            }
        }
    }

    /**
     * Returns the encoded text as is, while the host's method looks up the message keys and
     * renders them in the context's language.
     */
    public static String localizeMessage(String msg, ExecutionContext cxt)
    {
        return msg;
    }
}
