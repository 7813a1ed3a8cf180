/* Stand-in for the host's API: ServiceData, written from the component's callers. */
package intradoc.server;

public class ServiceData
{
    public String m_name;
    public String m_htmlPage;
    public int m_accessLevel;
}
