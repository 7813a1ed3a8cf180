/* Stand-in for the host's API: FilterImplementor, written from the component's callers. */
package intradoc.shared;

import intradoc.common.ExecutionContext;
import intradoc.common.ServiceException;
import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.data.Workspace;

public interface FilterImplementor
{
    int CONTINUE = 0;
    int FINISHED = 1;
    int ABORT = -1;

    int doFilter(Workspace ws, DataBinder binder, ExecutionContext cxt) throws DataException, ServiceException;
}
