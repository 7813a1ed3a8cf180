/* Stand-in for the host's API: ServiceHandler, written from the component's callers. */
package intradoc.server;

import intradoc.data.DataBinder;
import intradoc.data.Workspace;

public class ServiceHandler
{
    protected Service m_service;
    protected DataBinder m_binder;
    protected Workspace m_workspace;

    public void init(Service service)
    {
        m_service = service;
        m_binder = service.getBinder();
        m_workspace = service.getWorkspace();
    }
}
