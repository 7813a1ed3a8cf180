/* Stand-in for the host's API: SubjectCallback, written from the component's callers. */
package intradoc.server;

import intradoc.common.ExecutionContext;
import intradoc.common.ServiceException;
import intradoc.data.DataBinder;
import intradoc.data.DataException;

public interface SubjectCallback
{
    void refresh(String subject) throws DataException, ServiceException;

    void loadBinder(String subject, DataBinder binder, ExecutionContext cxt);
}
