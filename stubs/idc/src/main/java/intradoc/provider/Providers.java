/* Stand-in for the host's API: Providers, written from the component's callers. */
package intradoc.provider;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Providers
{
    protected static Map<String, Provider> s_providers = new ConcurrentHashMap<>();

    public static void addProvider(String name, Provider provider)
    {
        s_providers.put(name.toLowerCase(), provider);
    }

    public static Provider getProvider(String name)
    {
        return s_providers.get(name.toLowerCase());
    }
}
