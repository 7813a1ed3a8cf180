/* Stand-in for the host's API: Report, written from the component's callers. */
package intradoc.common;

import java.util.Arrays;

public class Report
{
    public static boolean m_verbose = false;

    /**
     * Sections are enabled here only by the TraceSectionsList system property or environment
     * variable, not by the host's trace configuration.
     */
    public static boolean isSectionActive(String section)
    {
        String list = System.getProperty("TraceSectionsList", System.getenv("TraceSectionsList"));
        return list != null && section != null && Arrays.asList(list.split("[, ]+")).contains(section);
    }

    protected static void print(String level, String section, String msg, Throwable t)
    {
        System.err.println(level + " " + (section == null ? "" : section) + ": " + msg);
        if (t != null)
        {
            t.printStackTrace();
        }
    }

    public static void trace(String section, String msg, Throwable t)
    {
        if (isSectionActive(section))
        {
            print("trace", section, msg, t);
        }
    }

    public static void debug(String section, String msg, Throwable t)
    {
        trace(section, msg, t);
    }

    public static void info(String section, String msg, Throwable t)
    {
        trace(section, msg, t);
    }

    public static void warning(String section, String msg, Throwable t)
    {
        print("warning", section, msg, t);
    }

    public static void error(String section, String msg, Throwable t)
    {
        print("error", section, msg, t);
    }
}
