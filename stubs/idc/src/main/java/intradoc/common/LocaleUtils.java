/* Stand-in for the host's API: LocaleUtils, written from the component's callers. */
package intradoc.common;

import java.util.Locale;

public class LocaleUtils
{
    /**
     * Always Locale.US here; the host derives the locale from the context's user settings.
     */
    public static Locale constructJavaLocaleFromContext(ExecutionContext cxt)
    {
        return Locale.US;
    }

    public static String encodeMessage(String key, String priorMsg, Object... args)
    {
        StringBuilder sb = new StringBuilder();
        if (key != null)
        {
            sb.append(key.startsWith("!") ? "" : "!").append(key);
            if (args != null)
            {
                for (Object a : args)
                {
                    sb.append(',').append(a == null ? "" : String.valueOf(a).replace(",", "\\,"));
                }
            }
        }
        if (priorMsg != null && !priorMsg.isEmpty())
        {
            sb.append(priorMsg.startsWith("!") ? "" : " ").append(priorMsg);
        }
        return sb.toString();
    }
}
