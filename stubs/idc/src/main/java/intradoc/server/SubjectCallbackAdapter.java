/* Stand-in for the host's API: SubjectCallbackAdapter, written from the component's callers. */
package intradoc.server;

import intradoc.common.ExecutionContext;
import intradoc.common.ServiceException;
import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.data.Workspace;

public class SubjectCallbackAdapter implements SubjectCallback
{
    protected Workspace m_workspace;

    public void setWorkspace(Workspace ws)
    {
        m_workspace = ws;
    }

    public void refresh(String subject) throws DataException, ServiceException
    {
    }

    public void loadBinder(String subject, DataBinder binder, ExecutionContext cxt)
    {
    }
}
