/* Stand-in for the host's API: TaskInfo, written from the component's callers. */
package intradoc.taskmanager;

import java.util.Map;
import java.util.Vector;

public class TaskInfo
{
    public String m_name;
    public Vector m_cmdLineOptions;
    public TaskWork m_worker;
    public String m_eods;
    public int m_timeout;
    public String[] m_environment;
    public boolean m_needProcPersistance;
    public long m_startTime;
    public boolean m_isFinished;
    public boolean m_isSuccess;

    public TaskInfo(String name, Vector options, Map extra)
    {
        m_name = name;
        m_cmdLineOptions = options;
    }
}
