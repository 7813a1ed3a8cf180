/* Stand-in for the host's API: WorkspaceUtils, written from the component's callers. */
package intradoc.data;

import intradoc.common.ServiceException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class WorkspaceUtils
{
    protected static Map<String, Workspace> s_workspaces = new ConcurrentHashMap<>();

    /** Set by the runtime at start-up. */
    public static void setWorkspace(String name, Workspace ws)
    {
        s_workspaces.put(name, ws);
    }

    public static Workspace getWorkspace(String name)
    {
        return s_workspaces.get(name);
    }

    public static boolean doesTableExist(Workspace ws, String table, String[] unused) throws ServiceException
    {
        try
        {
            for (String t : ws.getTableList())
            {
                if (t.equalsIgnoreCase(table))
                {
                    return true;
                }
            }
            return false;
        }
        catch (DataException e)
        {
            throw new ServiceException(e);
        }
    }

    public static boolean EBRModeActive(Workspace ws)
    {
        return false;
    }
}
