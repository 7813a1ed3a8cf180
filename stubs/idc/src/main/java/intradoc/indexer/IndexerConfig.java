/* Stand-in for the host's API: IndexerConfig, written from the component's callers. */
package intradoc.indexer;

import intradoc.data.DataResultSet;
import intradoc.shared.SharedObjects;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public class IndexerConfig
{
    protected Properties m_values = new Properties();
    protected Map<String, DataResultSet> m_tables = new ConcurrentHashMap<>();

    public String getValue(String key)
    {
        String v = m_values.getProperty(key);
        return v != null ? v : SharedObjects.getEnvironmentValue(key);
    }

    public void setValue(String key, String value)
    {
        m_values.put(key, value);
    }

    public void putTable(String name, DataResultSet table)
    {
        m_tables.put(name, table);
    }

    /** The config's own table, else the shared table of that name. */
    public DataResultSet getTable(String name)
    {
        DataResultSet drs = m_tables.get(name);
        return drs != null ? drs : SharedObjects.getTable(name);
    }

    /** The engine's table: looked up as "engine_name", then as "name". */
    public DataResultSet getTable(String engine, String name)
    {
        DataResultSet drs = getTable(engine + "_" + name);
        return drs != null ? drs : getTable(name);
    }
}
