/* Stand-in for the host's API: SearchIndexerUtils, written from the component's callers. */
package intradoc.server;

import intradoc.common.ExecutionContext;
import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.indexer.IndexerConfig;
import intradoc.shared.ActiveIndexState;
import intradoc.shared.SharedObjects;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SearchIndexerUtils
{
    protected static Map<String, IndexerConfig> s_configs = new ConcurrentHashMap<>();

    public static String getSearchEngineName(ExecutionContext cxt)
    {
        return SharedObjects.getEnvironmentValue("SearchIndexerEngineName");
    }

    /** Env SearchQueryFormat, default "Universal". */
    public static String getSearchQueryFormat(DataBinder binder, ExecutionContext cxt)
    {
        String f = SharedObjects.getEnvironmentValue("SearchQueryFormat");
        return f == null ? "Universal" : f;
    }

    /** One config per cycle ("update", "rebuild"), created on first use. */
    public static IndexerConfig getIndexerConfig(ExecutionContext cxt, String cycle)
    {
        return s_configs.computeIfAbsent(cycle, k -> new IndexerConfig());
    }

    /** True until a rebuild with this engine has completed (active property IndexerEngineName). */
    public static boolean hasIndexerChanged(String engine) throws DataException
    {
        return !engine.equalsIgnoreCase(String.valueOf(ActiveIndexState.getActiveProperty("IndexerEngineName")));
    }
}
