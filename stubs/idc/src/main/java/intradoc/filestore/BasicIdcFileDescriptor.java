/* Stand-in for the host's API: BasicIdcFileDescriptor, written from the component's callers. */
package intradoc.filestore;

import java.util.Properties;

public class BasicIdcFileDescriptor implements IdcFileDescriptor
{
    protected Properties m_props = new Properties();
    protected Properties m_cache = new Properties();

    public String getProperty(String key)
    {
        return m_props.getProperty(key);
    }

    public void put(String key, String value)
    {
        if (value != null)
        {
            m_props.put(key, value);
        }
    }

    public String getCacheProperty(String key)
    {
        return m_cache.getProperty(key);
    }
}
