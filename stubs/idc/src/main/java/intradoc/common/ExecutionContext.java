/* Stand-in for the host's API: ExecutionContext, written from the component's callers. */
package intradoc.common;

public interface ExecutionContext
{
    Object getCachedObject(String name);

    void setCachedObject(String name, Object value);
}
