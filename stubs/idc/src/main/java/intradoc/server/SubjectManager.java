/* Stand-in for the host's API: SubjectManager, written from the component's callers. */
package intradoc.server;

import intradoc.common.Report;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class SubjectManager
{
    protected static Map<String, List<SubjectCallback>> s_callbacks = new ConcurrentHashMap<>();

    public static void registerCallback(String subject, SubjectCallback callback)
    {
        s_callbacks.computeIfAbsent(subject, k -> new CopyOnWriteArrayList<>()).add(callback);
    }

    /** The stand-in polls no subjects, so monitors are not kept. */
    public static void addSubjectMonitor(String subject, SubjectEventMonitor monitor)
    {
    }

    /** Calls refresh on each callback of the subject, now, on this thread; failures are reported. */
    public static void notifyChanged(String subject)
    {
        for (SubjectCallback cb : s_callbacks.getOrDefault(subject, List.of()))
        {
            try
            {
                cb.refresh(subject);
            }
            catch (Exception e)
            {
                Report.error("system", "Refresh of subject " + subject + " failed", e);
            }
        }
    }

    public static void forceRefresh(String subject)
    {
        notifyChanged(subject);
    }
}
