/* Stand-in for the host's API: UserData, written from the component's callers. */
package intradoc.shared;

public class UserData
{
    public String m_name;

    public UserData(String name)
    {
        m_name = name;
    }
}
