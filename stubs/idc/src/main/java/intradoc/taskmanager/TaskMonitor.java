/* Stand-in for the host's API: TaskMonitor, written from the component's callers. */
package intradoc.taskmanager;

import intradoc.common.Report;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TaskMonitor
{
    /** Runs the task on its own thread: the worker's command line plus the task's options as arguments. */
    public static void addToQueue(TaskInfo task)
    {
        Thread t = new Thread(() -> run(task), "TaskMonitor-" + task.m_name);
        t.setDaemon(true);
        t.start();
    }

    protected static void run(TaskInfo task)
    {
        String output = "";
        try
        {
            List<String> cmd = new ArrayList<>(Arrays.asList(task.m_worker.startWork()));
            if (task.m_cmdLineOptions != null)
            {
                for (Object o : task.m_cmdLineOptions)
                {
                    cmd.add(String.valueOf(o));
                }
            }
            output = execute(cmd, task.m_environment);
            task.m_isSuccess = task.m_worker.isSuccessful(output);
            task.m_worker.finishWork(task);
        }
        catch (Exception e)
        {
            Report.error("taskmanager", "Task " + task.m_name + " failed", e);
        }
        synchronized (task)
        {
            task.m_isFinished = true;
            task.notifyAll();
        }
    }

    /** Runs the command with the NAME=value settings added to its environment; its output, errors included. */
    public static String execute(List<String> cmd, String[] environment) throws Exception
    {
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
        for (String e : environment == null ? new String[0] : environment)
        {
            int eq = e == null ? -1 : e.indexOf('=');
            if (eq > 0)
            {
                pb.environment().put(e.substring(0, eq), e.substring(eq + 1));
            }
        }
        Process p = pb.start();
        String output;
        try (InputStream in = p.getInputStream())
        {
            output = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
        }
        p.waitFor();
        return output;
    }
}
