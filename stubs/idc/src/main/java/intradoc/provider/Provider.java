/* Stand-in for the host's API: Provider, written from the component's callers. */
package intradoc.provider;

public class Provider
{
    protected Object m_provider;

    public Provider(Object provider)
    {
        m_provider = provider;
    }

    public boolean checkState(String key, boolean def)
    {
        return "IsStarted".equals(key) || def;
    }

    public Object getProvider()
    {
        return m_provider;
    }
}
