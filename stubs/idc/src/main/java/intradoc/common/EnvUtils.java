/* Stand-in for the host's API: EnvUtils, written from the component's callers. */
package intradoc.common;

public class EnvUtils
{
    public static boolean isHostedInAppServer()
    {
        return false;
    }

    public static String getOSFamily()
    {
        return System.getProperty("os.name", "").toLowerCase().startsWith("windows") ? "windows" : "unix";
    }
}
