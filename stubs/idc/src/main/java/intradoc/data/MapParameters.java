/* Stand-in for the host's API: MapParameters, written from the component's callers. */
package intradoc.data;

import java.util.Map;

public class MapParameters implements Parameters
{
    public Map m_map;

    public MapParameters(Map map)
    {
        m_map = map;
    }

    public String get(String name)
    {
        Object o = m_map.get(name);
        return o == null ? null : o.toString();
    }

    public void setObject(String name, Object value)
    {
        m_map.put(name, value);
    }
}
