/* Stand-in for the host's credential store API: an in-memory CredentialStore, written from the component's callers. */
package oracle.security.jps.service.credstore;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import oracle.security.jps.JpsException;

public class CredentialStore
{
    protected final Map<String, Credential> m_credentials = new ConcurrentHashMap<>();

    protected static String id(String map, String key)
    {
        return map + "\u0000" + key;
    }

    public Credential getCredential(String map, String key) throws JpsException
    {
        return m_credentials.get(id(map, key));
    }

    public boolean containsCredential(String map, String key) throws JpsException
    {
        return m_credentials.containsKey(id(map, key));
    }

    public void setCredential(String map, String key, Credential cred) throws JpsException
    {
        if (m_credentials.putIfAbsent(id(map, key), cred) != null)
        {
            throw new JpsException("Credential already exists: " + map + "/" + key);
        }
    }

    public void deleteCredential(String map, String key) throws JpsException
    {
        m_credentials.remove(id(map, key));
    }
}
