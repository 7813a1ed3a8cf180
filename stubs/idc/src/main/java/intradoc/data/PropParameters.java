/* Stand-in for the host's API: PropParameters, written from the component's callers. */
package intradoc.data;

import java.util.Properties;

public class PropParameters implements Parameters
{
    public Properties m_properties;

    public PropParameters(Properties props)
    {
        m_properties = props;
    }

    public String get(String name)
    {
        return m_properties.getProperty(name);
    }
}
