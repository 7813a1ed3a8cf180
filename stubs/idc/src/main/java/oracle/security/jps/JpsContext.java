/* Stand-in for the host's credential store API: JpsContext, written from the component's callers. */
package oracle.security.jps;

import oracle.security.jps.service.credstore.CredentialStore;

public class JpsContext
{
    protected final CredentialStore m_credentialStore = new CredentialStore();

    public Object getServiceInstance(Class<?> serviceClass)
    {
        return serviceClass == CredentialStore.class ? m_credentialStore : null;
    }
}
