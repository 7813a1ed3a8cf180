/* Stand-in for the host's API: ExecutionContextAdaptor, written from the component's callers. */
package intradoc.common;

import java.util.HashMap;
import java.util.Map;

public class ExecutionContextAdaptor implements ExecutionContext
{
    protected Map<String, Object> m_cachedData = new HashMap<>();
    protected ExecutionContext m_parentContext;

    public void setParentContext(ExecutionContext parent)
    {
        m_parentContext = parent;
    }

    public Object getCachedObject(String name)
    {
        Object o = m_cachedData.get(name);
        return o == null && m_parentContext != null ? m_parentContext.getCachedObject(name) : o;
    }

    public void setCachedObject(String name, Object value)
    {
        if (value == null)
        {
            m_cachedData.remove(name);
        }
        else
        {
            m_cachedData.put(name, value);
        }
    }
}
