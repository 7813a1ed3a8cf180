/* Stand-in for the host's API: Providers, written from the component's callers. */
package intradoc.provider;

public class Providers
{
    /** The stand-in configures no providers (such as external databases), so none is found. */
    public static Provider getProvider(String name)
    {
        return null;
    }
}
