/* Stand-in for the host's API: IdcSystemLoader, written from the component's callers. */
package intradoc.server;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class IdcSystemLoader
{
    public static ExtendedLoader m_extendedLoader = new ExtendedLoader();

    /** Keeps the DB config values (section, name, version) in memory. */
    public static class ExtendedLoader
    {
        protected Map<String, String> m_values = new ConcurrentHashMap<>();

        public String getDBConfigValue(String section, String name, String version)
        {
            return m_values.get(section + "/" + name + "/" + version);
        }

        public void setDBConfigValue(String section, String name, String version, String value)
        {
            m_values.put(section + "/" + name + "/" + version, value);
        }
    }
}
