/* Stand-in for the host's API: PluginFilters, written from the component's callers. */
package intradoc.shared;

import intradoc.common.ExecutionContext;
import intradoc.common.ExecutionContextAdaptor;
import intradoc.common.ServiceException;
import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.data.Workspace;
import java.util.ArrayList;
import java.util.List;

public class PluginFilters
{
    public static final int CONTINUE = FilterImplementor.CONTINUE;
    public static final int FINISHED = FilterImplementor.FINISHED;
    public static final int ABORT = FilterImplementor.ABORT;

    /** Rows of {event, class name, parameter}, in registration order. */
    protected static List<String[]> s_filters = new ArrayList<>();

    public static synchronized void registerFilter(String event, String className, String parameter)
    {
        s_filters.add(new String[] {event, className, parameter});
    }

    /** Runs a new instance of each filter registered for the event; stops at the first result other than CONTINUE. */
    public static int filter(String event, Workspace ws, DataBinder binder, ExecutionContext cxt)
        throws DataException, ServiceException
    {
        List<String[]> filters;
        synchronized (PluginFilters.class)
        {
            filters = new ArrayList<>(s_filters);
        }
        if (cxt == null)
        {
            cxt = new ExecutionContextAdaptor();
        }
        for (String[] f : filters)
        {
            if (!f[0].equals(event))
            {
                continue;
            }
            FilterImplementor impl;
            try
            {
                impl = (FilterImplementor) Class.forName(f[1]).getDeclaredConstructor().newInstance();
            }
            catch (ReflectiveOperationException e)
            {
                throw new ServiceException("!csFilterClassLoadError," + f[1], e);
            }
            Object prior = cxt.getCachedObject("filterParameter");
            cxt.setCachedObject("filterParameter", f[2]);
            int rc = impl.doFilter(ws, binder, cxt);
            cxt.setCachedObject("filterParameter", prior);
            if (rc != CONTINUE)
            {
                return rc;
            }
        }
        return CONTINUE;
    }
}
