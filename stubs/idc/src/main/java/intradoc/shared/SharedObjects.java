/* Stand-in for the host's API: SharedObjects, written from the component's callers. */
package intradoc.shared;

import intradoc.common.NumberUtils;
import intradoc.common.StringUtils;
import intradoc.data.DataResultSet;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

public class SharedObjects
{
    protected static Properties s_environment = new Properties();
    protected static Map<String, DataResultSet> s_tables = new ConcurrentHashMap<>();
    protected static Map<String, Vector<String>> s_optLists = new ConcurrentHashMap<>();

    public static String getEnvironmentValue(String key)
    {
        return s_environment.getProperty(key);
    }

    public static void putEnvironmentValue(String key, String value)
    {
        if (value == null)
        {
            s_environment.remove(key);
        }
        else
        {
            s_environment.put(key, value);
        }
    }

    public static boolean getEnvValueAsBoolean(String key, boolean def)
    {
        return StringUtils.convertToBool(getEnvironmentValue(key), def);
    }

    public static int getEnvironmentInt(String key, int def)
    {
        return NumberUtils.parseInteger(getEnvironmentValue(key), def);
    }

    public static DataResultSet getTable(String name)
    {
        return s_tables.get(name);
    }

    public static void putTable(String name, DataResultSet table)
    {
        s_tables.put(name, table);
    }

    public static Vector<String> getOptList(String name)
    {
        return s_optLists.get(name);
    }

    public static void putOptList(String name, Vector<String> list)
    {
        s_optLists.put(name, list);
    }
}
