/* Stand-in for the host's credential store API: CredentialFactory, written from the component's callers. */
package oracle.security.jps.service.credstore;

public class CredentialFactory
{
    public static PasswordCredential newPasswordCredential(String name, char[] password)
    {
        return new PasswordCredential(name, password);
    }
}
