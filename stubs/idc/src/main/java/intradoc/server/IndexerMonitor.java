/* Stand-in for the host's API: IndexerMonitor, written from the component's callers. */
package intradoc.server;

import intradoc.data.DataBinder;
import intradoc.data.DataResultSet;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

public class IndexerMonitor
{
    /** Per cycle: {state, fastRebuild, esFullRebuild}. */
    protected static Map<String, String[]> s_status = new ConcurrentHashMap<>();

    public static void setIndexerStatus(String cycle, String state, String fastRebuild, String esFullRebuild)
    {
        s_status.put(cycle, new String[] {state, fastRebuild, esFullRebuild});
    }

    /** Starts or changes an indexing cycle; the cycle itself is run by the runtime (a later step). */
    public static void adjustIndexing(String cycle, int action, Map args, boolean inContext)
    {
    }

    public static void getIndexerStatus(DataBinder binder)
    {
        DataResultSet drs = new DataResultSet(new String[] {"sCycleID", "state", "fastRebuild", "esFullRebuild"});
        for (String cycle : new String[] {"update", "rebuild"})
        {
            String[] s = s_status.getOrDefault(cycle, new String[] {"Finished", null, null});
            Vector<Object> row = new Vector<>();
            row.add(cycle);
            for (String v : s)
            {
                row.add(v == null ? "!csUnknown" : v);
            }
            drs.addRow(row);
        }
        binder.addResultSet("INDEXER_STATUS", drs);
    }
}
