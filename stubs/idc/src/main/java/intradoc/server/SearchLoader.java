/* Stand-in for the host's API: SearchLoader, written from the component's callers. */
package intradoc.server;

import intradoc.shared.IndexerCollectionData;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SearchLoader
{
    /** The configured search design per engine (set by the runtime). */
    protected static Map<String, IndexerCollectionData> s_searchDesigns = new ConcurrentHashMap<>();
    /** The design of the active index per engine. */
    protected static Map<String, IndexerCollectionData> s_currentDesigns = new ConcurrentHashMap<>();

    public static void setSearchDesign(String engine, IndexerCollectionData data)
    {
        s_searchDesigns.put(engine, data);
    }

    public static IndexerCollectionData retrieveSearchDesign(String engine)
    {
        return s_searchDesigns.computeIfAbsent(engine, k -> new IndexerCollectionData());
    }

    public static IndexerCollectionData retrieveIndexDesignWithCycleId(String engine, String cycle)
    {
        return retrieveSearchDesign(engine);
    }

    public static IndexerCollectionData getCurrentSearchableFields(String engine)
    {
        return s_currentDesigns.get(engine);
    }

    public static IndexerCollectionData getCurrentSearchableFieldsAllowInit(String engine)
    {
        IndexerCollectionData data = s_currentDesigns.get(engine);
        return data != null ? data : retrieveSearchDesign(engine);
    }

    /** Whether the field is one of the security fields of the engine's current design. */
    public static boolean isSecurityFieldInEngine(String field, String engine)
    {
        return getCurrentSearchableFieldsAllowInit(engine).m_securityInfos.containsKey(field);
    }

    public static void setCurrentIndexDesign(String engine, IndexerCollectionData data)
    {
        s_currentDesigns.put(engine, data);
    }
}
