/* Stand-in for the host's API: SystemUtils, written from the component's callers. */
package intradoc.common;

public class SystemUtils
{
    public static boolean m_isDevelopmentEnvironment = false;
    public static boolean m_isServerStopped = false;
    public static boolean m_verbose = false;

    public static void dumpException(String section, Throwable t)
    {
        Report.error(section, t.getMessage(), t);
    }

    public static void sleep(long millis)
    {
        try
        {
            Thread.sleep(millis);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
    }
}
