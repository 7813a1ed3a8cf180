/* Stand-in for the host's credential store API: Credential, written from the component's callers. */
package oracle.security.jps.service.credstore;

public interface Credential
{
}
