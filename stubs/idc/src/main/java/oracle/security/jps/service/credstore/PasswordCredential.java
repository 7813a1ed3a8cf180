/* Stand-in for the host's credential store API: PasswordCredential, written from the component's callers. */
package oracle.security.jps.service.credstore;

public class PasswordCredential implements Credential
{
    protected final String m_name;
    protected final char[] m_password;

    public PasswordCredential(String name, char[] password)
    {
        m_name = name;
        m_password = password.clone();
    }

    public String getName()
    {
        return m_name;
    }

    public char[] getPassword()
    {
        return m_password.clone();
    }
}
